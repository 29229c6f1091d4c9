/*
 * Downloads the file at the URL given to the constructor into the local path passed as the first
 * execute argument, showing the supplied progress dialog while it runs. onPreExecute shows the
 * dialog, doInBackground does the blocking download, and onPostExecute or onCancelled dismiss it
 * and report to the listener. A failed download returns "err", which onPostExecute does not treat
 * as success, so onSuccess is sent only when the background step returned null.
 */
package com.talnerio.naturalreader.DataModule;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.talnerio.naturalreader.Utils.NaturalReaderUtil;

public class LoadOnlineFileTaskByN extends AsyncTask<String, String, String> {
    private Context mContext;
    private LoadOnlineFileTask.LoadOnlineFileTaskListener listener;
    private ProgressDialog mProgressDialog;
    private String mUrl = "";

    public LoadOnlineFileTaskByN(Context context, String url, LoadOnlineFileTask.LoadOnlineFileTaskListener listener, ProgressDialog ProgressD) {
        this.mContext = context;
        this.listener = listener;
        this.mProgressDialog = ProgressD;
        this.mUrl = url;
    }

    @Override
    protected void onPreExecute() {
        mProgressDialog.show();
    }

    @Override
    protected String doInBackground(String... params) {
        // The caller must pass the target path to execute(); with no argument, reading params[0]
        // throws before the try block is reached.
        String path = params[0];
        try {
            NaturalReaderUtil.down_file(mUrl, path);
        } catch (Exception e) {
            if (mProgressDialog != null || mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            if (listener != null)
                listener.onError("err");
            return "err";
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        // Each progress value must be a decimal integer string; for example, "42" sets the bar to
        // 42.
        mProgressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mProgressDialog != null || mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        if (listener != null)
            listener.onError("err");
    }

    @Override
    protected void onPostExecute(String result) {
        if (mProgressDialog != null || mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        if (listener != null && result == null)
            listener.onSuccess("ok");
    }
}
