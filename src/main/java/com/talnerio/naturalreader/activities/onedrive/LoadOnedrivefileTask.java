/*
 * Fetches a URL with an HTTP GET on a background thread and writes the response body to a local
 * path, reporting to a listener. onPreExecute can show a progress dialog, doInBackground connects
 * and calls WriteFile on a 200 response, and onPostExecute or onCancelled dismisses the dialog.
 * Failures call onError and then cancel the task, so onCancelled runs instead of onPostExecute.
 * The URL comes from the constructor, the destination path from the first execute argument.
 */
package com.talnerio.naturalreader.activities.onedrive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LoadOnedrivefileTask extends AsyncTask<String, Integer, Void> {

	private Context mContext;
	private ProgressDialog mProgressDialog;
	private LoadOnedrivefileTaskListener listener;
	
	private boolean 	isShowLoadingDialog = true;
	private String		mUrl;
	private DialogInterface.OnCancelListener mcancellistener;
	public LoadOnedrivefileTask(final Context context,String url, final LoadOnedrivefileTaskListener listener, boolean isShowLoadingDialog, DialogInterface.OnCancelListener cancellistener) {
		mContext = context;
		this.listener = listener;
		this.isShowLoadingDialog = isShowLoadingDialog;
		mUrl=url;
		mcancellistener=cancellistener;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is built only when requested and when no dialog from this task is already
		// showing.
		if(isShowLoadingDialog && (mProgressDialog == null || !mProgressDialog.isShowing())) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setMessage("Downloading the file, please wait...");
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(mcancellistener);
			// The Cancel button only notifies the listener and does not cancel the task, so
			// stopping the download is left to the listener.
			mProgressDialog.setButton("Cancel", new DialogInterface.OnClickListener() {
		    	
		    	@Override
		    	public void onClick(DialogInterface dialog, int which) {
		    		if (listener!=null) {
		    			listener.onCancel();
					}
		    	}
		    });
						
			mProgressDialog.show();
		}
	}
	
	/**
	 * Opening the FileOutputStream replaces any existing file at the path; errors while closing
	 * are only logged.
	 */
	public void WriteFile(InputStream inputStream, String file) throws IOException {
		OutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
			// Copies in 4096-byte chunks until read returns -1 at end of stream; an exception
			// stops the copy and is passed on to the caller.
			byte[] fileReader = new byte[4096];
			int read;
			while ((read = inputStream.read(fileReader)) != -1) {
				outputStream.write(fileReader, 0, read);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after logging so doInBackground reports the failure through its IOException
			// handler.
			throw e;
		} finally{
			try{
				outputStream.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected Void doInBackground(String... params) {
		String path=params[0];
		try
        {
            URL url = new URL(mUrl);
            HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
            urlCon.setDoInput(true);
            urlCon.setRequestMethod("GET");
            urlCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            // Timeouts are 60 * 1000 = 60,000 ms, one minute for connecting and one for each read.
            urlCon.setConnectTimeout(60*1000);
            urlCon.setReadTimeout(60*1000);
            urlCon.connect();
            int len=urlCon.getContentLength();
            int code=urlCon.getResponseCode();
            // Only status 200 writes the file; any other code, such as 404, reports the generic
            // "error" message.
            if (code==HttpURLConnection.HTTP_OK) {
            	InputStream in = urlCon.getInputStream();
            	WriteFile(in, path);
			}else{
				if (listener!=null) {
					listener.onError("error");
				}
				// cancel(false) lets the thread finish but makes onCancelled run instead of
				// onPostExecute, so onSuccess is not called after an error.
				cancel(false);
			}
            

            return null;

        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (listener!=null) {
    			listener.onError(e.getMessage());
    		}
            cancel(false);
        } catch (final IOException e) {
            e.printStackTrace();
            if (listener!=null) {
    			listener.onError(e.getMessage());
    		}
            cancel(false);
        }
		return null;
	}

	@Override
    protected void onCancelled() {
        super.onCancelled();
        if(isShowLoadingDialog && (mProgressDialog != null || mProgressDialog.isShowing())) {
            mProgressDialog.dismiss();
        }
    }
	
	@Override
	protected void onPostExecute(Void result) {
		if(isShowLoadingDialog && (mProgressDialog != null || mProgressDialog.isShowing())) {
			mProgressDialog.dismiss();
		}
		
		if (listener!=null) {
			// onSuccess is called whenever the task finishes without being cancelled; a failed
			// download cancels it after onError.
			listener.onSuccess("ok");
		}
	}

	/**
	 * onSuccess and onCancel are called on the main thread, while onError is called from
	 * doInBackground on the worker thread.
	 */
	public interface LoadOnedrivefileTaskListener {
		public void onSuccess(final String serverResp);
		public void onError(String errorMsg);
		public void onCancel();
	}
}
