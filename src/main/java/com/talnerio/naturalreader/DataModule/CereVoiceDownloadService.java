/*
 * Service that downloads a voice file and reports progress and outcome only through broadcast
 * intents: voice_download_progress, _success, _fail, _cancel and _busy. DownloadVoice goes through
 * the expansion downloader library with XAPKDownloaderService and receives state and progress as
 * an IDownloaderClient. startconvert instead runs a FileDownloader on a DownThread, and its
 * listener keeps an integer state flag. onCreate stores the instance in a static field so other
 * components reach these methods through getInstance. The flag moves from Init to Down, then to
 * Done at 100 percent and Finish on success, or to Pause while paused and back to Init on failure,
 * cancel or busy.
 */
package com.talnerio.naturalreader.DataModule;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;

import java.util.Timer;

public class CereVoiceDownloadService extends Service implements
		IDownloaderClient {
	/**
	 * Set in onCreate; getInstance returns null until the service has been created.
	 */
	private static CereVoiceDownloadService instance;

	private IStub mDownloaderClientStub;
	private IDownloaderService mRemoteService;
	DownThread mThread;
	Timer timer;
	/**
	 * Percent from 0 to 100, updated only by the FileDownloader listener and reset to 0 on cancel.
	 */
	private int progress=0;
	

	public int getProgress() {
		return progress;
	}

	public int getFlag() {
		return flag;
	}

	private int flag=Flag_Init;
	    final static int Flag_Init = 0;
	    final static int Flag_Down = 1;
	    final static int Flag_Pause = 2;
	    final static int Flag_Done = 3;
	    final static int Flag_Finish = 4;
	    
	
	public static CereVoiceDownloadService getInstance(){
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("CereVoiceDownload", "service.........onCreate");
		
		CereVoiceDownloadService.instance=this;
		flag=Flag_Init;

		super.onCreate();
	}
	
	/**
	 * Asks the library to start its download service if needed; only when a download is required
	 * does it create the client stub and connect it, and that connection leads to
	 * onServiceConnected.
	 */
	public void DownloadVoice(){
		Intent notifierIntent = new Intent(this,
				CereVoiceDownloadService.class);
		notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(
				CereVoiceDownloadService.this, 0, notifierIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		int startResult = 0;
		try {
			startResult = DownloaderClientMarshaller
					.startDownloadServiceIfRequired(
							CereVoiceDownloadService.this, pendingIntent,
							XAPKDownloaderService.class);
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
			mDownloaderClientStub = DownloaderClientMarshaller
					.CreateStub(this, XAPKDownloaderService.class);
			if (mDownloaderClientStub != null) {
				mDownloaderClientStub.connect(this);
			}

		}
				
	}
	public int getDownloadFlag() {
		return flag;
	}

	public void setflaginit() {
		flag=Flag_Init;
	}
	
	/**
	 * Builds a new thread and downloader bound to the shared listener each time; any exception
	 * during setup broadcasts voice_download_fail and returns the flag to Init.
	 */
	public void startconvert() {

		mThread = new DownThread();
		try {
			downloader = new FileDownloader(CereVoiceDownloadService.this);
			downloader.setDownloadListener(downListener);

			startDownload();

		} catch (Exception e) {

			// 初始化失败
			Intent intent = new Intent();
			intent.setAction("voice_download_fail");
			sendBroadcast(intent);
			flag=Flag_Init;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {

		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.connect(this);
		}
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Does nothing while the flag is Down. A finished thread is replaced because a Thread can be
	 * started only once; any exception, such as starting a running thread, is only logged.
	 */
	private void startDownload() {

		
		try {
			Log.e("flag", String.valueOf(this.flag));
			if (flag != Flag_Down) {
				if (mThread != null && !mThread.isAlive()) {
					mThread = new DownThread();
				}
				mThread.start();
			}

		} catch (Exception e) {
			Log.e("err", e.getMessage());

		}

	}

	/**
	 * Moves the flag to Down from Init, Done or Finish but leaves Pause as is, then runs the whole
	 * download on this thread.
	 */
	class DownThread extends Thread {
		@Override
		public void run() {
			if(flag==Flag_Init||flag==Flag_Done||flag==Flag_Finish){
			flag = Flag_Down;
			}
			downloader.start();

		}
	}

	FileDownloader downloader;
	String url;
	/**
	 * Keeps everything from the last '/' on, slash included: "a/b/voice.bin" gives "/voice.bin".
	 */
	private String getdownloadFileName(String urlstr) {
		return urlstr.substring(urlstr.lastIndexOf("/"), urlstr.length());
	}
	
	private FileDownloader.FileDownloadListener downListener = new FileDownloader.FileDownloadListener() {

		private int fileSize;

		

		// One Intent is reused for every broadcast, so extras set earlier, such as progress or
		// filename, stay on later broadcasts.
		Intent intent = new Intent();

		@Override
		public void onStart(int fileByteSize) {
			this.fileSize = fileByteSize;
			flag = Flag_Down;
		}

		@Override
		public void onResume() {
			flag = Flag_Down;
		}

		@Override
		public void onProgress(int receivedSize) {
			if(flag==Flag_Down){
			// Receiving 512 of 2048 bytes gives 0.25 × 100 = 25. Updates are dropped unless the
			// flag is Down, so none are sent while paused.
			progress = (int) (((float) receivedSize / this.fileSize) * 100);
			intent.setAction("voice_download_progress");
			intent.putExtra("progress", progress);
			sendBroadcast(intent);
			// Reaching 100 marks Done; onSuccess later moves the flag to Finish.
			if (progress == 100) {
				flag = Flag_Done;
			}
			}

		}

		@Override
		public void onPause() {
			flag = Flag_Pause;
		}

		@Override
		public void onSuccess(String filepath) {
			String folderPath = NaturalReaderUtil.getExternalStorageDirectory()+ "/naturalreader/voice/";
			try {
				intent.setAction("voice_download_success");
				intent.putExtra("progress", 100);
				intent.putExtra("filename",  filepath);
				sendBroadcast(intent);

			} catch (Exception e) {
				e.printStackTrace();
				
				intent.setAction("voice_download_fail");
				sendBroadcast(intent);
			}
			flag=Flag_Finish;
		}

		@Override
		public void onFail() {
			intent.setAction("voice_download_fail");
			sendBroadcast(intent);
			
			flag = Flag_Init;
		}

		@Override
		public void onCancel() {
			progress=0;

			intent.setAction("voice_download_cancel");
			sendBroadcast(intent);
			
			flag = Flag_Init;
		}

		@Override
		public void onBusy() {

			intent.setAction("voice_download_busy");
			sendBroadcast(intent);
			
			flag = Flag_Init;
		}
	};


	@Override
	public void onDestroy() {
		Log.e("downloadvoice", "service...........onDestroy");
		if (mDownloaderClientStub != null) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(Messenger m) {
		// Hands the remote downloader this client's messenger so its state and progress calls
		// reach onDownloadStateChanged and onDownloadProgress.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {

		Intent intent = new Intent();

		// Library state codes map to broadcasts: 5 to success, 18 to cancel, and 15, 16, 17 and 19
		// to fail; any other state sends nothing.
		switch (newState) {
		case 5:

			// Replaces the stored name with the file name the library generates for it, which is
			// broadcast as filename and kept in Global.
			Global.g_obbfilename = Helpers.generateSaveFileName(this,
					Global.g_obbfilename);

			intent.setAction("voice_download_success");
			intent.putExtra("progress", 100);
			intent.putExtra("filename", Global.g_obbfilename);
			sendBroadcast(intent);

			break;
		case 15:

			intent.setAction("voice_download_fail");
			sendBroadcast(intent);
			break;
		case 16:
		case 17:
			intent.setAction("voice_download_fail");
			sendBroadcast(intent);

			break;
		case 18:
			intent.setAction("voice_download_cancel");
			sendBroadcast(intent);

			break;
		case 19:

			intent.setAction("voice_download_fail");
			sendBroadcast(intent);
			break;
		default:
			break;
		}

	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		Intent intent = new Intent();

		// Multiplying before dividing keeps integer precision: 300 of 1200 gives 30000 / 1200 =
		// 25.
		long per = (progress.mOverallProgress * 100) / progress.mOverallTotal;
		intent.setAction("voice_download_progress");
		intent.putExtra("progress", Integer.parseInt(String.valueOf(per)));
		sendBroadcast(intent);

	}

}
