package com.talnerio.naturalreader.adapter.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.AppExtend;
import com.talnerio.naturalreader.Bean.DocumentDataModel;
import com.talnerio.naturalreader.R;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Adapter for the list where documents are selected. Each checkbox mirrors delete_state on its
 * item.
 */
public class EditDocumentlistAdapter extends ArrayAdapter<DocumentDataModel> {
    private CheckBox cbselect;
    private int cbpoint;

    public EditDocumentlistAdapter(Context context, ArrayList<DocumentDataModel> documentdatas) {
        super(context, 0, documentdatas);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        DocumentDataModel docdata = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.editlistitem, parent, false);
        }
        // Lookup view for data population
        cbselect=(CheckBox)convertView.findViewById(R.id.cbdelete);
        // The checked state is restored from the model on every bind, because the row view may be
        // reused for another position.
        cbselect.setChecked(docdata.delete_state);

        // A click flips delete_state on the item at this row's position in
        // AppExtend.documentdatas. That list must match this adapter's items in order.
        cbselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                DocumentDataModel docdata=AppExtend.documentdatas.get(position);
                if(docdata.delete_state)
                {
                    docdata.delete_state = false;
                }else{
                    docdata.delete_state = true;
                }
                AppExtend.documentdatas.set(position,docdata);
            }
        });
        TextView tvtitle = (TextView) convertView.findViewById(R.id.tvtitle);
        tvtitle.setSingleLine(true);
        TextView tvreadstate = (TextView) convertView.findViewById(R.id.tvreadstate);
        TextView tvcreatedtime = (TextView) convertView.findViewById(R.id.tvcreateddate);
        TextView tvfilesize = (TextView) convertView.findViewById(R.id.tvfilesize);

        // Populate the data into the template view using the data object
        tvtitle.setText(docdata.Title);
        if (docdata.Opened){
            tvreadstate.setText(Integer.toString( docdata.ProgressByRead.intValue())+"%");
        }else {
            tvreadstate.setText("Unread");
        }
        Format datetime=new SimpleDateFormat("yyyy-MM-dd");
        // CreateTime is stored as text; parse it before formatting, show it raw if that fails
        String datestr =docdata.CreateTime;
        try {
            // Same parse pattern as the main list, with unpadded minutes and seconds. The result
            // is shown as a date only, such as "2020-01-05".
            datestr =datetime.format(new SimpleDateFormat("yyyy-MM-dd HH:m:s").parse(docdata.CreateTime));
        } catch (Exception e) {}
        tvcreatedtime.setText(" . "+ datestr);
        // FileSize is shown as stored, in kilobytes, so 350 shows as "350K".
        tvfilesize.setText(" . "+ Long.toString(docdata.FileSize) +"K");

        // Return the completed view to render on screen
        return convertView;
    }

}
