/*
 * Shows a checkable list of strings and collects the strings of the checked rows in selectUrl.
 * isCheckMap holds each position's checked state, starting false for every position present at
 * construction. getView binds the text, restores the checkbox and lets the title or the whole row
 * toggle it. Each change updates isCheckMap and selectUrl, then reports through the listener's
 * onSuccess whether anything is selected. getselecturl hands the list to callers.
 */
package com.talnerio.naturalreader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectHistoryAdapter extends BaseAdapter {

    /**
     * getCount follows this list's live size, while isCheckMap is filled only once, so a position
     * added later has no map entry and getView fails when it unboxes that entry.
     */
    private List<String> m_data;

    /**
     * Strings of the checked rows, in the order they were checked.
     */
    private List<String> selectUrl;


    private Context mcontext;

    private AdapterClickTaskListener mlis;

    private LayoutInflater inflater;
    /**
     * Checked state by position, kept outside the views because a recycled row shows different
     * positions.
     */
    Map<Integer, Boolean> isCheckMap = new HashMap<Integer, Boolean>();
    public SelectHistoryAdapter(AdapterClickTaskListener lis , Context context,List<String> mdata){
        this.mlis = lis;
        m_data = mdata;
        this.mcontext = context;
        selectUrl = new ArrayList<String>();
        this.inflater = LayoutInflater.from(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        init();
    }

    void init(){
        for(int i = 0; i < m_data.size(); i++){
            isCheckMap.put(i, false);
        }
    }
    public int getCount() {
        return m_data.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }


    /**
     * Rows are recycled through a Holder tag, and the binding after the if/else runs for new and
     * recycled rows alike.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.history_select_list_item, null);
            LinearLayout rowLayout = (LinearLayout) convertView.findViewById(R.id.history_select_linearlayout);
            // Same sizing as the file list: the row is 13.75% of the screen height tall, with
            // 4.44% of the width as side padding.
            rowLayout.setLayoutParams(new AbsListView.LayoutParams(MainActivity.width, (int) (MainActivity.height*0.1375)));
            rowLayout.setPadding((int)(MainActivity.width*0.0444), 0, (int)(MainActivity.width*0.0444), 0);
            holder.title = (TextView) convertView.findViewById(R.id.history_select_title_textView);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.history_select_checkBox);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.title.setText(m_data.get(position));
        // The listener is replaced on every bind, before setChecked, so restoring the state runs
        // this position's listener rather than the one left from the view's previous row.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Restoring the stored state while binding changes no selection.
                if (isCheckMap.get(position) == isChecked) return;
                if (isChecked) {
                    isCheckMap.put(position, true);
                } else {
                    isCheckMap.put(position, false);
                }
                if(holder.checkBox.isChecked()){

                    // Adds the row's own string, so the selection holds texts, not positions.
                    selectUrl.add(m_data.get(position));

                }else {
                    // removeurl removes every equal string, so if m_data holds duplicate strings,
                    // unchecking one row clears all of them from selectUrl.
                    removeurl(m_data.get(position));
                }
                // Tells the listener whether anything is selected after each change.
                if(selectUrl.size() == 0){
                    if (mlis != null) {
                        mlis.onSuccess(false);
                    }
                }else {
                    if (mlis != null) {
                        mlis.onSuccess(true);
                    }

                }
            }
        });
        // This fires the listener above, which leaves selectUrl as it is.
        holder.checkBox.setChecked(isCheckMap.get(position));
        // A tap on the title or the row flips the checkbox, which sends the change through the
        // listener above.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.checkBox.isChecked()) {
                    holder.checkBox.setChecked(false);
                }else {
                    holder.checkBox.setChecked(true);
                }
            }
        });


        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.checkBox.isChecked()) {
                    holder.checkBox.setChecked(false);
                }else {
                    holder.checkBox.setChecked(true);
                }
            }
        });

        return convertView;
    }

    /**
     * Returns the list itself, so later check changes show up in it.
     */
    public List<String> getselecturl(){

        return selectUrl;
    }

    /**
     * i steps back after each removal because later entries shift left into index i: ["a", "b",
     * "a"] with "a" ends as ["b"].
     */
    private void removeurl(String url){

        for (int i=0;i<selectUrl.size();i++){
            if (selectUrl.get(i).equals(url)){
                selectUrl.remove(i);
                i --;
            }

        }
    }

    public class Holder {
        public TextView title;
        public CheckBox checkBox;

    }

    /**
     * This adapter calls only onSuccess.
     */
    public interface AdapterClickTaskListener {
        void onError(final String message);
        void onSuccess(final Boolean istrue);
    }
}
