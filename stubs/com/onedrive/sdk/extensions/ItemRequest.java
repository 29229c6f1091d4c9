// Stand-in for the OneDrive SDK: reads one item (and, when "children" is expanded, its children)
// from the drive folder on a background thread.
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;

public class ItemRequest {
    private final java.io.File root;
    private final String id;
    private boolean children;

    ItemRequest(java.io.File root, String id) {
        this.root = root;
        this.id = id;
    }

    public ItemRequest expand(String value) {
        children = value.startsWith("children");
        return this;
    }

    public void get(final ICallback<Item> callback) {
        new Thread() {
            @Override
            public void run() {
                java.io.File f = id.equals("root") ? root : new java.io.File(root, id);
                if (f.exists()) {
                    OneDriveClient.deliver(callback, Item.of(f, id, children), null);
                } else {
                    OneDriveClient.deliver(callback, null, new ClientException("Item not found: " + id, null));
                }
            }
        }.start();
    }
}
