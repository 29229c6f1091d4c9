// Stand-in for the OneDrive SDK: requests on the drive, whose items are addressed by id.
package com.onedrive.sdk.extensions;

public class DriveRequestBuilder {
    private final java.io.File root;

    DriveRequestBuilder(java.io.File root) {
        this.root = root;
    }

    public ItemRequestBuilder getItems(String id) {
        return new ItemRequestBuilder(root, id);
    }
}
