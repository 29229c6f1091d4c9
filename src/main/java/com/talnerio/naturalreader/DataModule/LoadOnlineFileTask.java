/*
 * Copies the resource at a URL into the local path given to execute with a GET, driving a
 * caller-supplied ProgressDialog with percent complete. The result string carries the outcome.
 * null means the copy finished and onPostExecute reports onSuccess, while "err" means
 * doInBackground has already reported onError. A cancel also reports onError, from onCancelled.
 */
package com.talnerio.naturalreader.DataModule;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class LoadOnlineFileTask extends AsyncTask<String, String, String> {
    public interface LoadOnlineFileTaskListener {
        void onSuccess(String progressMessage);
        void onError(String Error);
    }
    private String mUrl;
    private LoadOnlineFileTaskListener listener;
    private ProgressDialog mProgressDialog;
    private Context mContext;
    public LoadOnlineFileTask(Context context,String url, LoadOnlineFileTaskListener slistener,ProgressDialog ProgressD) {
        mContext = context;
        listener = slistener;
        mProgressDialog=ProgressD;
        mUrl=url;
    }

    @Override
    protected void onPreExecute()  {
       mProgressDialog.show();
    }

    @Override
    protected String  doInBackground(String... params) {

        int count;
        String path=params[0];

        try {
            URL url = new URL(mUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Input only: setDoOutput(true) would turn the GET into a POST.
            connection.setDoInput(true);
            connection.connect();

            // getContentLength is -1 when the server sends no length, which makes the percentages
            // below negative; a length of 0 makes the division throw, caught as a failure.
            int lenghtOfFile = connection.getContentLength();
            FileOutputStream output=new FileOutputStream(new File(path));
            // For a status of 400 or above getInputStream throws, which the catch treats as
            // failure.
            InputStream input = connection.getInputStream();
            byte data[] = new byte[1024];
            // total is a long so total * 100 stays exact; as an int it would overflow once total
            // passed 21,474,836 bytes.
            long total = 0;
            while ((count = input.read(data)) > 0) {
                total += count;
                // Example: 512 of 2048 bytes gives 512 * 100 / 2048 = 25, sent as "25" and parsed
                // in onProgressUpdate.
                publishProgress(""+(int)((total*100)/lenghtOfFile));
                output.write(data, 0, count);
            }
            output.close();

        } catch (Exception e) {

            // This runs on the background thread; the "err" result keeps onPostExecute from
            // reporting onSuccess as well.
            if (mProgressDialog != null || mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (listener != null)
                listener.onError("err");
            return "err";
        }

        // null is the success marker checked in onPostExecute.
        return null;
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        mProgressDialog.setProgress(Integer.parseInt(progress[0]));
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mProgressDialog != null || mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (listener!=null)
            listener.onError("err");
    }
    @Override
    protected void onPostExecute(String result) {
        if (mProgressDialog != null || mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (listener!=null && result==null)
            listener.onSuccess("ok");
    }
}
