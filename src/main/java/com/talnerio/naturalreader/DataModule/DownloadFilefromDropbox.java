/*
 * Lists the entries of one Dropbox folder on a background thread while a progress dialog is shown,
 * and reports the result to a listener. The constructor creates and shows the dialog right away.
 * doInBackground calls listFolder on the given path, and onPostExecute dismisses the dialog and
 * then calls onSuccess with the entries or onError with the saved exception message.
 */
package com.talnerio.naturalreader.DataModule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Get the file list of the dropbox folder
 *
 */
public class DownloadFilefromDropbox extends AsyncTask<Void, Long, Metadata[]> {

    private Context mContext;
    private final ProgressDialog mDialog;
    private DbxClientV2 mApi;
    private String mPath;

    private Metadata[] fnames;
    private Long mFileLen;
    private String mErrorMsg;
    private DownloadFilefromDropboxListener mlistener;

    private boolean mCanceled;
    private FileOutputStream mFos;

    public interface DownloadFilefromDropboxListener {
        void onSuccess(Metadata[] files);

        void onError(String errorMsg);

        void onCancel();
    }

    public DownloadFilefromDropbox(Context context, DbxClientV2 api, String dropboxPath, DownloadFilefromDropboxListener listner) {
        // Only the application context is stored. The dialog is built from the context passed in,
        // because a dialog needs a context that can show windows.
        mContext = context.getApplicationContext();

        mApi = api;
        mPath = dropboxPath;

        mlistener = listner;

        mDialog = new ProgressDialog(context);
        mDialog.setMessage("Connecting to server, please wait…");
        mDialog.setCancelable(true);
        // The button only notifies the listener; it does not call cancel on this task.
        mDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                if (mlistener != null) mlistener.onCancel();
            }
        });
        // The dialog is shown from the constructor, so the task must be created on the UI thread,
        // and the dialog is visible even before execute is called.
        mDialog.show();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mDialog != null || mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected Metadata[] doInBackground(Void... params) {
        Metadata[] fnames = null;
        try {
            // Runs on the worker thread and returns the entries from a single listFolder call on
            // mPath.
            ListFolderResult lf = mApi.files().listFolder(mPath);
            List<Metadata> lm = lf.getEntries();
            int size = lm.size();
            // An empty folder gives a zero-length array rather than null, so onPostExecute reports
            // it as success.
            fnames = lm.toArray(new Metadata[size]);
        } catch (DbxException e) {
            // The message is saved for onPostExecute, and fnames stays null, which marks the run
            // as failed.
            mErrorMsg = e.getMessage();
        }
        return fnames;
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        int percent = (int) (100.0 * progress[0] / mFileLen + 0.5);
        mDialog.setProgress(percent);
    }

    @Override
    protected void onPostExecute(Metadata[] result) {
        try {
            mDialog.dismiss();
            if (result != null) {
                if (mlistener != null) mlistener.onSuccess(result);
            } else {
                // A null result means the listing failed; its message goes to onError.
                if (mlistener != null) mlistener.onError(mErrorMsg);
            }
        } catch (NullPointerException ex) {
            // onError is also reached if dismissing the dialog or the listener throws a
            // NullPointerException.
            if (mlistener != null) mlistener.onError(mErrorMsg);
            ex.printStackTrace();
        }
    }
}
