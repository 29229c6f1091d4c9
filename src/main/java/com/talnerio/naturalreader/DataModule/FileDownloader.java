/*
 * Fetches one file from a URL fixed in the constructor into a file named after the URL's last path
 * segment, reporting every stage to a FileDownloadListener. That listener must be set first,
 * because no path checks it for null. start hands download to a new thread, whose outer loop polls
 * the pause and cancel flags every 50 ms while an inner loop copies buffers. downloadByRange runs
 * on the calling thread, sizes the file through init when Global has no total, and continues from
 * the saved offset with a Range request.
 */
package com.talnerio.naturalreader.DataModule;

import android.content.Context;
import android.util.Log;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Downloads one fixed file to external storage, either in one pass (download) or resumed by byte
 * range (downloadByRange) with the offsets kept in Global. Listener callbacks run on the download thread,
 * not the UI thread.
 */
public class FileDownloader {
    Runnable downloadRun = new Runnable() {
        public void run() {
            download();
        }
    };

    String urlStr;
    String filePath;
    /**
     * Set by pause, resume and cancel from other threads and read by download between buffer
     * reads; downloadByRange never reads them.
     */
    private boolean isPause;
    private boolean isCancel;

    public interface FileDownloadListener {
        void onStart(int size);

        void onProgress(int currentSize);

        void onPause();

        void onCancel();

        void onSuccess(String path);

        void onFail();

        void onBusy();

        void onResume();
    }


    FileDownloadListener downloadListener;

    public void setDownloadListener(FileDownloadListener l) {
        downloadListener=l;
    }

    public FileDownloader(Context context) {
        urlStr = "https://s3.amazonaws.com/naturalsoftdownload-voices/androidvoices/william.nrvpkg";

        filePath = NaturalReaderUtil.getExternalStorageDirectory() + "/naturalreader/download/" + getdownloadFileName(urlStr);
    }

    /**
     * lastIndexOf finds the last slash, so the result is everything after it; with no slash it
     * returns -1, start + 1 becomes 0 and the whole string comes back, while a trailing slash
     * yields an empty name.
     */
    private String getdownloadFileName(String urlstr) {
        int start = urlstr.lastIndexOf("/");
        return urlstr.substring(start + 1, urlstr.length());
    }

    /**
     * Runs download on a new thread each call, so calling it twice runs two downloads that write the
     * same file.
     */
    public void start() {
        new Thread(downloadRun).start();
    }

