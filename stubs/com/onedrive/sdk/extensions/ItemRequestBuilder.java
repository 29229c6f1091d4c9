// Stand-in for the OneDrive SDK: builds the request for one item.
package com.onedrive.sdk.extensions;

public class ItemRequestBuilder {
    private final java.io.File root;
    private final String id;

    ItemRequestBuilder(java.io.File root, String id) {
        this.root = root;
        this.id = id;
    }

    public ItemRequest buildRequest() {
        return new ItemRequest(root, id);
    }
}
