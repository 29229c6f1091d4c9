/*
 * Clears cached audio on a background thread and reports completion through a one-method callback
 * delivered by a Handler. startClear first asks PageInfoList to delete the audio of every book in
 * BookList, then deletes .mp3 files under the download folder and recreates that folder if it is
 * missing. Exceptions in either stage are swallowed, so the callback still fires.
 */
package com.talnerio.naturalreader.DataModule;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;

import java.io.File;
import java.util.List;

public class ClearCacheManage {
    private ClearCachecallback m_callback;

    public static ClearCacheManage sharedInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        static final ClearCacheManage INSTANCE = new ClearCacheManage();
    }

    private ClearCacheManage() {
    }

    private Object readResolve() {
        return sharedInstance();
    }

    /**
     * Each call starts a new thread; if Clear runs again before the first finishes, both
     * completions go to the latest callback.
     */
    public void Clear(ClearCachecallback CC) {
        m_callback = CC;

        Thread thread = new Thread(OpenRun);
        thread.start();
    }

    Runnable OpenRun = new Runnable() {

        @Override
        public void run() {
            startClear();
            handler.sendEmptyMessage(0);


        }
    };

    /**
     * Created with the instance, so it runs callbacks on the Looper of the thread that first
     * called sharedInstance.
     */
    private Handler handler = new Handler() {
        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 0:

                    m_callback.ClearFinish();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public interface ClearCachecallback {
        void ClearFinish();
    }

    private void startClear() {
        try {
            // A failure for one book ends this loop, and the remaining books keep their audio.
            List<Book> lb = BookList.sharedInstance().getBooks();
            for (int i = 0; i < lb.size(); i++) {
                PageInfoList.sharedInstance().deleteBooksAudio(
                        lb.get(i)._id.toString());
            }
        } catch (Exception e) {

        }

        try {

            File downloadPath = new File(Fileutils.getSDPath()
                    + "/naturalreader/download/");

            // Only .mp3 files are removed; directories and other files under the download folder
            // stay.
            if (downloadPath.exists()) {
                RecursionDeleteFile(downloadPath);


            }

            File fileStorage = NaturalReaderUtil.getExternalStorageDirectory();

            // The download folder is recreated if missing, so later downloads still find it.
            if (fileStorage != null) {
                File fileTempDir = new File(fileStorage, "naturalreader/download/");
                if (!fileTempDir.exists()) {
                    fileTempDir.mkdirs();
                }
            }

        } catch (Exception ex) {

        }

    }

    /**
     * Walks the tree depth first; a directory that cannot be listed, where listFiles returns null,
     * is skipped rather than failing.
     */
    public void RecursionDeleteFile(File file) {
        if (file.isFile()) {
            if (file.getName().endsWith(".mp3") ) {
                file.delete();
            }
            return;
        }
        if (file.isDirectory()) {
            File[] childFile = file.listFiles();
            if (childFile == null || childFile.length == 0) {
                return;
            }
            for (File f : childFile) {
                RecursionDeleteFile(f);
            }
        }
    }
}
