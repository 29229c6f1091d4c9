/*
 * Loads a file's content in the background and returns it in one of three shapes, chosen by
 * extension. A PDF is opened with the radaee library and each page's characters are extracted. An
 * epub's spine is read with epublib and each chapter's HTML is reduced to text. Every other file
 * is read whole through FileManager. The caller must set context and fetchCallback before execute;
 * doInBackground fills text, parts or titles, and onPostExecute picks the callback overload by
 * which of those is set.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.talnerio.naturalreader.Utils.EpubtoHTML;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.Utils.Fileutils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.epub.EpubReader;

/**
 * Reads a file's text off the UI thread: a PDF as one string per page, an epub as chapter texts
 * with titles, anything else as plain text. A path starting "assets/" is read from the assets.
 * The callback runs on the UI thread.
 */
public class FileContentFetch extends AsyncTask<Void, Void, Boolean> {

    public interface ContentFetchCallback {
        void fetchFinish(String text);

        void fetchFinish(List<String> pages);

        void fetchFinish(List<String> chapters, List<String> titles);

        void fetchError();
    }

    /**
     * Read only by the plain-text branch, both to open assets and for FileManager.init.
     */
    public Context context;
    public ContentFetchCallback fetchCallback;
    private String path;
    /**
     * Set only by the plain-text branch; onPostExecute takes a non-null value here to mean the
     * single-string callback.
     */
    private String text;
    private List<String> parts;
    /**
     * Set only for epubs, so a non-null list selects the chapters-with-titles callback.
     */
    private List<String> titles;

    public FileContentFetch(String path) {
        this.path = path;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // The lower-cased extension picks the branch. A name without a dot yields the whole
            // path back, which falls through to plain text.
            String ext = Fileutils.getExtensionName(path).toLowerCase();
            parts = new ArrayList<String>();
            if (ext.equals("pdf")) {
                Document doc = new Document();
                // A non-zero result from Open means the PDF could not be opened, which ends up as
                // fetchError.
                if (doc.Open(path, null) != 0)
                    return false;
                for (int i = 0; i < doc.GetPageCount(); i++) {
                    Page page = doc.GetPage(i);
                    // ObjsStart is called before ObjsGetCharCount and ObjsGetString, and each page
                    // is closed once its text is taken.
                    page.ObjsStart();
                    parts.add(page.ObjsGetString(0, page.ObjsGetCharCount()));
                    page.Close();
                }
                doc.Close();
            } else if (ext.equals("epub")) {
                Spine spine = new EpubReader().readEpub(new FileInputStream(path)).getSpine();
                titles = new ArrayList<String>();
                for (int i = 0; i < spine.size(); i++) {
                    Resource r = spine.getResource(i);
                    parts.add(Html.fromHtml(EpubtoHTML.getBody(r)).toString());
                    // A chapter without a title gets a 1-based label; for example, the third spine
                    // item becomes "Chapter 3".
                    titles.add(r.getTitle() == null ? "Chapter " + (i + 1) : r.getTitle());
                }
            } else {
                // substring(7) drops the "assets/" prefix, so "assets/help.txt" opens "help.txt"
                // from the app's assets.
                InputStream in = path.startsWith("assets/") ? context.getAssets().open(path.substring(7)) : new FileInputStream(path);
                text = FileManager.init(context).loadFile(in);
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // Order matters. text is checked first because the plain branch sets only text. titles
        // marks an epub. A PDF sets neither, so it falls through to the page-list overload.
        if (!ok)
            fetchCallback.fetchError();
        else if (text != null)
            fetchCallback.fetchFinish(text);
        else if (titles != null)
            fetchCallback.fetchFinish(parts, titles);
        else
            fetchCallback.fetchFinish(parts);
    }
}
