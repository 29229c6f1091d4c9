/*
 * Supplies the cells of the library's thumbnail grid: each cell shows the document's cover bitmap
 * when it has one, otherwise a format icon with the title, plus a marker for unread documents.
 * Both the count and the cell data come from the shared AppExtend.documentdatas list, so the list
 * passed to the constructor is stored but not read here. getView looks up the view fields on the
 * current cell first, and setivicon then writes to them, so that order must hold.
 */
package com.talnerio.naturalreader.adapter.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.AppExtend;
import com.talnerio.naturalreader.Bean.DocumentDataModel;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.R;

import java.util.ArrayList;

public class ThumbnailViewAdapter extends BaseAdapter {
    private final ArrayList<DocumentDataModel> documentdatas;
    private Context context;
    private ImageView ivdocicon;
    private ImageView ivcoverimage;
    private TextView tvtitle;
    private ImageView ivunread;

    public ThumbnailViewAdapter(Context context, ArrayList<DocumentDataModel> documentdatas) {
        this.context = context;
        this.documentdatas = documentdatas;
    }

    @Override
    public int getCount() {
        // The count follows the shared list, so it must hold the same entries that getView indexes
        // by position.
        return AppExtend.documentdatas.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {


            // Inflated with no parent, so the layout root's own params are not applied; the
            // AbsListView params set near the end of getView supply them instead.
            convertView = inflater.inflate(R.layout.thumbnailitem, null);


        }

        DocumentDataModel docdata=AppExtend.documentdatas.get(position);

        tvtitle = (TextView) convertView.findViewById(R.id.tvtitle);
        ivdocicon =(ImageView)convertView.findViewById(R.id.ivdocicon);
        ivcoverimage =(ImageView)convertView.findViewById(R.id.ivcoverimage);
        ivunread =(ImageView)convertView.findViewById(R.id.imageView_unread);
        // The title is fixed at three lines in every cell.
        tvtitle.setLines(3);


        tvtitle.setText(docdata.Title);
        // The marker is hidden once progress is above zero; INVISIBLE rather than GONE keeps its
        // space in the layout.
        if (docdata.ProgressByRead.intValue()>0){
            ivunread.setVisibility(View.INVISIBLE);
        }else
        {
            ivunread.setVisibility(View.VISIBLE);
        }

        setivicon(docdata.format, docdata.coverimage);
        // Every cell gets full width and the height held in Global.Thumbnail_height, reapplied on
        // each call including reused cells.
        convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Global.Thumbnail_height));


        return convertView;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setivicon(String format, Bitmap coverbmp) {
        String selectedformat = format.toLowerCase();
        // Both branches set all three visibilities because a reused cell may still carry the other
        // branch's state.
        if (coverbmp == null) {
            ivcoverimage.setVisibility(View.GONE);
            ivdocicon.setVisibility(View.VISIBLE);
            tvtitle.setVisibility(View.VISIBLE);
            if (selectedformat.equals("doc") | selectedformat.equals("docx")) {
                ivdocicon.setImageResource(R.mipmap.word);

            } else if (selectedformat.equals("epub") | selectedformat.equals("EPUB")) {
                ivdocicon.setImageResource(R.mipmap.ebook);
            } else if (selectedformat.equals("rtf")) {
                ivdocicon.setImageResource(R.mipmap.rtf);
            } else if (selectedformat.equals("pdf") | selectedformat.equals("PDF")) {
                ivdocicon.setImageResource(R.mipmap.pdf);

            } else if (selectedformat.equals("txt")) {
                ivdocicon.setImageResource(R.mipmap.text);

            } else if (selectedformat.equals("webpage")) {
                ivdocicon.setImageResource(R.mipmap.html);
            }
        } else {
            ivdocicon.setVisibility(View.GONE);
            tvtitle.setVisibility(View.GONE);
            ivcoverimage.setVisibility(View.VISIBLE);
            // With a cover, the icon and title are hidden and the bitmap fills the cover view as
            // its background drawable; setBackground needs API 16, matching the annotation.
            ivcoverimage.setBackground(new BitmapDrawable(context.getResources(), coverbmp));
        }

    }



}
