/*
 * A started service that keeps an in-memory queue of sentence audio jobs, records each one through
 * PageInfoList, and converts them one at a time. A daemon Timer checks the queue every 800 ms.
 * When it has items and flag is Init or Finish, startconvert builds a Downloader for the head item
 * and runs it on a DownThread. The Downloader reports back through downListener. Its end callbacks
 * update PageInfoList, drop the item from the queue and set flag back to Init, so the next timer
 * tick starts the next item. The queue methods synchronize on the service. flag is volatile
 * because the timer thread, the download thread and the callbacks all share it.
 */
package com.talnerio.naturalreader.DataModule;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.talnerio.naturalreader.Bean.Global;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioConvertService extends Service {

	/**
	 * States held in flag. The timer starts work only in Init or Finish, startDownload skips while
	 * Down, and DownThread moves Init, Done or Finish to Down.
	 */
	static final int Flag_Init = 0;
	static final int Flag_Down = 1;
	static final int Flag_Pause = 2;
	static final int Flag_Done = 3;
	static final int Flag_Finish = 4;

	/**
	 * Last percentage computed in onProgress; onCancel resets it to 0.
	 */
	private int progress = 0;

	private String mcode;
	/**
	 * Written by listener callbacks and DownThread and read by the timer thread, so it must stay
	 * volatile.
	 */
	private volatile int flag;
	DownThread mThread;

	/**
	 * Pending jobs. The head (index 0) is the item being converted, and it stays queued until a
	 * callback removes it.
	 */
	private List<PageAudioInfo> maudioinfolist;

	String url;

	/**
	 * Set in onCreate, so getInstance returns null until the service has been created.
	 */
	private static AudioConvertService instance;

	/**
	 * Downloader for the current head item; startconvert replaces it and CancelAllPage cancels it.
	 */
	Downloader downloader;

	Timer timer;

	// 自定义接口对象
	private DownloadListener downListener = new DownloadListener() {
		// One Intent shared by every callback. Extras put by one callback, such as progress, stay
		// on later broadcasts until the same key is overwritten.
		Intent intent = new Intent();

		// Set by onStart and used as the divisor in onProgress.
		int fileSize; // file Total byte

		@Override
		public void onSuccess(PageAudioInfo pai, String mp3Path) {
			// 更新进度条
			if (Global.g_book._id.equals(Integer.valueOf(pai.BookId))
					&& Global.g_book.version == pai.version
					&& pai.Speed.equals(Global.g_book.speed)
					&& pai.speaker.equals(Global.convertIndexToSpeakerName(Global.resetOnlineVoiceIndex(Integer.valueOf(Global.g_book.speaker))))) {
				intent.setAction("my_download_success");
				intent.putExtra("progress", 100);
				intent.putExtra("PageAudioInfo", pai);

				PageInfoList.sharedInstance().updatesentence(pai);
				Log.e("Finish download", pai.sentxt);

				// 完成就删除
				try {
					Logmlist();
					removeQueueItem(pai);
					Log.e("Convert: ", "onSuccess: =>pai: "
							+ String.valueOf(pai.PageIndex) + "-"
							+ String.valueOf(pai.SentenceIndex));
				} catch (Exception ee) {
					// do nothing
				}

				// 发广播通知UI更新
				sendBroadcast(intent);
			} else {
				// 完成就删除
				try {
					Logmlist();
					removeQueueItem(pai);
					Log.e("Convert: ", "onSuccess: =>pai: "
							+ String.valueOf(pai.PageIndex) + "-"
							+ String.valueOf(pai.SentenceIndex));
				} catch (Exception ee) {
					// do nothing
				}
			}
			// Back to Init lets the next timer tick, at most about 800 ms later, start the new
			// queue head.
			flag = Flag_Init;
		}

		@Override
		public void onStart(int fileByteSize) {
			fileSize = fileByteSize;
			flag = Flag_Down;
		}

		@Override
		public void onResume(PageAudioInfo pai) {
			flag = Flag_Down;
		}

		@Override
		public void onProgress(int receivedBytes, PageAudioInfo pai) {
			// Progress is broadcast only while Down, so ticks that arrive after onPause are
			// dropped. Example: 512000 of 1024000 bytes gives (512000/1024000)*100 = 50.
			if (flag == Flag_Down) {
				// 下载中
				progress = (int) ((float) receivedBytes / fileSize * 100.00f);
				intent.setAction("my_download_progress");
				intent.putExtra("progress", progress);
				intent.putExtra("PageAudioInfo", pai);
				// 发广播通知UI更新
				sendBroadcast(intent);
			}
		}

		@Override
		public void onPause(PageAudioInfo pai) { // 暂停
			// While flag is Pause the timer starts nothing, until a callback or setflaginit sets
			// Init again.
			flag = Flag_Pause;
		}

		@Override
		public void onFail(PageAudioInfo pai) {
			// Same current-book check as onSuccess; a failed item is also removed from the queue
			// whether or not it matches.
			if (Global.g_book._id.equals(Integer.valueOf(pai.BookId))
					&& Global.g_book.version == pai.version
					&& pai.Speed.equals(Global.g_book.speed)
					&& pai.speaker.equals(Global.convertIndexToSpeakerName(Global.resetOnlineVoiceIndex(Integer.valueOf(Global.g_book.speaker))))) {
				intent.setAction("my_download_fail");
				intent.putExtra("PageAudioInfo", pai);
				PageInfoList.sharedInstance().updatesentence(pai);
				// 完成就删除
				try {
					Logmlist();
					removeQueueItem(pai);
					Log.e("Convert: ", "onFail: =>pai: "
							+ String.valueOf(pai.PageIndex) + "-"
							+ String.valueOf(pai.SentenceIndex));
				} catch (Exception ee) {
					// do nothing
				}
				// 发广播通知UI更新
				sendBroadcast(intent);
			} else {
				// 完成就删除
				try {
					Logmlist();
					removeQueueItem(pai);
					Log.e("Convert: ", "onFail: =>pai: "
							+ String.valueOf(pai.PageIndex) + "-"
							+ String.valueOf(pai.SentenceIndex));
				} catch (Exception ee) {
					// do nothing
				}
			}
			flag = Flag_Init;
		}

		@Override
		public void onCancel(PageAudioInfo pai) {
			progress = 0;
			intent.setAction("my_download_cancel");
			intent.putExtra("PageAudioInfo", pai);
			// 发广播通知UI更新
			sendBroadcast(intent);
			PageInfoList.sharedInstance().updatesentence(pai);
			flag = Flag_Init;
		}

		@Override
		public void onBusy(PageAudioInfo pai) {
			// Same pattern as onFail, but it broadcasts my_download_busy.
			if (Global.g_book._id.equals(Integer.valueOf(pai.BookId))
					&& Global.g_book.version == pai.version
					&& pai.Speed.equals(Global.g_book.speed)
					&& pai.speaker.equals(Global.convertIndexToSpeakerName(Global.resetOnlineVoiceIndex(Integer.valueOf(Global.g_book.speaker))))) {
				intent.setAction("my_download_busy");
				intent.putExtra("PageAudioInfo", pai);
				PageInfoList.sharedInstance().updatesentence(pai);
				// 完成就删除
				try {
					Logmlist();
					removeQueueItem(pai);
					Log.e("Convert: ", "onBusy: =>pai: "
							+ String.valueOf(pai.PageIndex) + "-"
							+ String.valueOf(pai.SentenceIndex));
				} catch (Exception ee) {
					// do nothing
				}
				// 发广播通知UI更新
				sendBroadcast(intent);
			} else {
				// 完成就删除
				try {
					Logmlist();
					removeQueueItem(pai);
					Log.e("Convert: ", "onBusy: =>pai: "
							+ String.valueOf(pai.PageIndex) + "-"
							+ String.valueOf(pai.SentenceIndex));
				} catch (Exception ee) {
					// do nothing
				}
			}
			flag = Flag_Init;
		}

		@Override
		public void onLimit(PageAudioInfo pai) {
			// On a limit it wipes every sentence row and the whole queue, not just this item.
			PageInfoList.sharedInstance().deleteAllSentence();

			intent.setAction("my_download_limit");
			intent.putExtra("PageAudioInfo", pai);
			try {
				// Locks the service itself; inside the anonymous listener a plain synchronized
				// block would use a different monitor from the synchronized queue methods.
				synchronized (AudioConvertService.this) {
					maudioinfolist.clear();
				}
			} catch (Exception ee) {
			}
			// 发广播通知UI更新
			sendBroadcast(intent);

			flag = Flag_Init;
		}
	};

	public int getProgress() {
		return progress;
	}

	public int getFlag() {
		return flag;
	}

	public static AudioConvertService getInstance() {
		return instance;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i("jlf", "service.........onCreate");
		instance = this;
		flag = Flag_Init;
		// The DB helper must exist before any queue method reaches PageInfoList.
		PageInfoList.sharedInstance().createDBHelper(this);

		maudioinfolist = new ArrayList<PageAudioInfo>();

		// A daemon timer thread, so it does not keep the process alive; first run after 500 ms,
		// then every 800 ms.
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			// 在指定时间过后，在每隔period时间后执行run中的程序；
			public void run() {
				// This single check drives the queue. With a job finishing at 1500 ms, the next
				// one starts on the 2100 ms tick.
				if (maudioinfolist.size() > 0
						&& (flag == Flag_Init || flag == Flag_Finish)) {
					startconvert();
				}
			}
		}, 500, 800);
		super.onCreate();
	}

	/**
	 * Logs the queue as "page-sentence | " pairs, for example "3-0 | 3-1 | ".
	 */
	private synchronized void Logmlist() {
		String _queue = "";
		for (int i = 0; i < maudioinfolist.size(); i++) {
			_queue += String.valueOf(maudioinfolist.get(i).PageIndex) + "-"
					+ String.valueOf(maudioinfolist.get(i).SentenceIndex)
					+ " | ";
		}
		Log.e("Convert: ", "QUEUE: " + _queue);
	}

	/**
	 * Queue identity is BookId, speaker, Speed, PageIndex and SentenceIndex (not _id or version);
	 * only the first match is removed.
	 */
	private synchronized void removeQueueItem(PageAudioInfo pai) {
		for (int i = 0; i < maudioinfolist.size(); i++) {
			PageAudioInfo tp = maudioinfolist.get(i);
			if (tp.BookId.equals(pai.BookId) && tp.speaker.equals(pai.speaker)
					&& tp.Speed.equals(pai.Speed)
					&& tp.PageIndex == pai.PageIndex
					&& tp.SentenceIndex == pai.SentenceIndex) {
				maudioinfolist.remove(i);
				break;
			}
		}
	}

	/**
	 * Reports whether an item with the same five-field key as pai is queued.
	 */
	private synchronized boolean checkaudiolist(PageAudioInfo pai) {
		boolean found = false;
		for (int i = 0; i < maudioinfolist.size(); i++) {
			PageAudioInfo tp = maudioinfolist.get(i);
			if (tp.BookId.equals(pai.BookId) && tp.speaker.equals(pai.speaker)
					&& tp.Speed.equals(pai.Speed)
					&& tp.PageIndex == pai.PageIndex
					&& tp.SentenceIndex == pai.SentenceIndex) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Queues a copy, so later changes to the caller's object don't affect the job.
	 * PageInfoList.addsentence returns the row id, which is written back into both objects and
	 * returned.
	 */
	public synchronized int addsentence(PageAudioInfo pai) {
		PageAudioInfo tpai = new PageAudioInfo();
		tpai.SentenceIndex = pai.SentenceIndex;
		tpai.PageIndex = pai.PageIndex;
		tpai.Speed = pai.Speed;
		tpai.speaker = pai.speaker;
		tpai.BookId = pai.BookId;
		tpai.convertstatus = pai.convertstatus;
		tpai.mp3address = pai.mp3address;
		tpai.sentxt = pai.sentxt;
		tpai.version = pai.version;
		int mid = PageInfoList.sharedInstance().addsentence(tpai);
		pai._id = mid;
		tpai._id = pai._id;
		// Skips enqueueing if an item with this row id is already queued, so adding the same
		// sentence twice does not create a duplicate job.
		if (!checksenByid(mid)) {
			maudioinfolist.add(tpai);
		}
		return pai._id;
	}

	public void setflaginit() {
		flag = Flag_Init;
	}

	private synchronized boolean checksenByid(int _id) {
		boolean f = false;
		for (int i = 0; i < maudioinfolist.size(); i++) {
			if (maudioinfolist.get(i)._id == _id) {
				f = true;
				break;
			}
		}
		return f;
	}

	/**
	 * Copies mp3address and convertstatus from the stored rows into the caller's list in place,
	 * matching by BookId, page and sentence. The first match wins, unmatched items keep their
	 * values, and the same list is returned.
	 */
	public List<PageAudioInfo> getAllPageInfoByBookID(String BookID,
			List<PageAudioInfo> glp) {
		List<PageAudioInfo> lpa = PageInfoList.sharedInstance().findBookAudio(
				BookID);
		for (int i = 0; i < glp.size(); i++) {
			for (int j = 0; j < lpa.size(); j++) {
				if (glp.get(i).BookId.equals(lpa.get(j).BookId) &&
						glp.get(i).PageIndex == lpa.get(j).PageIndex
						&& glp.get(i).SentenceIndex == lpa.get(j).SentenceIndex) {
					glp.get(i).mp3address = lpa.get(j).mp3address;
					glp.get(i).convertstatus = lpa.get(j).convertstatus;
					break;
				}
			}
		}
		return glp;
	}

	/**
	 * Resets matched items in the caller's list to an empty address and status -1; the stored rows
	 * are not changed.
	 */
	public List<PageAudioInfo> ClearAllPageInfoByBookID(String BookID,
			List<PageAudioInfo> glp) {
		List<PageAudioInfo> lpa = PageInfoList.sharedInstance().findBookAudio(
				BookID);
		for (int i = 0; i < glp.size(); i++) {
			for (int j = 0; j < lpa.size(); j++) {
				if (glp.get(i).BookId.equals(lpa.get(j).BookId)
						&&
						glp.get(i).PageIndex == lpa.get(j).PageIndex
						&& glp.get(i).SentenceIndex == lpa.get(j).SentenceIndex) {
					glp.get(i).mp3address = "";
					glp.get(i).convertstatus = -1;
					break;
				}
			}
		}
		return glp;
	}

	/**
	 * Drops queued items whose convertstatus is 0 or -1 and keeps the others, then calls
	 * PageInfoList.deleteSentence.
	 */
	public synchronized void removeAllPage() {
		Iterator<PageAudioInfo> it = maudioinfolist.iterator();
		while (it.hasNext()) {
			PageAudioInfo value = it.next();
			if (value.convertstatus == 0 || value.convertstatus == -1) {
				it.remove();
			}
		}
		PageInfoList.sharedInstance().deleteSentence();
	}

	/**
	 * The queue is cleared before cancelling, so after onCancel sets Init the timer finds nothing
	 * to start. flag is reset here only when a downloader exists.
	 */
	public synchronized void CancelAllPage() {
		maudioinfolist.clear();
		if (downloader != null) {
			downloader.cancel();
			flag = Flag_Init;
		}
		PageInfoList.sharedInstance().deleteSentence1();
	}

	/**
	 * Removes every queued item of the book, including a head that may be downloading; that
	 * download's later removeQueueItem then finds no match.
	 */
	public synchronized void removeAllPageByBookID(String BookID) {
		Iterator<PageAudioInfo> it = maudioinfolist.iterator();
		while (it.hasNext()) {
			PageAudioInfo value = it.next();
			if (value.BookId.equals(BookID)) {
				it.remove();
			}
		}
		PageInfoList.sharedInstance().deleteSentenceByBookid(BookID);
	}

	/**
	 * Always converts the queue head. Called from the timer thread.
	 */
	public synchronized void startconvert() {
		mThread = new DownThread();
		// execute next
		PageAudioInfo pai = null;
		try {
			// On an empty queue this throws before pai is set, and the catch then only sets Init,
			// because the size check stops the match test and pai is null.
			pai = maudioinfolist.get(0);
			downloader = new Downloader(this, maudioinfolist.get(0));
			// The listener is attached before the thread starts, so no early callback is missed.
			downloader.setDownloadListener(downListener);
			startDownload();
			Logmlist();

			Log.e("Convert: ", "Start: " + String.valueOf(pai.PageIndex) + "-"
					+ String.valueOf(pai.SentenceIndex));
		} catch (Exception e) {
			Intent intent = new Intent();
			if (maudioinfolist.size() > 0
					&& Global.g_book._id.equals(Integer.valueOf(pai.BookId))
					&& Global.g_book.version == pai.version
					&& pai.Speed.equals(Global.g_book.speed)
					&& pai.speaker.equals(Global.convertIndexToSpeakerName(Global.resetOnlineVoiceIndex(Integer.valueOf(Global.g_book.speaker))))) {
				intent.setAction("my_download_fail");
				intent.putExtra("PageAudioInfo", pai);
				PageInfoList.sharedInstance().updatesentence(pai);
				// 完成就删除
				try {
					Logmlist();
					removeQueueItem(pai);
					Log.e("Convert: ", "Exception: =>pai: "
							+ String.valueOf(pai.PageIndex) + "-"
							+ String.valueOf(pai.SentenceIndex));
				} catch (Exception ee) {
					// do nothing
				}
				// 发广播通知UI更新
				sendBroadcast(intent);
			} else if (pai != null) {
				// An item of another book or voice leaves the queue without a broadcast.
				removeQueueItem(pai);
			}
			flag = Flag_Init;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Keeps the platform's default start result.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Does nothing while Down. Errors while starting the thread are logged, not rethrown.
	 */
	private void startDownload() {
		try {
			Log.e("flag", String.valueOf(flag));
			if (flag == Flag_Down) {
				// ignore
			} else {
				// A Thread can be started only once, so a thread that is not alive is replaced
				// with a new instance before start.
				if (mThread != null && !mThread.isAlive()) {
					mThread = new DownThread();
				}
				mThread.start();
			}
		} catch (Exception e) {
			Log.e("err", e.getMessage());
		}

	}

	@Override
	public void onDestroy() {
		Log.e("jlf", "service...........onDestroy");

		// The timer is cancelled first so no new job starts. join then waits for the current
		// DownThread to return, and if no thread exists the resulting exception is swallowed.
		timer.cancel();
		try {
			flag = Flag_Init;
			mThread.join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
		}
		mThread = null;
		super.onDestroy();

	}

	// 使用独立的线程执行下载
	class DownThread extends Thread {
		@Override
		public void run() {
			if (flag == Flag_Init || flag == Flag_Done || flag == Flag_Finish) {
				flag = Flag_Down;
			}
			downloader.start();
		}
	}
}