    /**
     * Always starts from byte zero, because the output stream truncates filePath; the outcome
     * reaches the caller through listener calls.
     */
    public void download() {
        int BUFFER_SIZE = 10 * 1024;
        HttpURLConnection urlCon = null;
        try {
            URL url = new URL(urlStr);
            urlCon = (HttpURLConnection) url.openConnection();
            urlCon.setDoInput(true);
            urlCon.setRequestMethod("GET");
            urlCon.setRequestProperty("Content-Type", "application/x" + "-www-" + "form-urlencoded;charset=utf-8");
            // A connect or read stalled longer than 60 seconds throws an IOException subclass,
            // which the catch below turns into onFail.
            urlCon.setConnectTimeout(1000 * 60);

            urlCon.setReadTimeout(1000 * 60);
            urlCon.connect();

            // Returns -1 when the server sends no length; the end of the stream then completes
            // the download.
            final int lenghtOfFile = urlCon.getContentLength();
            // onStart fires before the status is checked, so a non-200 response still produces
            // onStart followed by onFail.
            downloadListener.onStart(lenghtOfFile);

            if (urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {


                File file = new File(filePath);
                BufferedInputStream is = new BufferedInputStream(urlCon.getInputStream());
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
                byte[] buffer = new byte[BUFFER_SIZE];
                int len = 0;
                int totalread = 0;
                while (true) {

                    // onPause fires on every 50 ms pass while the flag stays set, not once per
                    // pause; resume clears the flag and the inner loop goes on reading the same
                    // connection.
                    if (isPause) {
                        downloadListener.onPause();
                    }
                    // Cancel noticed here, for example while paused, breaks out to the closes
                    // after the loop and keeps the partial file, unlike cancel noticed inside the
                    // read loop.
                    if (isCancel) {
                        downloadListener.onCancel();
                        break;
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        downloadListener.onCancel();
                        e.printStackTrace();
                    }
                    // read returning -1 (end of stream) ends the inner loop and the download.
                    while (!isPause && ((len = is.read(buffer)) > 0)) {
                        out.write(buffer, 0, len);
                        totalread += len;
                        downloadListener.onProgress(totalread);

                        // With a length, success means the byte count equals it.
                        if (totalread == lenghtOfFile) {
                            downloadListener.onSuccess(filePath);

                            is.close();
                            out.close();
                            urlCon.disconnect();
                            return;
                        } else if (isCancel) {
                            downloadListener.onCancel();
                            file.delete();
                            is.close();
                            out.close();
                            urlCon.disconnect();
                            return;
                        }
                    }
                    // At the end of the stream the file is whole only if no length was sent.
                    if (len < 0) {
                        is.close();
                        out.close();
                        urlCon.disconnect();
                        if (lenghtOfFile < 0)
                            downloadListener.onSuccess(filePath);
                        else
                            downloadListener.onFail();
                        return;
                    }
                }

                is.close();
                out.close();
                urlCon.disconnect();
            } else {
                // Any status other than 200, including 206, ends here before filePath is opened,
                // so no file is created or truncated.
                Log.e("jlf", "ResponseCode:" + urlCon.getResponseCode() + ", msg:" + urlCon.getResponseMessage());
                downloadListener.onFail();
                urlCon.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            downloadListener.onFail();
            urlCon.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            downloadListener.onFail();
            urlCon.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            downloadListener.onFail();
            urlCon.disconnect();
        }
    }

    /**
     * Progress lives in Global.g_currentfilesize and Global.g_downloadfilesize, so it carries
     * across calls and instances; setting both to zero makes the next call recreate the file and
     * start over.
     */
    public void downloadByRange() {
        // A zero total means no sized file exists yet, so init fetches the length and preallocates
        // the file before the first range request.
        if (Global.g_downloadfilesize==0)
            this.init();
        HttpURLConnection connection = null;
        RandomAccessFile oSavedFile = null;
        InputStream is = null;
        try {


            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/x" + "-www-" + "form-urlencoded;charset=utf-8");
            connection.setConnectTimeout(1000 * 60);

            connection.setReadTimeout(1000 * 60);
            // Range ends are inclusive, so for 10000 bytes with 4096 saved this asks
            // bytes=4096-10000; an end past the last byte, 9999, is read as the end of the
            // resource.
            connection.setRequestProperty("Range", "bytes=" + Global.g_currentfilesize + "-" + Global.g_downloadfilesize);
            connection.connect();

            // rwd keeps existing content, unlike the truncating stream in download, and writes
            // each change through to storage.
            oSavedFile = new RandomAccessFile(filePath, "rwd");
            oSavedFile.seek(Global.g_currentfilesize);
            Log.i("RG", "connection--->>>" + connection);

            is = connection.getInputStream();
            // onStart gets the stored total, not this response's length, so progress values are
            // whole-file offsets.
            downloadListener.onStart(Global.g_downloadfilesize);
            byte[] buffer = new byte[1024 << 2];
            int length = -1;
            while ((length = is.read(buffer)) != -1) {
                oSavedFile.write(buffer, 0, length);
                // The counter lives in Global so a later downloadByRange call resumes where this one
                // stopped.
                Global.g_currentfilesize += length;
                downloadListener.onProgress(Global.g_currentfilesize);

            }
        } catch (Exception e) {
            e.printStackTrace();
            downloadListener.onFail();
            connection.disconnect();
        } finally {
            try {
                is.close();
                oSavedFile.close();
                connection.disconnect();
                // The counter equal to the total is the only success test: 10000 of 10000 gives
                // onSuccess, anything short gives onFail.
                if (Global.g_currentfilesize == Global.g_downloadfilesize)
                    downloadListener.onSuccess(filePath);
                else
                    downloadListener.onFail();
            } catch (Exception e) {
                e.printStackTrace();
                downloadListener.onFail();
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the content length of a GET, then deletes and recreates the file at that length,
     * dropping bytes from any earlier run. Exceptions are only printed, so downloadByRange goes on
     * with whatever Global holds.
     */
    private void init() {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5 * 1000);
            connection.setRequestMethod("GET");
            int fileSize = connection.getContentLength();
            Global.g_downloadfilesize=fileSize;

            File file = new File(filePath);
            if (!file.exists()) {
                file.createNewFile();
            } else {
                try {
                    file.delete();
                    file.createNewFile();
                } catch (Exception e) {
                }
            }
            RandomAccessFile accessFile = new RandomAccessFile(file, "rwd");
            accessFile.setLength(fileSize);
            accessFile.close();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        isPause=true;
    }

    /**
     * Also clears a cancel that download has not yet acted on, and calls onResume at once on the
     * caller's thread.
     */
    public void resume() {
        isPause=false;
        isCancel=false;
        downloadListener.onResume();
    }

    public void cancel() {
        isCancel=true;
    }

    private String encodeURL(String xurl)
    {
        try {

            xurl=xurl.replace("\ufffd\ufffd","'");
            xurl=xurl.replace("\ufffd\ufffd","'");
            xurl=xurl.replace("\ufffd\ufffd","\"");
            xurl=xurl.replace("\ufffd\ufffd","\"");


            xurl= URLEncoder.encode(xurl, "UTF-8").replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return xurl;
    }

}
