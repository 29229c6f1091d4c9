/*
 * Supplies drawer rows built in code rather than inflated: a vertical header with the profile
 * image above the email, and plain padded text rows for the titles. There is one more row than
 * there are titles. View type 0 keeps header views and title views apart when RecyclerView
 * recycles them. Tapping a title calls displayView on the context, which must therefore be a
 * MainActivity; tapping the header calls accountOnClickListener if one is set.
 */
package com.talnerio.naturalreader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.activities.MainActivity;

/**
 * Navigation drawer rows: row 0 is the account header, row i shows titles[i - 1] and opens
 * MainActivity.displayView(i).
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    public interface AccountOnClickListener {
        void clickAccountBtn();
    }

    /**
     * Optional; while it is null, taps on the header do nothing.
     */
    public AccountOnClickListener accountOnClickListener;
    private String[] mTitles;
    private String mEmail;
    /**
     * Drawable resource id shown in the header's image view.
     */
    private int mProfile;
    private Context mContext;

    public RecyclerViewAdapter(String[] titles, String email, int profile, Context context) {
        mTitles = titles;
        mEmail = email;
        mProfile = profile;
        mContext = context;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        ViewHolder(View itemView, TextView textView) {
            super(itemView);
            this.textView = textView;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 16 dp in pixels, e.g. 32 px at density 2.0; the header gets twice this at its top.
        int pad = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        TextView textView = new TextView(mContext);
        textView.setTextSize(16);
        // Theme 4 gets white text; every other theme gets black.
        textView.setTextColor(Global.g_theme == 4 ? Color.WHITE : Color.BLACK);
        textView.setPadding(pad, pad, pad, pad);
        View row = textView;
        if (viewType == 0) {
            LinearLayout header = new LinearLayout(mContext);
            header.setOrientation(LinearLayout.VERTICAL);
            header.setPadding(pad, pad * 2, pad, 0);
            ImageView profile = new ImageView(mContext);
            profile.setImageResource(mProfile);
            header.addView(profile);
            // The holder keeps this same TextView for both row kinds, so binding can set its text
            // without checking the type.
            header.addView(textView);
            row = header;
        }
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(row, textView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Position 0 shows the email; position p shows titles[p - 1], so position 3 shows
        // titles[2].
        holder.textView.setText(position == 0 ? mEmail : mTitles[position - 1]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // displayView gets the adapter position, so titles are numbered from 1.
                if (position != 0) {
                    ((MainActivity) mContext).displayView(position);
                } else if (accountOnClickListener != null) {
                    accountOnClickListener.clickAccountBtn();
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return mTitles.length + 1;
    }
}
