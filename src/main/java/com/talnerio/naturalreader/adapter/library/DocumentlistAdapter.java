/*
 * Renders each document of the library list as one row: getView binds the title, read state,
 * creation date and size, and setivicon chooses between the stored cover bitmap and a per-format
 * icon. Row data is read by position from the shared AppExtend.documentdatas list, while the row
 * count comes through ArrayAdapter from the list given to the constructor. The two ImageView
 * fields are shared state: getView must look them up on the current row before calling setivicon,
 * which then writes into them.
 */
package com.talnerio.naturalreader.adapter.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.AppExtend;
import com.talnerio.naturalreader.Bean.DocumentDataModel;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DocumentlistAdapter extends ArrayAdapter<DocumentDataModel> {
    /**
     * Point at the current row's views; they are reassigned on every getView call and read
     * afterwards by setivicon.
     */
    private ImageView ivdocicon;
    private ImageView ivcoverimage;
    /**
     * Kept so setivicon can build the cover drawable with this context's resources.
     */
    private Context context;

    public DocumentlistAdapter(Context context, ArrayList<DocumentDataModel> documentdatas) {
        super(context, 0, documentdatas);
        this.context=context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DocumentDataModel docdata = AppExtend.documentdatas.get(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflated against the parent but not attached, so the list attaches the row itself
            // and the layout's own params are kept.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.doclistitem, parent, false);
        }
        // Lookup view for data population
        ivdocicon =(ImageView)convertView.findViewById(R.id.ivdocicon);
        ivcoverimage =(ImageView)convertView.findViewById(R.id.ivcoverimage);
        TextView tvtitle = (TextView) convertView.findViewById(R.id.tvtitle);
        tvtitle.setSingleLine(true);
        TextView tvreadstate = (TextView) convertView.findViewById(R.id.tvreadstate);
        TextView tvcreatedtime = (TextView) convertView.findViewById(R.id.tvcreateddate);
        TextView tvfilesize = (TextView) convertView.findViewById(R.id.tvfilesize);

        // Must come after the lookups above, since setivicon writes to the ivdocicon and
        // ivcoverimage fields just assigned.
        setivicon(docdata.format,docdata.coverimage);

        // Populate the data into the template view using the data object
        tvtitle.setText(docdata.Title);



        // A document never opened shows "Unread"; otherwise its progress is cut to an int and
        // shown with a percent sign, so 42 becomes "42%".
        if (docdata.Opened){
            tvreadstate.setText(Integer.toString( docdata.ProgressByRead.intValue())+"%");
        }else {
            tvreadstate.setText("Unread");
        }
        SimpleDateFormat datetime=new SimpleDateFormat("yyyy-MM-dd");
        String createtimestr=docdata.CreateTime;
        // CreateTime is stored as text in this pattern; the single m and s letters also accept
        // one-digit minutes and seconds such as 7 or 9.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:m:s");
        Date createddate=null;
        // If parsing fails the stack trace is printed and createddate stays null.
        try {
            createddate = formatter.parse(createtimestr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Any exception from formatting is swallowed; setText is then skipped and a reused row
        // keeps its earlier date text.
        try{
            tvcreatedtime.setText(" . "+ NaturalReaderUtil.dateformat(createddate));
        }catch (Exception ex){}
        // FileSize is multiplied by 1024 before formatting, so a stored value of 3 is passed on as
        // 3072.
        tvfilesize.setText(" . "+ NaturalReaderUtil.FormetFileSize(docdata.FileSize*1024));

        // Return the completed view to render on screen
        return convertView;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setivicon(String format,Bitmap coverbmp) {
        // With no cover, the cover view is hidden and the icon is chosen from the lower-cased
        // format: the Word icon for doc or docx, the ebook icon for epub, then rtf, pdf, txt and
        // webpage; any other format sets no image on this call.
        if (coverbmp == null){
            ivcoverimage.setVisibility(View.GONE);
            String selectedformat =format.toLowerCase();
            if (selectedformat.equals("doc")|selectedformat.equals("docx")) {
                Bitmap iconbp = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.word);
                ivdocicon.setImageBitmap(iconbp);

            } else if (selectedformat.equals("epub")|selectedformat.equals("EPUB")) {
                Bitmap iconbp = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ebook);
                ivdocicon.setImageBitmap(iconbp);

            } else if (selectedformat.equals("rtf")) {
                Bitmap iconbp = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.rtf);
                ivdocicon.setImageBitmap(iconbp);

            }else if (selectedformat.equals("pdf")|selectedformat.equals("PDF")) {

                Bitmap iconbp = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.pdf);
                ivdocicon.setImageBitmap(iconbp);

            }else if (selectedformat.equals("txt")) {
                Bitmap iconbp = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.text);
                ivdocicon.setImageBitmap(iconbp);

            }else if (selectedformat.equals("webpage")) {
                Bitmap iconbp = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.html);
                ivdocicon.setImageBitmap(iconbp);

            }
        }else{
            // With a cover, the icon is cleared to transparent and the bitmap becomes the cover
            // view's background; setBackground needs API 16, as the annotation states.
            ivcoverimage.setVisibility(View.VISIBLE);
            ivdocicon.setImageResource(android.R.color.transparent);
            ivcoverimage.setBackground(new BitmapDrawable(context.getResources(), coverbmp));
        }


    }

}
