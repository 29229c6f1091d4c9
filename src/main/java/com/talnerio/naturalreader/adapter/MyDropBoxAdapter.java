/*
 * Feeds a ListView from three parallel lists indexed by the same position: display names in items,
 * paths returned by getItem, and Metadata in ents. Rows named "b1" and "b2" are navigation rows.
 * Other rows count as files if their Metadata is a FileMetadata, and every other row counts as a
 * folder. The lists are kept by reference, so whoever changes them must keep their lengths equal
 * and notify the adapter.
 */
package com.talnerio.naturalreader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.talnerio.naturalreader.R;

import java.util.List;

/**
 * Rows of one Dropbox folder: "b1" goes to the root, "b2" to the parent, then folders and files.
 */
public class MyDropBoxAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<String> items;
    private List<String> paths;
    private List<Metadata> ents;

    public MyDropBoxAdapter(Context context, List<String> items, List<String> paths, List<Metadata> ents) {
        mInflater = LayoutInflater.from(context);
        this.items = items;
        this.paths = paths;
        this.ents = ents;
    }

    @Override
    public int getCount() {
        // The count comes from items alone; paths and ents need at least this many entries, or
        // getItem and getView throw.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's path, not its Metadata, so click handlers get a String.
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows are reused as they are, so every branch below sets the text and icon,
            // and the arrow is reset first.
            convertView = mInflater.inflate(R.layout.display_item_resource, parent, false);
        }
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
        TextView text = (TextView) convertView.findViewById(R.id.text1);
        ImageView arrow = (ImageView) convertView.findViewById(R.id.imgRightArrow);
        String item = items.get(position);
        Metadata ent = ents.get(position);
        // Hidden first so only folder rows turn it on again; otherwise a recycled folder row would
        // keep its arrow.
        arrow.setVisibility(View.GONE);
        // The marker names are checked before the Metadata is looked at, so navigation rows may
        // hold any entry in ents, even null.
        if (item.equals("b1")) {
            text.setText("Back to root");
            icon.setImageResource(R.drawable.folder);
        } else if (item.equals("b2")) {
            text.setText("Back to parent folder");
            icon.setImageResource(R.drawable.folder);
        } else if (ent instanceof FileMetadata) {
            text.setText(item);
            String path = ent.getPathLower();
            // The extension is everything after the last dot of the lower-cased path:
            // "/books/novel.epub" gives "epub". A path with no dot yields the whole path and gets
            // the text icon.
            String ext = path.substring(path.lastIndexOf(".") + 1);
            if (ext.equals("pdf")) {
                icon.setImageResource(R.mipmap.pdf);
            } else if (ext.equals("doc") || ext.equals("docx")) {
                icon.setImageResource(R.mipmap.word);
            } else if (ext.equals("rtf")) {
                icon.setImageResource(R.mipmap.rtf);
            } else if (ext.equals("epub")) {
                icon.setImageResource(R.mipmap.epub);
            } else {
                icon.setImageResource(R.mipmap.text);
            }
        } else {
            // Anything that is neither a marker nor a FileMetadata is shown as a folder that can
            // be opened.
            text.setText(item);
            icon.setImageResource(R.drawable.folder);
            arrow.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
