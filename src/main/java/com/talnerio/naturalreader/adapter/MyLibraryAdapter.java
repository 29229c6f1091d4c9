/*
 * Adapts a list of DocListBean entries to doclistitem rows, one per entry in list order; getItem
 * returns the bean itself. Each row shows the decoded cover image, or the bean's type icon if
 * there is no cover or it cannot be decoded, plus the title, a formatted date and a size. The list
 * is used by reference, so changes show once the adapter is notified.
 */
package com.talnerio.naturalreader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.DocListBean;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Document rows for MyLibraryFragment: cover or type icon, title, date and size.
 */
public class MyLibraryAdapter extends BaseAdapter {
    private Context context;
    private List<DocListBean> data;

    public MyLibraryAdapter(Context context, List<DocListBean> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.doclistitem, parent, false);
        }
        DocListBean bean = data.get(position);
        ImageView ivdocicon = (ImageView) convertView.findViewById(R.id.ivdocicon);
        ImageView ivcoverimage = (ImageView) convertView.findViewById(R.id.ivcoverimage);
        TextView tvtitle = (TextView) convertView.findViewById(R.id.tvtitle);
        TextView tvcreatedtime = (TextView) convertView.findViewById(R.id.tvcreateddate);
        TextView tvfilesize = (TextView) convertView.findViewById(R.id.tvfilesize);

        // decodeFile returns null for a missing or unreadable file, so a broken cover path falls
        // back to the icon just like no path at all.
        Bitmap cover = bean.getcover() == null ? null : BitmapFactory.decodeFile(bean.getcover());
        if (cover == null) {
            // Both branches set both image views, because a recycled row may come from the other
            // case.
            ivcoverimage.setVisibility(View.GONE);
            ivdocicon.setImageResource(bean.geticon());
        } else {
            ivcoverimage.setVisibility(View.VISIBLE);
            // The icon view is cleared rather than hidden, and the cover is drawn as the
            // background of the other view.
            ivdocicon.setImageResource(android.R.color.transparent);
            ivcoverimage.setBackground(new BitmapDrawable(context.getResources(), cover));
        }
        tvtitle.setSingleLine(true);
        tvtitle.setText(bean.gettitle());
        // The stored date string is parsed with the pattern below, then reformatted by
        // NaturalReaderUtil.dateformat. Any parse failure leaves the date blank instead of
        // breaking the row.
        try {
            tvcreatedtime.setText(" . " + NaturalReaderUtil.dateformat(
                    new SimpleDateFormat("yyyy-MM-dd HH:m:s").parse(bean.getdate())));
        } catch (Exception ex) {
            tvcreatedtime.setText("");
        }
        // The size is multiplied by 1024 before formatting, so the stored value is taken as
        // kilobytes: 2048 becomes 2097152 bytes. The 1024L keeps the product in long arithmetic.
        tvfilesize.setText(" . " + NaturalReaderUtil.FormetFileSize(bean.getfilesize() * 1024L));
        return convertView;
    }
}
