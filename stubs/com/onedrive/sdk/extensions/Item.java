// Stand-in for the OneDrive SDK: a file or folder of the drive. Ids are paths relative to the
// drive folder; "root" is the folder itself.
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Item {
    public String id;
    public String name;
    public ItemReference parentReference;
    public Folder folder;
    public File file;
    public ItemCollectionPage children;
    private final JsonObject rawObject = new JsonObject();

    public JsonObject getRawObject() {
        return rawObject;
    }

    static Item of(java.io.File f, String id, boolean withChildren) {
        Item item = new Item();
        item.id = id;
        item.name = id.equals("root") ? "root" : f.getName();
        item.rawObject.addProperty("id", id);
        item.rawObject.addProperty("name", item.name);
        if (!id.equals("root")) {
            int slash = id.lastIndexOf('/');
            item.parentReference = new ItemReference();
            item.parentReference.id = slash < 0 ? "root" : id.substring(0, slash);
            item.parentReference.path = "/drive/root:" + (slash < 0 ? "" : "/" + id.substring(0, slash));
        }
        if (f.isDirectory()) {
            item.folder = new Folder();
            if (withChildren) {
                String[] names = f.list();
                Arrays.sort(names);
                item.children = new ItemCollectionPage();
                for (String n : names) {
                    item.children.items.add(of(new java.io.File(f, n), id.equals("root") ? n : id + "/" + n, false));
                }
            }
        } else {
            item.file = new File();
            item.file.mimeType = URLConnection.guessContentTypeFromName(f.getName());
            item.rawObject.addProperty("size", f.length());
            item.rawObject.addProperty("@content.downloadUrl", f.toURI().toString());
        }
        return item;
    }

    public static class ItemReference {
        public String id;
        public String path;
    }

    public static class Folder {
    }

    public static class File {
        public String mimeType;
    }

    public static class ItemCollectionPage {
        private final List<Item> items = new ArrayList<Item>();

        public List<Item> getCurrentPage() {
            return items;
        }
    }
}
