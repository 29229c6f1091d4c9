/*
 * Builds one of three lists for the reader screen: bookmarks, audio pages or chapters, picked by
 * the isBookmark and isPages flags, which must be set before the view is created. All data comes
 * from shared state in Global: the book's bookmarks, g_DBPageInfo, the chapter count and the
 * selected chapter. In bookmark and page modes, row clicks go to the hosting activity. In chapter
 * mode, a click stores the chapter and closes the activity with a result. The getData and
 * getOnlineAudioData methods turn the global lists into maps for the adapters.
 */
package com.talnerio.naturalreader.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.PageAudioInfo;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.activities.ReaderActivity;
import com.talnerio.naturalreader.adapter.BookmarkAdapter;
import com.talnerio.naturalreader.adapter.OnlineAudioAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChaptersFragment extends Fragment {

    public ReaderActivity readerActivity;
    /**
     * Each branch of onCreateView replaces this default, and the replacement's length decides
     * whether the empty-state layout shows.
     */
    private String[] values = {"1", "2","3","4","5"};

    /**
     * Checked before isPages, so bookmark mode wins when both flags are true.
     */
    public Boolean isBookmark = false;
    public Boolean isPages = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      
        View rootView = inflater.inflate(R.layout.fragment_chapters, container, false);

        ListView listView = (ListView) rootView.findViewById(R.id.chapter_listView);

        RelativeLayout noitem_layout = (RelativeLayout) rootView.findViewById(R.id.noitem_layout);
        TextView noitem_tv = (TextView) rootView.findViewById(R.id.noitem_tv);

        if (isBookmark) {

            Log.e("chapter: ","size: " + Global.g_book.getBms().size());

            noitem_tv.setText("There is no bookmark yet.");
            // With zero bookmarks, the array is empty and no adapter is attached, so the list
            // stays blank and the empty-state layout shows.
            values = new String[Global.g_book.getBms().size()];
            if (Global.g_book.getBms().size() > 0) {

                for (int j = 0; j < Global.g_book.getBms().size(); j++) {
                    values[j] = "Chapter:" + Global.g_book.getBms().get(j).chapterIndex + " Page:" + Global.g_book.getBms().get(j).pageIndex + " Sentence:" + Global.g_book.getBms().get(j).sentenceIndex + " " + Global.g_book.getBms().get(j).sentence;
                }

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_checked,android.R.id.text1, values);

                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // The rows come from getData(), not from values.
                BookmarkAdapter bookmarkAdapter = new BookmarkAdapter(getActivity(), getData());
                listView.setAdapter(bookmarkAdapter);
                // The cast throws ClassCastException unless the host activity implements
                // OnItemClickListener.
                listView.setOnItemClickListener((AdapterView.OnItemClickListener) getActivity());
            }
        } else if (isPages) {
            noitem_tv.setText("This book has no page.");
            // Only the length of this array is used: it is sized to the page count so the
            // empty-state check below reflects the number of pages.
            values = new String[Global.g_DBPageInfo.size()];
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            OnlineAudioAdapter onlineAudioAdapter = new OnlineAudioAdapter(getActivity(), getOnlineAudioData());
            listView.setAdapter(onlineAudioAdapter);
            listView.setOnItemClickListener((AdapterView.OnItemClickListener) getActivity());

            // The checked row is the current read page index plus one; for example, index 0 checks
            // row 1.
            listView.setItemChecked(Global.g_curPageIndex_Read + 1, true);
        }else {
            noitem_tv.setText("This book has no chapter.");
            // Integer.valueOf throws NumberFormatException if the stored chapter count is not a
            // decimal number. The parsed count is written back to Global.
            Global.g_chaptercount = Integer.valueOf(Global.g_epubchapternums);

            values = new String[Global.g_chaptercount];
            for (int i = 0; i < Global.g_chaptercount; i++) {
                // Labels are one-based with two spaces: a count of 3 yields "Chapter  1" through
                // "Chapter  3".
                values[i] = "Chapter  " + String.valueOf(i + 1);
            }
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_checked,android.R.id.text1, values);

            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            listView.setAdapter(adapter);
            // The saved zero-based position maps directly to a row index, which restores the
            // previous choice.
            listView.setItemChecked(Global.g_selectchapter, true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {

                    Global.g_selectchapter = position;

                    Intent i = new Intent();
                    // The chapter position travels as a string extra under the key "chapter",
                    // together with result code 30. Finishing the activity hands both back to the
                    // activity that started it.
                    i.putExtra("chapter", String.valueOf(Global.g_selectchapter));

                    getActivity().setResult(30, i);
                    getActivity().finish();
                }
            });
        }

        // Only the length of values decides the empty-state view.
        if (values.length == 0) {
            noitem_layout.setVisibility(View.VISIBLE);
        } else {
            noitem_layout.setVisibility(View.GONE);
        }
        return rootView;
    }

    public List<Map<String, Object>> getData() {

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        Map<String, Object> map;

        for (int i = 0; i < Global.g_book.getBms().size(); i++) {
            map = new HashMap<String, Object>();
            // Rows are numbered from 1: a second bookmark whose sentence is "Hi" becomes "2. Hi".
            map.put("sentence", (i + 1) + ". " + Global.g_book.getBms().get(i).sentence);

            list.add(map);
        }

        return list;
    }

    public List<Map<String, Object>> getOnlineAudioData() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        Map<String, Object> map;
        PageAudioInfo pageAudioInfo;
        for (int i = 0; i < Global.g_DBPageInfo.size(); i++) {
            map = new HashMap<String, Object>();

            pageAudioInfo = Global.g_DBPageInfo.get(i);

            // Both the row number and the stored indexes are shown one-based. For example, entry 0
            // with PageIndex 4 and SentenceIndex 0 gives "1 Page 5 - 1".
            map.put("page", (i + 1) + " Page " + (pageAudioInfo.PageIndex + 1) + " - " + (pageAudioInfo.SentenceIndex + 1));
            map.put("status", pageAudioInfo.convertstatus);

            list.add(map);
        }

        return list;
    }

    public List<File> getFiles(String filePath) {
        List<File> vecFile = new ArrayList<File>();

        try {
            File file = new File(filePath);
            // listFiles returns null when the path is not a readable directory. The resulting
            // exception is swallowed by the empty catch, so the method returns whatever was
            // collected, which is an empty list in that case.
            File[] subFile = file.listFiles();
            for (int i = 0; i < subFile.length; i++) {
                Log.i("=====", subFile[i].getName() + "");
                // Only the directory's own non-directory entries are kept; subfolders are skipped
                // rather than searched.
                if (!subFile[i].isDirectory()) {
                    vecFile.add(subFile[i]);
                }
            }
        } catch (Exception e) {

        }
        return vecFile;
    }
}
