/*
 * Lists the user's Google Drive files, minus four image types, through the service held in Global,
 * following page tokens until the server has no more pages. A progress dialog is shown from the
 * constructor. It is closed either in onPostExecute, which hands the full list to onSuccess, or in
 * onCancelled after an error. Auth errors go to onNeedPermision with the exception and other IO
 * errors to onError; both run on the background thread and cancel the task.
 */
package com.talnerio.naturalreader.DataModule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.talnerio.naturalreader.Bean.Global;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LoadGoogledriveTask extends AsyncTask<Void, Void, List<File>> {

    private String mUrl;

    private LoadGoogledriveTaskListener listener;
    static final int REQUEST_AUTHORIZATION = 2;
    private ProgressDialog mDialog;
    public interface LoadGoogledriveTaskListener {
        void onCancel();
        void onSuccess(List<File> filelist);
        void onNeedPermision(UserRecoverableAuthIOException e);
        void onError(String Error);
    }
    /**
     * Rebuilt at the start of each doInBackground and returned as the result, so it holds every
     * page fetched.
     */
    private List<File> mResultList;

    private Context mContext;
    public LoadGoogledriveTask(Context context, LoadGoogledriveTaskListener slistener) {
        mContext = context;
        listener = slistener;
        // The dialog is shown in the constructor, so the task must be created on the UI thread.
        mDialog = new ProgressDialog(mContext);
        mDialog.setMessage("Connecting to server, please wait…");
        mDialog.setCancelable(true);

        // The button only notifies the listener; the listing keeps running unless the caller
        // cancels the task.
        mDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onCancel();
            }
        });
        mDialog.show();


    }

    @Override
    protected void onPreExecute() {

    }


    @Override
    protected List<File> doInBackground(Void... params) {
        mResultList = new ArrayList<File>();
        // Global.g_googleService must be set before execute.
        Drive.Files files = Global.g_googleService.files();
        Drive.Files.List request = null;
        do {
            try {
                // the request is built once so the page token carries over to the next page
                if (request == null) {
                    request = files.list();
                    // Only JPEG, PNG, GIF and BMP are excluded; other images and all other types
                    // are listed.
                    request.setQ("mimeType != 'image/jpeg' and mimeType !='image/png' and mimeType!='image/gif' and mimeType!='image/bmp'");
                }
                FileList mFileLists = request.execute();

                mResultList.addAll(mFileLists.getItems());
                // Example: pages returning tokens A, B and then null mean three executes; the null
                // token ends the loop condition below.
                request.setPageToken(mFileLists.getNextPageToken());

            } catch (UserRecoverableAuthIOException e)
            {
                // Clearing the token ends the loop even with no listener; with a listener, break
                // leaves at once. Cancelling keeps onSuccess from following.
                mDialog.dismiss();
                cancel(false);
                if (request != null)
                    request.setPageToken(null);
                if (listener != null) {
                    listener.onNeedPermision(e);
                    break;
                }
            }catch (IOException e) {
                e.printStackTrace();
                mDialog.dismiss();
                cancel(false);
                if (request != null)
                    request.setPageToken(null);
                if (listener != null) {
                    listener.onError(e.getMessage());
                    break;
                }
            }
        } while (request.getPageToken() != null &&
                request.getPageToken().length() > 0);
        return mResultList;
    }
    @Override
    protected void onCancelled() {
        // Runs on the UI thread once doInBackground returns after cancel(false).
        super.onCancelled();
        if (mDialog != null || mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
    @Override
    protected void onPostExecute(List<File> list) {
        // Not reached after an auth or IO error, which cancels the task.
        mDialog.dismiss();
        if (listener!=null)
            listener.onSuccess(list);

    }


}
