/*
 * Downloads one stored Dropbox file revision to the local path passed to execute, with an optional
 * cancellable progress dialog. It uses the client held in Global when the task is built.
 * onPreExecute shows the dialog on the UI thread and doInBackground streams the file. A failure
 * reports onError and cancels the task, so onCancelled dismisses the dialog; success dismisses it
 * in onPostExecute and reports onSuccess with "ok".
 */
package com.talnerio.naturalreader.DataModule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.talnerio.naturalreader.Bean.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LoadDropboxfileTask extends AsyncTask<String, Integer, Void> {
    public interface LoadDropboxfileTaskListener {
        void onCancel();
        void onSuccess(String progressMessage);
        void onError(String Error);
    }
    private String mUrl;
    private LoadDropboxfileTaskListener listener;
    private DbxClientV2 mDbxClient;
    private ProgressDialog mProgressDialog;
    private boolean isShowLoadingDialog=true;
    private Context mContext;
    private FileMetadata fileMetadata;
    private DialogInterface.OnCancelListener mcancellistener;
    public LoadDropboxfileTask(Context context,FileMetadata metadata,  LoadDropboxfileTaskListener slistener,boolean isShowLoadingDialog,DialogInterface.OnCancelListener cancellistener) {
        mContext = context;
        listener = slistener;
        this.isShowLoadingDialog=isShowLoadingDialog;
        fileMetadata=metadata;
        mcancellistener=cancellistener;
        // The client is read once here, so Global.g_DbxClientV2 must be set before construction;
        // later changes to it do not affect this task.
        mDbxClient= Global.g_DbxClientV2;


    }

    @Override
    protected void onPreExecute()  {
        if (isShowLoadingDialog) {
            // A new dialog is built only when this task has none showing; on a fresh task the
            // field is null, so one is always created.
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                mProgressDialog = new ProgressDialog(mContext);
                mProgressDialog.setMessage("Downloading the file, please wait...");
                mProgressDialog.setCancelable(true);
                // Back-press cancel goes to the caller's listener and the Cancel button to
                // listener.onCancel; neither stops the download here.
                mProgressDialog.setOnCancelListener(mcancellistener);

                mProgressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onCancel();
                    }
                });
                mProgressDialog.show();
            }
        }
    }

    /**
     * Listener errors here run on the background thread; the task is then cancelled, so onSuccess
     * does not follow.
     */
    @Override
    protected Void doInBackground(String... params) {


        // The first argument is the local destination; execute must pass at least one.
        String path=params[0];

        try {
            OutputStream out = new FileOutputStream(new File(path));

            // Fetches the exact revision in the metadata by its lower-cased path and writes it
            // into out.
            mDbxClient.files().download(fileMetadata.getPathLower(),fileMetadata.getRev()).download(out);
       } catch (DbxException | IOException e) {
           if (listener != null)
                listener.onError(e.getMessage());
           cancel(false);
           e.printStackTrace();
       } catch (Exception e) {
           if (listener != null)
               listener.onError(e.getMessage());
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
        if (listener!=null)
            listener.onSuccess("ok");
    }
}
