/*
 * Downloads one file from a URL with the shared Google request factory and writes it to a local
 * path on a background thread. onPreExecute optionally shows a cancelable progress dialog.
 * doInBackground fetches the URL and passes the response stream to storeFile. Errors call onError
 * and cancel the task, so onCancelled runs in place of onPostExecute, and only a run without error
 * reaches onSuccess("ok").
 */
package com.talnerio.naturalreader.DataModule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.talnerio.naturalreader.Bean.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
* This is an asynchronous task handler to download the file from google drive API server
*
 */
public class DownloadGoogleDriveTask extends AsyncTask<String, Void, Void> {

    private Context mContext;
    private ProgressDialog mProgressDialog;
    private boolean isShowLoadingDialog = true;
    private DownloadGoogleDriveTaskListener listener;
    private String mUrl;

    public interface DownloadGoogleDriveTaskListener {
        void onSuccess(String result);

        void onError(String errorMsg);

        void onCancel();
    }

    /**
     * The URL is given here and the target path later as the first argument to execute; both are
     * needed before doInBackground runs.
     */
    public DownloadGoogleDriveTask(Context context, String url, DownloadGoogleDriveTaskListener listener, boolean isShowLoadingDialog) {
        this.mContext = context;
        this.listener = listener;
        this.isShowLoadingDialog = isShowLoadingDialog;
        this.mUrl = url;
    }

    @Override
    protected void onPreExecute() {
        if (isShowLoadingDialog) {
            // A new dialog is built only when none is showing, so calling this again does not
            // stack a second dialog.
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setMessage("Downloading the file, please wait...");
                mProgressDialog.setCancelable(true);
                mProgressDialog.setButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    listener.onCancel();
                                }
                            }
                        });
                mProgressDialog.show();
            }
        }
    }

    @Override
    protected Void doInBackground(String... arg0) {
        // execute needs at least one argument. With none, this line throws, and the outer catch
        // reports the error and cancels the task.
        String path = arg0[0];
        try {
            java.io.File output = new java.io.File(path);
            // Creates or truncates the target file; a bad path fails here
            new FileOutputStream(output);
            // With a null or empty URL the target file is still created or truncated, nothing is
            // downloaded, and onPostExecute still reports success.
            if (null != mUrl && mUrl.length() > 0) {
                try {
                    // The GET is built from Global.g_googleService's request factory, so that
                    // service must be set up before the task runs.
                    HttpResponse resp =
                            Global.g_googleService.getRequestFactory().buildGetRequest(new GenericUrl(mUrl)).execute();

                    InputStream iStream = resp.getContent();
                    try {
                        /* Write the downloaded content to the target file */
                        storeFile(output, iStream);
                    } finally {
                        // Closing in finally releases the response stream whether storeFile
                        // finishes or throws.
                        iStream.close();
                    }
                } catch (IOException e) {
                    if (listener != null) {
                        // This callback runs on the worker thread, not the UI thread.
                        listener.onError(e.getMessage());
                    }
                    // cancel(false) makes the framework call onCancelled instead of onPostExecute,
                    // so onSuccess is not called after an error.
                    cancel(false);
                    e.printStackTrace();
                }
            }
        } catch (Exception exception) {
            // Catches failures outside the download, such as a missing argument or a file that
            // cannot be opened, and handles them the same way as download errors.
            if (listener != null) {
                listener.onError(exception.getMessage());
            }
            cancel(false);
        }

        return null;
    }


    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (isShowLoadingDialog) {
            if (mProgressDialog != null || mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (isShowLoadingDialog) {
            if (mProgressDialog != null || mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        if (listener != null) {
            // Called only after a run without error; a failed run is cancelled.
            listener.onSuccess("ok");
        }
    }

    /**
     * Copies the stream to the file in 1 KB chunks, replacing any earlier contents; a failed read
     * or write is passed on to the caller.
     */
    private void storeFile(java.io.File file, InputStream iStream) throws IOException {
        OutputStream oStream = null;
        try {
            // Opening a new stream truncates the file that doInBackground has just created, so the
            // download always starts from an empty file.
            oStream = new FileOutputStream(file);
            int nRead = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 only at the end of the stream; each chunk is written with its real
            // length, which may be under 1024 bytes.
            while ((nRead = iStream.read(buffer)) != -1) {
                oStream.write(buffer, 0, nRead);
            }
            oStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is thrown again so the IOException handler in doInBackground can
            // report it and cancel the task.
            throw e;
        } finally {
            if (oStream != null) {
                try {
                    // A failure on close is only logged, so it does not hide an earlier exception
                    // or make a finished copy count as failed.
                    oStream.close();
                } catch (Exception eee) {
                    eee.printStackTrace();
                }
            }
        }
    }
}
