package com.talnerio.naturalreader.adapter.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.AppExtend;
import com.talnerio.naturalreader.R;

/**
 * Adapter for a sort or filter option list. issort decides which text view is shown and whether
 * the selection mark can appear.
 */
public class FilterSortListAdapter extends ArrayAdapter<String> {
    private String[] items;
    private boolean issort;

    public FilterSortListAdapter(Context context, String[] items, boolean is_sort) {
        super(context, 0, items);
        this.items = items;
        this.issort = is_sort;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        String item = items[position];
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.sortlistitem, parent, false);
        }
        // A reused convertView is filled again, so it shows this row's text and mark.
        TextView tvsortitem=(TextView)convertView.findViewById(R.id.tvsortitem);
        TextView tvfilteritem=(TextView)convertView.findViewById(R.id.tvfilteritem);
        ImageView ivselect=(ImageView)convertView.findViewById(R.id.ivselect);

        if (issort){
            tvsortitem.setVisibility(View.VISIBLE);
            // The mark appears only on the row whose index equals AppExtend.sortselect.
            if (AppExtend.sortselect ==position){
                ivselect.setVisibility(View.VISIBLE);
            }else
            {
                ivselect.setVisibility(View.GONE);
            }
            tvsortitem.setText(item);
            tvfilteritem.setVisibility(View.GONE);
        }else{
            tvfilteritem.setVisibility(View.VISIBLE);
            tvfilteritem.setText(item);
            ivselect.setVisibility(View.GONE);
            tvsortitem.setVisibility(View.GONE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

}
