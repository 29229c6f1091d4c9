/*
 * Binds DisplayItem entries to list rows, showing each entry's name and choosing an icon from its
 * folder or file data. getView recycles row views through a ViewHolder kept in the view's tag, so
 * the three child lookups run only when a row is freshly inflated. Folders get a folder icon and a
 * visible arrow, files get an icon chosen by MIME type, and anything else gets a default icon.
 * stopDownloadingThumbnails walks the items currently held and asks each to cancel its thumbnail
 * download.
 */
package com.talnerio.naturalreader.activities.onedrive;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnerio.naturalreader.R;

public class ListItemAdapter extends ArrayAdapter<DisplayItem>
{

    /**
     * The Layout inflater.
     */
    private final LayoutInflater mInflater;

    /**
     * Instantiates a new List item adapter.
     *
     * @param context   the context
     */
    public ListItemAdapter(final Activity context)
    {
        // The layout id also goes to the superclass, but getView is overridden below and inflates
        // this layout itself.
        super(context, R.layout.display_item_resource);

        /* Cache an instance of the LayoutInflater for use in the getView method */
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        View newConvertView = convertView;

        // A null convertView means no row is available for recycling, so a row is inflated and its
        // three child views are looked up once and cached in the tag.
        if(newConvertView == null)
        {
            /* Inflate the resource for this row */
            newConvertView = mInflater.inflate(R.layout.display_item_resource, parent, false);

            final ViewHolder holder = new ViewHolder();
            holder.imgIcon = (ImageView) newConvertView.findViewById(R.id.icon);
            holder.txtName = (TextView) newConvertView.findViewById(R.id.text1);
            holder.imgRightArrow = (ImageView) newConvertView.findViewById(R.id.imgRightArrow);

            newConvertView.setTag(holder);
        }
        // A recycled view that carries no tag has no holder to bind, so it is replaced by a
        // freshly inflated row with its own holder.
        if(newConvertView.getTag() == null)
        {
            /* Inflate the resource for this row */
            newConvertView = mInflater.inflate(R.layout.display_item_resource, parent, false);

            final ViewHolder holder = new ViewHolder();
            holder.imgIcon = (ImageView) newConvertView.findViewById(R.id.icon);
            holder.txtName = (TextView) newConvertView.findViewById(R.id.text1);
            holder.imgRightArrow = (ImageView) newConvertView.findViewById(R.id.imgRightArrow);

            newConvertView.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) newConvertView.getTag();

        final DisplayItem currentItem = getItem(position);

        holder.txtName.setText(currentItem.getItem().name);
        // The arrow is hidden first on every bind because a recycled row may still show it from a
        // folder it displayed earlier.
        holder.imgRightArrow.setVisibility(View.GONE);
        // A non-null folder facet takes precedence over the file checks, so such an item gets the
        // folder icon and the arrow.
        if(currentItem.getItem().folder != null)
        {
            holder.imgIcon.setImageResource(R.drawable.folder);
            holder.imgRightArrow.setVisibility(View.VISIBLE);
        }else {
            if(currentItem.getItem().file!=null)
            {
                String type="";
                type=currentItem.getItem().file.mimeType;
                // A missing MIME type becomes an empty string so the equals and contains calls
                // cannot throw; it then matches nothing and gets the default icon.
                if(type==null){
                    type="";
                }
                // Checks run in order and the first match wins; for example "application/pdf"
                // fails this test and matches the next one, since it contains both "pdf" and
                // "application/".
                if (type.equals("text/plain")) {
                    holder.imgIcon.setImageResource(R.mipmap.text);
                } else if (type.contains("pdf") && type.contains("application/")) {
                    holder.imgIcon.setImageResource(R.mipmap.pdf);
                } else if (type.contains("epub") && type.contains("application/")||type.equals("application/octet-stream")) {
                    holder.imgIcon.setImageResource(R.mipmap.epub);
                } else if (type.equals("application/octet-stream")
                        ||type.equals("application/rtf")
                        ||type.equals("application/x-rtf")
                        ||type.equals("text/richtext")) {
                    holder.imgIcon.setImageResource(R.mipmap.rtf);
                } else if ((type.contains("word")
                        || type.contains("google-apps.document")
                        || type.contains("google-apps.spreadsheet")
                        || type.contains("google-apps.presentation") )&& type.contains("application/")) {
                    // Example: "application/msword" contains "word" and "application/" and gets
                    // the word icon.
                    holder.imgIcon.setImageResource(R.mipmap.word);
                } else if (type.equals("text/html")) {
                    holder.imgIcon.setImageResource(R.mipmap.text);
                } else {
                    holder.imgIcon.setImageResource(R.drawable.dis);
                }
            }else{
                // Items that are neither folders nor files get the default icon.
                holder.imgIcon.setImageResource(R.drawable.dis);
            }
        }

        return newConvertView;
    }

    /**
     * Stops the asynchronous thumbnail download
     */
    public void stopDownloadingThumbnails(){
        // Calls cancelThumbnailDownload on every item the adapter holds, including rows not on
        // screen.
        for(int i = 0; i< getCount(); i++){
            getItem(i).cancelThumbnailDownload();
        }
    }

    /**
     * Class to encapsulate View wrappers
     */
    class ViewHolder{
        /**
         * Represents the icon to allow the user to drill down into the folder or to indicate the file format.
         */
        ImageView imgIcon;

        /**
         * The name of the Item in the adapter.
         */
        TextView txtName;

        /**
         * Displays a disclosure indicator for folders
         */
        ImageView imgRightArrow;
    }
}
