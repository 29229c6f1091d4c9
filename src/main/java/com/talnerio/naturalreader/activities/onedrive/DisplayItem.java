package com.talnerio.naturalreader.activities.onedrive;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.onedrive.sdk.extensions.Item;

/**
 * One row of a OneDrive folder listing. Rows show type icons, so no thumbnail is loaded.
 */
public class DisplayItem {

    private final Item mItem;
    private final String mId;

    public DisplayItem(ListItemAdapter adapter, Item item, String id, LruCache<String, Bitmap> imageCache) {
        mItem = item;
        mId = id;
    }

    public Item getItem() {
        return mItem;
    }

    /**
     * The id is returned as passed, not read from the Item.
     */
    public String getId() {
        return mId;
    }

    /**
     * Empty because no thumbnail download is ever started.
     */
    public void cancelThumbnailDownload() {
    }
}
