/*
 * Lists language headers and speaker voices from a list of maps and lets the user pick the current
 * voice or mark a voice as downloading. Every map needs "isSpeakerItem" and "state", and every row
 * reads "itemName"; speaker rows also need "voiceIndex". getView inflates a fresh view on each
 * call and picks the layout from those keys: a language row, a download row for state 1 or 2, or a
 * selectable speaker row for any other state. Picking a speaker writes the choice to Global and
 * NrSettings and moves the check mark, using lastSpeakerObj to find the row that held it.
 */
package com.talnerio.naturalreader.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.NrSettings;
import com.talnerio.naturalreader.R;

import java.util.List;
import java.util.Map;

public class SpeakerAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private Context context;
    private List<Map<String, Object>> data;
    /**
     * Holder of the speaker row that shows the check mark. It is set when the row for
     * Global.g_curLocalVoiceIndex is bound and on each pick, and stays null until then.
     */
    private SpeakerItemObject lastSpeakerObj = null;

    public SpeakerAdapter(Context c, List<Map<String, Object>> l) {
        context = c;
        data = l;
        layoutInflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the item's map, while getItemId returns the position.
     */
    public Object getItem(int position) {
        return data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is never reused: every branch below inflates a new view, so mixing row
        // layouts needs no tag checks.
        View v = convertView;
        // Both keys are read for every row, language rows included, and a missing key or a value
        // of the wrong type throws during the cast or unboxing.
        boolean isSpeakerItem = (boolean)data.get(position).get("isSpeakerItem");
        final int state = (int)data.get(position).get("state");

        if (!isSpeakerItem) {
            //Language
            LanguageItemObject langObj = new LanguageItemObject();
            v = layoutInflater.inflate(R.layout.list_item_language, null);
            langObj.tvLanguage = (TextView) v.findViewById(R.id.textView_language_listitem);
            v.setTag(langObj);

            langObj.tvLanguage.setText((String)data.get(position).get("itemName"));
        } else {
            //Speaker
            switch (state) {
                // States 1 and 2 share the download layout: state 1 shows the download control,
                // and state 2 shows the Downloading label.
                case 1:
                case 2:
                    //Download
                    final SpeakerItemObjectWithDownload downloadObj = new SpeakerItemObjectWithDownload();
                    v = layoutInflater.inflate(R.layout.list_item_speaker_download, null);
                    downloadObj.tvSpeaker = (TextView) v.findViewById(R.id.textView_speaker_listitem);
                    downloadObj.layoutDownload = (RelativeLayout) v.findViewById(R.id.layout_list_download);
                    downloadObj.tvDownloading = (TextView) v.findViewById(R.id.textView_list_downloading);
                    v.setTag(downloadObj);
                    downloadObj.tvSpeaker.setText((String)data.get(position).get("itemName"));
                    int itemVoiceIndex = (int) data.get(position).get("voiceIndex");
                    downloadObj.nVoiceIndex = itemVoiceIndex;

                    switch (state) {
                        case 1:
                            downloadObj.tvDownloading.setText("");
                            downloadObj.tvDownloading.setVisibility(View.INVISIBLE);
                            downloadObj.layoutDownload.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            downloadObj.tvDownloading.setText("Downloading");
                            downloadObj.tvDownloading.setVisibility(View.VISIBLE);
                            downloadObj.layoutDownload.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            downloadObj.tvDownloading.setText("");
                            downloadObj.tvDownloading.setVisibility(View.INVISIBLE);
                            downloadObj.layoutDownload.setVisibility(View.VISIBLE);
                            break;
                    }

                    downloadObj.layoutDownload.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Writing state 2 into the map keeps the row showing
                                    // Downloading when getView rebuilds it. The views are also
                                    // changed here directly because this adapter never calls
                                    // notifyDataSetChanged.
                                    data.get(position).put("state", 2);

                                    downloadObj.tvDownloading.setText("Downloading");
                                    downloadObj.tvDownloading.setVisibility(View.VISIBLE);
                                    downloadObj.layoutDownload.setVisibility(View.INVISIBLE);

                                }
                            }
                    );

                    break;
                // Any state other than 1 or 2 is treated as a voice the user can select.
                default:
                    final SpeakerItemObject speakerObj = new SpeakerItemObject();
                    v = layoutInflater.inflate(R.layout.list_item_speaker, null);
                    speakerObj.tvSpeaker = (TextView) v.findViewById(R.id.textView_speaker_listitem);
                    speakerObj.ivSelected = (ImageView) v.findViewById(R.id.imageView_selected_listitem);
                    speakerObj.layoutSpeaker = (LinearLayout) v.findViewById(R.id.layout_speaker_list_item);
                    v.setTag(speakerObj);
                    speakerObj.tvSpeaker.setText((String) data.get(position).get("itemName"));
                    // This is the itemVoiceIndex declared in the download case. Switch cases share
                    // one scope, so the variable is assigned here before use, and moving that
                    // declaration breaks this case.
                    itemVoiceIndex = (int) data.get(position).get("voiceIndex");
                    // The check mark shows only on the current voice, and binding that row records
                    // its holder as lastSpeakerObj.
                    if (itemVoiceIndex == Global.g_curLocalVoiceIndex) {
                        speakerObj.ivSelected.setVisibility(View.VISIBLE);
                        lastSpeakerObj = speakerObj;
                    }
                    else
                        speakerObj.ivSelected.setVisibility(View.INVISIBLE);
                    speakerObj.nVoiceIndex = itemVoiceIndex;

                    speakerObj.layoutSpeaker.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Clicking the voice already recorded as selected does
                                    // nothing. Otherwise, the old check is hidden before the new
                                    // one is shown.
                                    if (lastSpeakerObj != null) {
                                        if (lastSpeakerObj.nVoiceIndex == speakerObj.nVoiceIndex)
                                            return;
                                        lastSpeakerObj.ivSelected.setVisibility(View.INVISIBLE);
                                    }
                                    speakerObj.ivSelected.setVisibility(View.VISIBLE);

                                    // For the Google engine, an empty g_googlevoices list falls
                                    // back to a locale from g_voices, looked up by the row's text.
                                    // Otherwise, on Lollipop and later, g_voice is taken from
                                    // g_googlevoices at this voice index.
                                    Global.g_curLocalVoiceIndex = speakerObj.nVoiceIndex;
                                    if(Global.getTTSEngineType(Global.g_curLocalVoiceIndex) == Global.ENGINE_GOOGLE) {
                                        if (Global.g_googlevoices.size() < 1) {

                                            Global.g_locale = Global.g_voices.get(Global.getlocalvoiceindex(speakerObj.tvSpeaker.getText().toString()));
                                        } else {
                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                            {
                                                if(Global.g_googlevoices.size() > 0)
                                                    Global.g_voice = Global.g_googlevoices.get(speakerObj.nVoiceIndex);
                                            }
                                        }
                                    }
                                    // The index goes into NrSettings after the engine-specific
                                    // updates. lastSpeakerObj is updated last, so the next click
                                    // hides this row's check.
                                    NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
                                    NrSettings.sharedInstance().saveSettings();
                                    lastSpeakerObj = speakerObj;
                                }
                            }
                    );
                    break;
            }
        }

        return v;
    }

    public final class LanguageItemObject {
        public TextView tvLanguage;
    }


    /**
     * Holder for a selectable speaker row; nVoiceIndex identifies the voice when the row is
     * clicked.
     */
    public final class SpeakerItemObject {
        public TextView tvSpeaker;
        public ImageView ivSelected;
        public int nVoiceIndex;
        public LinearLayout layoutSpeaker;
        public String speakername;

    }

    /**
     * Holder for a voice row in state 1 or 2.
     */
    public final class SpeakerItemObjectWithDownload {
        public TextView tvSpeaker;
        public RelativeLayout layoutDownload;
        public TextView tvDownloading;
        public int nVoiceIndex;
    }

}
