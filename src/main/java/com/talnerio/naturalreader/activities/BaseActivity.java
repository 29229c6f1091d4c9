/*
 * Gives subclasses a title-less window, a ToastUtil in mToast and one shared progress dialog held
 * in baseProgress. The show methods create a non-cancelable dialog only when none is showing. A
 * call made while a dialog is open keeps that dialog and its text. dismissProgress and onDestroy
 * close it.
 */
package com.talnerio.naturalreader.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import com.talnerio.naturalreader.Utils.LogUtil;
import com.talnerio.naturalreader.Utils.ToastUtil;

public class BaseActivity extends Activity{
	
	private ProgressDialog baseProgress;
	protected ToastUtil mToast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content view is set, so it sits here ahead of the setContentView
		// calls that subclasses make after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mToast  = new ToastUtil(this);

		
	}

	protected void showProgress(String title, String message) {
		if(baseProgress == null || !baseProgress.isShowing()){
			baseProgress = ProgressDialog.show(this, title, message);
			baseProgress.setCancelable(false);
		}
	}
	
	protected void showProgressnocanel(String title, String message) {
		if(baseProgress == null || !baseProgress.isShowing()){
			baseProgress = ProgressDialog.show(this, title, message);
			baseProgress.setCancelable(false);
		}
	}
	
	protected void showProgress(String title, int stringResId) {
		if(baseProgress == null || !baseProgress.isShowing()){
			baseProgress = ProgressDialog.show(this, title, getString(stringResId));
			baseProgress.setCancelable(false);
		}		
	}
	
	protected void showProgress(int titleResId, int stringResId) {
		if(baseProgress == null || !baseProgress.isShowing()){
			baseProgress = ProgressDialog.show(this, getString(titleResId),	getString(stringResId));
			baseProgress.setCancelable(false);
		}
	}
	
	protected void dismissProgress() {
		LogUtil.e("BaseActivity", "dismissProgress");
		if(baseProgress!=null&&baseProgress.isShowing())
			baseProgress.dismiss();
	}

	/**
	 * Needs a dialog created by one of the show methods first; until then baseProgress is null.
	 */
	protected void setMessage(String msg){
		baseProgress.setMessage(msg);
	}

	
	
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the dialog here keeps it from outliving the destroyed activity's window.
		if(baseProgress!=null&&baseProgress.isShowing())
		    baseProgress.dismiss();
	}
	
	

}
