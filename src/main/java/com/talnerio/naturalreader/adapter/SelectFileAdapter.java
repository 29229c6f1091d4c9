/*
 * Shows a checkable list of documents and collects the ids of the checked ones, each id parsed
 * from the bean's info string. The constructor copies the icon, title and info of each DocListBean
 * into parallel arrays and marks every position unchecked in isCheckMap. getView binds a new or
 * recycled row from those arrays and lets the title, the info text or the whole row toggle its
 * checkbox. Each check change updates isCheckMap and selectid, then calls the listener's onSuccess
 * with whether selectid is non-empty. Callers read the selection through getselectid.
 */
package com.talnerio.naturalreader.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.DocListBean;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectFileAdapter extends BaseAdapter {

    /**
     * getCount follows this list's live size, but the arrays and isCheckMap are sized once in the
     * constructor, so the list must keep that size for the adapter's life.
     */
    private List<DocListBean> m_data;

	/**
	 * Ids of the checked rows, in the order they were checked; an id appears once per checked row
	 * that carries it.
	 */
	private List<Integer> selectid;

    private String TITLE[] ;

    private String PERCENT[];
    
    private int ICON[] ;

    private Context mcontext;
    
    private LayoutInflater inflater;

    private AdapterclickTaskListener mlis;

    /**
     * Checked state by position, kept outside the views because a recycled row shows different
     * positions. init fills it with false for positions 0 to size-1, and getView unboxes its
     * entries, so a position without an entry throws NullPointerException.
     */
    Map<Integer, Boolean> isCheckMap = new HashMap<Integer, Boolean>();
    
    public SelectFileAdapter(AdapterclickTaskListener lis ,Context context, int[] icon, String[] title, String[] percent,List<DocListBean> mdata){
        // The arrays are built from mdata: for each index i, the icon, title and info of
        // mdata.get(i) land at ICON[i], TITLE[i] and PERCENT[i], so PERCENT holds the info string
        // rather than a percentage.
        int  length = mdata.size();
        int []tempicon = new int[length];
        String []temptitle = new String[length];
        String []temppercent = new String[length];
        for (int i = 0; i <mdata.size();i++){
            tempicon[i] = mdata.get(i).geticon();
            temptitle[i] = mdata.get(i).gettitle();
            temppercent[i] = mdata.get(i).getinfo();
        }
        this.ICON = tempicon;
        this.mlis = lis;
        this.TITLE = temptitle;
        this.PERCENT = temppercent;
        m_data = mdata;
        this.mcontext = context;
        selectid = new ArrayList<Integer>();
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

    /**
     * Returns the position itself, not the DocListBean.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * View.setBackground, used below, exists from API 16, hence the JELLY_BEAN target.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder;
        // A new row is inflated and its views are cached in a Holder tag, while a recycled row
        // reuses its Holder, so all the per-position binding after this if/else runs on both
        // paths.
        if (convertView == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.file_select_list_item, null);
            LinearLayout rowLayout = (LinearLayout) convertView.findViewById(R.id.file_select_linearlayout);
            // The row height is 13.75% of MainActivity.height and the side padding is 4.44% of its
            // width, truncated: a screen 1920 high gives 264 px, and one 1080 wide gives 47 px of
            // padding.
            rowLayout.setLayoutParams(new AbsListView.LayoutParams(MainActivity.width, (int) (MainActivity.height*0.1375)));
            rowLayout.setPadding((int)(MainActivity.width*0.0444), 0, (int)(MainActivity.width*0.0444), 0);
            holder.type = (ImageView) convertView.findViewById(R.id.file_select_imageView);
            holder.title = (TextView) convertView.findViewById(R.id.file_select_title_textView);
            holder.process = (TextView) convertView.findViewById(R.id.file_select_percent_textView);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.file_select_checkBox);
            holder.ivcoverimage = (ImageView) convertView.findViewById(R.id.ivcoverimage);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // A cover bitmap takes precedence over the type icon. The icon is set to transparent so a
        // recycled row does not keep the previous position's icon behind the cover.
        if(m_data.get(position).getcover() != null ){
            holder.ivcoverimage.setVisibility(View.VISIBLE);
            holder.type.setImageResource(android.R.color.transparent);
            BitmapDrawable background = new BitmapDrawable(mcontext.getResources(), m_data.get(position).getcover());
            holder.ivcoverimage.setBackground(background);

        }else {
            holder.ivcoverimage.setVisibility(View.GONE);
            holder.type.setImageResource(ICON[position]);
        }
        holder.title.setText(TITLE[position]);
        holder.process.setText(PERCENT[position]);
        // The new listener is set before setChecked below, so restoring the state runs this
        // position's listener and not the one left on the recycled checkbox from its previous row.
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

                    // The info string is parsed with Integer.valueOf, so a non-numeric info throws
                    // NumberFormatException when its row is checked.
                    selectid.add(Integer.valueOf(m_data.get(position).getinfo()));

                }else {
                    // removeid drops every equal id, so if two checked rows share an info value,
                    // unchecking one of them removes both entries.
                    removeid(Integer.valueOf(m_data.get(position).getinfo()));
                }
                // Reports to the listener whether at least one id is selected, after every check
                // change.
                if(selectid.size() == 0){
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
        // Restoring the stored state runs the listener just set, which then leaves selectid as it
        // is.
        holder.checkBox.setChecked(isCheckMap.get(position));
        // A tap on the title, the info text or the row flips the checkbox, and the change listener
        // above then does the bookkeeping.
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
        holder.process.setOnClickListener(new View.OnClickListener() {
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
     * Returns the list itself rather than a copy, so it reflects later check changes.
     */
    public List<Integer> getselectid(){

        return selectid;
    }

    /**
     * Because selectid.remove(i) takes an int, it removes by index, not by value. i steps back
     * after each removal because later entries shift left into index i: with [5, 7, 5] and id 5,
     * the list ends as [7].
     */
    private void removeid(int id){

        for (int i=0;i<selectid.size();i++){
            if (selectid.get(i).intValue() == id){
                selectid.remove(i);
                i --;
            }

        }
    }

    /**
     * Caches one row's views in that row's tag.
     */
    public class Holder {
        public ImageView type;
        public TextView title;
        public TextView process;
        public CheckBox checkBox;
        public ImageView ivcoverimage;

    }

    /**
     * This adapter calls only onSuccess.
     */
    public interface AdapterclickTaskListener {
        void onError(final String message);
        void onSuccess(final Boolean istrue);
    }
}
