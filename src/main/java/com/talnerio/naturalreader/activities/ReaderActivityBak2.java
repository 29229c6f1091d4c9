/*
 * Shows a document as a scrollable web page and reads it aloud sentence by sentence, either with
 * the local text-to-speech engine or by playing per-sentence audio files that a background service
 * downloads. Loading runs from onCreate through a handler message to FileContentFetch. One of
 * three AsyncTasks then splits the content into Page objects in _mBookPages, and WebReaderManage
 * displays them. Positions are kept both as page plus sentence-in-page and as one flat sentence
 * index across the book, and most navigation converts between the two. Shared state lives in
 * Global, NrSettings and several singletons, and the read position is written back to the book on
 * destroy.
 */
package com.talnerio.naturalreader.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talnerio.naturalreader.Bean.Article;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.Page;
import com.talnerio.naturalreader.DataModule.Audio;
import com.talnerio.naturalreader.DataModule.AudioConvertService;
import com.talnerio.naturalreader.DataModule.AudioPlayManage;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.Bookmark;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.DataModule.FileContentFetch;
import com.talnerio.naturalreader.DataModule.NrSettings;
import com.talnerio.naturalreader.DataModule.ObservableWebView;
import com.talnerio.naturalreader.DataModule.OnlineTTSManage;
import com.talnerio.naturalreader.DataModule.PageAudioInfo;
import com.talnerio.naturalreader.DataModule.PageInfoList;
import com.talnerio.naturalreader.DataModule.RtfConvert;
import com.talnerio.naturalreader.DataModule.TTSLocalManage;
import com.talnerio.naturalreader.DataModule.UploadtoAWS;
import com.talnerio.naturalreader.DataModule.WebReaderManage;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.VerticalSeekBar;
import com.talnerio.naturalreader.sentence.SentenceHelper;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every toolbar area registered in initUI routes to onClick, which tells them apart by view id.
 */
public class ReaderActivityBak2 extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, View.OnClickListener {

	private ConfigManager config;


	/**
	 * Path of the file to open, copied from Global.g_book.localPath in loadData and passed to
	 * asyncFetchContentByPath when message 4 arrives.
	 */
	private String _mDocumentPath;

	private Article _mArticleObj;
	/**
	 * Pages built by one of the loader tasks. Every whole-book sentence index in this class is
	 * found by summing getmSentences().size() over these pages in order, so the list order defines
	 * that numbering.
	 */
	private List<Page> _mBookPages;
	/**
	 * Page total, set by the loader tasks and again by calpageandsen; InitOnlineAudioTable builds
	 * records for exactly this many pages.
	 */
	public int _mAllPageCount;
	/**
	 * Sentence count of the page at _mCurPageIndex_Read. readNextByTTS compares the current
	 * sentence against it to decide when to cross to the next page, so it is refreshed whenever
	 * the read page changes.
	 */
	private int _mAllSentenceCountInCurPage;

	private String _mCurPageText;
	private String _mContentAllText;

	/**
	 * First page of the chapter chosen on the marker screen, computed by getepubscolledpage as the
	 * sum of the page counts of earlier chapters.
	 */
	private int scolledPage = 0;
	private int filetype = 0;
	private int _mDisplayContentMode = 0;		//0: Text Mode 1: Image Mode

	private Boolean _mContentIsImage = false;

	/**
	 * With _mCurSentenceIndex_Read this forms the reading position as a page plus a sentence
	 * within that page. Both are restored from Global.g_book in loadData and written back in
	 * onDestroy.
	 */
	public int _mCurPageIndex_Read = 0;
	private int _mCurSentenceIndex_Read = 0;
	/**
	 * Page the web view is asked to show. Navigation that crosses a page sets it together with the
	 * read page, while a chapter chosen on the marker screen sets it alone.
	 */
	private int _mCurPageIndex_Display;



	private TextView tvCurPageIndex;
	private TextView tvCurSentenceIndex;
	private TextView tvCurReadingText;

	/**
	 * 0 while stopped and 1 while reading. The play button toggles on this value, and prev or next
	 * do nothing unless it is 1.
	 */
	private int _mReadstate = 0;


	private ImageView ivRefresh;
	private ImageView ivPreview;
	private ImageView ivPlay;
	private ImageView ivNext;
	private ImageView ivRead;

	private ImageView ivBack;
	private ImageView ivMarker;
	private ImageView ivSpeed;
	private ImageView ivVoice;
	private ImageView ivBookmark;

	private ImageView lineSplit;
	private ImageView lineSplitBottom;

	private RelativeLayout layoutBack;
	private RelativeLayout layoutChapter;
	private RelativeLayout layoutSpeed;
	private RelativeLayout layoutVoice;
	private RelativeLayout layoutBookmark;
	private RelativeLayout layoutPrev;
	private RelativeLayout layoutPlay;
	private RelativeLayout layoutNext;
	private RelativeLayout layoutMore;
	private RelativeLayout layoutTop;

	private LinearLayout layoutToolbar;
	private RelativeLayout layoutContent;
	private RelativeLayout layoutAction;


	private ProgressDialog progressDialog;
	private ProgressDialog refreshDialog;

	private RelativeLayout layoutSpeedDown;
	private RelativeLayout layoutSpeedUp;

	/**
	 * True for 500 ms after a prev or next tap; autoLockOpButton uses it so a tap during the lock
	 * does not start a second timer.
	 */
	private boolean isForbiddenPress = false;

	/**
	 * These two flags stop the first-use hint and the voice settings dialog from opening twice at
	 * once; each is cleared by the buttons that close its dialog.
	 */
	private boolean isHintDialogOpened = false;
	private boolean isHintVoiceOpened = false;
	/**
	 * Two overlapping areas: layoutRequest shows the download text and layoutRead the reading
	 * controls. Handler messages 1, 2 and 3 always show one and hide the other.
	 */
	private LinearLayout layoutRequest;
	private LinearLayout layoutRead;

	private TextView tvRequest;
	/**
	 * Webview
	 */
	private ObservableWebView webView;

	/**
	 * Registered in initOnlineAudioData once content has loaded, and unregistered in onDestroy on
	 * both engine branches.
	 */
	private DownloadReceiver _downloadReceiver;
	/**
	 * Set at the start of onDestroy for online audio, so a sentence click that arrives while the
	 * screen closes returns before touching the player.
	 */
	private boolean isDestoring=false;
	/**
	 * Runs on the main thread and maps message codes to UI work. 0 refreshes the page, sentence
	 * and text labels; 1 and 2 show the reading area with a pause or play icon; 3 shows the
	 * downloading text; 4 starts loading the document and reloads settings; 6 and 99 report
	 * failures, and 99 also closes the screen. Other code posts these codes instead of changing
	 * the views directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					tvCurPageIndex.setText(String.valueOf(_mCurPageIndex_Read + 1) + " / " + String.valueOf(_mAllPageCount));
					tvCurSentenceIndex.setText(String.valueOf(_mCurSentenceIndex_Read + 1) + " / " + String.valueOf(_mAllSentenceCountInCurPage));
					tvCurReadingText.setText(_mCurPageText);
					break;
				case 1:
					layoutRequest.setVisibility(View.INVISIBLE);
					layoutRead.setVisibility(View.VISIBLE);
					ivPlay.setImageDrawable(getResources().getDrawable(R.mipmap.pause));
					break;
				case 2:
					layoutRequest.setVisibility(View.INVISIBLE);
					layoutRead.setVisibility(View.VISIBLE);
					ivPlay.setImageDrawable(getResources().getDrawable(R.mipmap.play));
					break;
				case 3:
					layoutRequest.setVisibility(View.VISIBLE);
					layoutRead.setVisibility(View.INVISIBLE);
					tvRequest.setText("Downloading");
					break;
				case 4:
					asyncFetchContentByPath(_mDocumentPath);
					NrSettings.sharedInstance().loadSettings();
					break;

				case 6:
					Toast.makeText(ReaderActivityBak2.this, "Upload failed, please try again later.", Toast.LENGTH_SHORT).show();
					break;
				case 99:
					Toast.makeText(ReaderActivityBak2.this, "Open file failed.", Toast.LENGTH_SHORT).show();
					finish();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}

	};

	private int _mLoadedPageIndex_Start;
	private int _mLoadedPageIndex_End;

	/**
	 * Drives continuous online playback. Each finished clip moves the whole-book index forward by
	 * one and replays through clickSentenceIndex, which plays the next clip if it is downloaded or
	 * waits for it otherwise.
	 */
	AudioPlayManage.audioplayListener audioPlayCB = new AudioPlayManage.audioplayListener() {

		@Override
		public void onError(String errorMsg) {
		}

		@Override
		public void onComplete() {
			// Example: with pages of 3 and 4 sentences, page 1 sentence 1 is whole index 4. If
			// that is not the last record, index 5 maps back through its record's PageIndex and
			// SentenceIndex to page 1 sentence 2.
			int _startSenIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
			if (_startSenIndex < Global.g_DBPageInfo.size() - 1) {
				_startSenIndex++;
				_mCurPageIndex_Read = Global.g_DBPageInfo.get(_startSenIndex).PageIndex;
				_mCurSentenceIndex_Read = Global.g_DBPageInfo.get(_startSenIndex).SentenceIndex;
				clickSentenceIndex(_startSenIndex);
			} else {
				// After the last sentence of the book, playback stops and message 2 restores the
				// play icon.
				_mReadstate = 0;
				handler.sendEmptyMessage(2);
			}
		}

		@Override
		public void onStartPlay() {
		}
	};


	/**
	 * Receives what FileContentFetch produced, in one of three shapes, and starts the matching
	 * loader. A single string goes to DataLoad, a list of page strings to DataLoadforPDFEPUB, and
	 * chapters with titles to DataLoadforEPUB. The first two clear the chapter globals, while the
	 * chapter variant records one entry per chapter. If starting that task throws, the globals are
	 * cleared and the loading dialog is closed.
	 */
	private FileContentFetch.ContentFetchCallback fileContentFetchCB = new FileContentFetch.ContentFetchCallback() {
		@Override
		public void fetchFinish(String content) {
			_mContentAllText = content;
			Global.g_chaptertitles = new ArrayList<String>();
			Global.g_chaptercount = 0;
			new DataLoad().execute(content);
		}

		@Override
		public void fetchFinish(List<String> content) {
			Global.g_chaptertitles = new ArrayList<String>();
			Global.g_chaptercount = 0;
			new DataLoadforPDFEPUB(content).execute();

		}

		@Override
		public void fetchFinish(List<String> content, List<String> g_chaptertitles) {
			try {
				Global.g_chaptercount = content.size();
				Global.g_chaptertitles = g_chaptertitles;
				new DataLoadforEPUB(content).execute();
			} catch (Exception e) {
				Global.g_chaptercount = 0;
				Global.g_chaptertitles = null;
				progressDialog.dismiss();
			}

		}

		// Routed through message 99, which shows a toast and closes the screen.
		@Override
		public void fetchError() {
			handler.sendEmptyMessage(99);
		}
	};

	public String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);   //判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();//获取根目录
		}
		return sdDir.toString();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Order matters here. The audio service starts first. initUI binds the views before initCB and
	 * loadData use them. loadData ends by posting message 4, so document loading starts on the
	 * main loop after onCreate has returned.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = new Intent(this, AudioConvertService.class);
		startService(it);
		setContentView(R.layout.activity_detail);

		/**
		 * init storage folder for download mp3 file.
		 */
		checkdir();


		config = ConfigManager.getConfigManager(this);
		initUI();
		initCB();
		loadData();
		Global.g_refresh = true;

	}

	/**
	 * Creates the app folder, then its mp3 and document subfolders, under external storage.
	 * File.mkdir makes only one level, so the parent is created before the children.
	 */
	private void checkdir() {
		File dirFirstFile = new File(Fileutils.getSDPath(), "naturalreader");//新建一个File，传入文件夹目录
		//判断文件夹是否存在，如果不存在就创建，否则不创建
		if (!dirFirstFile.exists()) {
			dirFirstFile.mkdir();
		}

		File dirSecondFile = new File(Fileutils.getSDPath(), "naturalreader/mp3");//新建一个File，传入文件夹目录
		//判断文件夹是否存在，如果不存在就创建，否则不创建
		if (!dirSecondFile.exists()) {
			dirSecondFile.mkdir();

		}

		File dirthirdFile = new File(Fileutils.getSDPath(), "naturalreader/document");//新建一个File，传入文件夹目录
		//判断文件夹是否存在，如果不存在就创建，否则不创建
		if (!dirthirdFile.exists()) {
			dirthirdFile.mkdir();

		}
	}

	/**
	 * Builds a fresh per-sentence table, passes it to AudioConvertService.getAllPageInfoByBookID
	 * and keeps the result in g_DBPageInfo, which the rest of the class reads by whole-book
	 * sentence index. This needs _mBookPages and _mAllPageCount to be set already, which is why
	 * each loader task calls it last. The receiver then listens for the service's five download
	 * actions.
	 */
	private void initOnlineAudioData() {

		Global.g_DBPageInfo = AudioConvertService.getInstance().getAllPageInfoByBookID(Global.g_book._id.toString(), InitOnlineAudioTable());

		/*
		Download receiver
		 */
		_downloadReceiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("my_download_progress");
		filter.addAction("my_download_success");
		filter.addAction("my_download_fail");
		filter.addAction("my_download_cancel");
		filter.addAction("my_download_busy");
		registerReceiver(_downloadReceiver, filter);


	}

	/*
* 临时变量，音频属性设置暂存，方便用户在未保存前取消。
 */
	private boolean _vset_isOnlineAudio;
	private String _vset_onlineSpeakerIndex;
	private String _vset_onlineSpeed;

	/**
	 * Snapshots the engine, book speaker and book speed so the voice dialog's Cancel can restore
	 * them, then loads the current indices. A book speaker of "-1" means the book has no voice of
	 * its own, so the online voice and the speed come from NrSettings; otherwise both are parsed
	 * from the book's strings.
	 */
	private void setCurVoiceSettingsParma() {
		_vset_isOnlineAudio = Global.g_isOnlineAudio;
		_vset_onlineSpeakerIndex = Global.g_book.speaker;
		_vset_onlineSpeed = Global.g_book.speed;

		Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
		Global.g_curOnlineVoiceIndex = Global.g_book.speaker.equals("-1") ? Integer.valueOf(NrSettings.sharedInstance().Onlinespeaker) : Integer.valueOf(Global.g_book.speaker);
		Global.g_speed = Global.g_book.speaker.equals("-1") ? NrSettings.sharedInstance().speed : Integer.valueOf(Global.g_book.speed);
	}

	private void alertInstallEyesFreeTTSData() {
		AlertDialog.Builder alertInstall = new AlertDialog.Builder(this)
				.setTitle("Recommended TTS engine")
				.setMessage("Download Google TTS Engine")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")), 500);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Global.g_isGoogleEngineInstall = true;
					}
				});
		alertInstall.create().show();
	}

	/**
	 * Stops whichever engine is active, unregisters the download receiver, then stores the page
	 * and sentence on the book and saves it through BookList. Exceptions are swallowed so
	 * super.onDestroy still runs.
	 */
	@Override
	protected void onDestroy() {
		try {
			if (Global.g_isOnlineAudio) {
				isDestoring=true;
				unregisterReceiver(_downloadReceiver);

				AudioConvertService.getInstance().removeAllPage();
				Log.e("ms","Destory");
				AudioPlayManage.getInstance(getBaseContext()).StopAudio();
				Log.e("ms","StopAudio");
			} else {
				stopLocalTTS();
				TTSLocalManage.sharedInstance().sentences = new ArrayList<>();
				unregisterReceiver(_downloadReceiver);
			}

			Global.g_book.currentSentence = _mCurSentenceIndex_Read;
			Global.g_book.currentSpine = _mCurPageIndex_Read;
			BookList.sharedInstance().updateABook(Global.g_book);
		} catch (Exception e) {
		}

		super.onDestroy();
	}


	private void initWindow() {

		// The translucent status bar flag exists from KitKat on. initTheme tints the area behind
		// it with SystemBarTintManager under the same version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * 初始化布局UI
	 */
	private void initUI() {

		initWindow();

		ivRefresh = (ImageView) findViewById(R.id.refresh_imageView);
		ivPreview = (ImageView) findViewById(R.id.preview_imageView);
		ivPlay = (ImageView) findViewById(R.id.play_imageView);
		ivNext = (ImageView) findViewById(R.id.next_imageView);
		ivRead = (ImageView) findViewById(R.id.read_imageView);

		ivBack = (ImageView) findViewById(R.id.back_imageView);
		ivMarker = (ImageView) findViewById(R.id.marker_imageView);
		ivSpeed = (ImageView) findViewById(R.id.speed_imageView);
		ivVoice = (ImageView) findViewById(R.id.voice_imageView);
		ivBookmark = (ImageView) findViewById(R.id.bookmark_imageView);

		layoutBack = (RelativeLayout) findViewById(R.id.back_reader_area);
		layoutChapter = (RelativeLayout) findViewById(R.id.marker_reader_area);
		layoutSpeed = (RelativeLayout) findViewById(R.id.speed_reader_area);
		layoutVoice = (RelativeLayout) findViewById(R.id.voice_reader_area);
		layoutBookmark = (RelativeLayout) findViewById(R.id.bookmark_reader_area);

		layoutPrev = (RelativeLayout) findViewById(R.id.prev_reader_area);
		layoutPlay = (RelativeLayout) findViewById(R.id.play_reader_area);
		layoutNext = (RelativeLayout) findViewById(R.id.next_reader_area);
		layoutMore = (RelativeLayout) findViewById(R.id.more_reader_area);
		layoutTop = (RelativeLayout) findViewById(R.id.top_reader_area);

		layoutToolbar = (LinearLayout) findViewById(R.id.reader_toolbar);
		lineSplit = (ImageView) findViewById(R.id.line_split_reader);
		lineSplitBottom = (ImageView) findViewById(R.id.line_bottom_reader);
		layoutContent = (RelativeLayout) findViewById(R.id.content_reader_layout);
		layoutAction = (RelativeLayout) findViewById(R.id.action_reader_layout);

		layoutRead = (LinearLayout) findViewById(R.id.layout_reader_read);
		layoutRequest = (LinearLayout) findViewById(R.id.layout_reader_request);
		tvRequest = (TextView) findViewById(R.id.tv_reader_request);

		layoutBack.setOnClickListener(this);
		layoutChapter.setOnClickListener(this);
		layoutSpeed.setOnClickListener(this);
		layoutVoice.setOnClickListener(this);
		layoutBookmark.setOnClickListener(this);

		layoutPrev.setOnClickListener(this);
		layoutPlay.setOnClickListener(this);
		layoutNext.setOnClickListener(this);
		layoutMore.setOnClickListener(this);
		layoutTop.setOnClickListener(this);


		tvCurPageIndex = (TextView) findViewById(R.id.curpageidtv);
		tvCurSentenceIndex = (TextView) findViewById(R.id.cursenidtv);
		tvCurReadingText = (TextView) findViewById(R.id.cursentexttv);
		tvCurReadingText.setMovementMethod(ScrollingMovementMethod.getInstance());

		webView = (ObservableWebView) findViewById(R.id.webView);
		seekBar = (VerticalSeekBar) findViewById(R.id.seekBar3);

		refreshDialog = new ProgressDialog(this);
		refreshDialog.setCanceledOnTouchOutside(false);
		refreshDialog.setMessage("Loading\ufffd\ufffd");

		initTheme();

	}

	/**
	 * Drops the alpha byte and formats the rest as six upper-case hex digits for HTML, so a
	 * resource color 0xFF336699 becomes "#336699".
	 */
	private String swithColorIDToHtmlString(int colorid) {
		return String.format("#%06X", (0xFFFFFF & getResources().getColor(colorid)));
	}

	/**
	 * Applies Global.g_theme to the toolbar, content and action backgrounds. Values 1 to 4 pick
	 * the white, yellow, gray and black resources, and any other value uses the white set. It
	 * tints the five toolbar icons and stores highlight, text and background colors in Global for
	 * the web reader. Icons are wrapped with DrawableCompat so tint lists apply on older APIs.
	 * Every branch assigns tintColorID, which then colors the status bar.
	 */
	private void initTheme() {


		Drawable iconBack = getResources().getDrawable(R.mipmap.back_2);
		Drawable iconChapter = getResources().getDrawable(R.mipmap.marker);
		Drawable iconSpeed = getResources().getDrawable(R.mipmap.speed);
		Drawable iconVoice = getResources().getDrawable(R.mipmap.voice);
		Drawable iconBookmark = getResources().getDrawable(R.mipmap.bookmark1);

		Drawable tintIconBack = DrawableCompat.wrap(iconBack);
		Drawable tintIconChapter = DrawableCompat.wrap(iconChapter);
		Drawable tintIconSpeed = DrawableCompat.wrap(iconSpeed);
		Drawable tintIconVoice = DrawableCompat.wrap(iconVoice);
		Drawable tintIconBookmark = DrawableCompat.wrap(iconBookmark);

		int tintColorID;


		switch (Global.g_theme) {
			case 1:
				layoutToolbar.setBackgroundResource(R.color.bg_white);
				lineSplit.setBackgroundResource(R.color.split_white);
				lineSplitBottom.setBackgroundResource(R.color.split_white);
				layoutContent.setBackgroundResource(R.color.bg_white);
				layoutAction.setBackgroundResource(R.color.navigation_white);

				Global.g_curHilightColor = swithColorIDToHtmlString(R.color.highlight_light);
				Global.g_curReaderTextColor = swithColorIDToHtmlString(R.color.readertext_light);
				Global.g_curReaderBackgroundColor = swithColorIDToHtmlString(R.color.bg_white);

				DrawableCompat.setTintList(tintIconBack, getResources().getColorStateList(R.color.bg_black));
				DrawableCompat.setTintList(tintIconChapter, getResources().getColorStateList(R.color.bg_white));
				DrawableCompat.setTintList(tintIconSpeed, getResources().getColorStateList(R.color.bg_black));
				DrawableCompat.setTintList(tintIconVoice, getResources().getColorStateList(R.color.bg_black));
				DrawableCompat.setTintList(tintIconBookmark, getResources().getColorStateList(R.color.bg_black));

				ivBack.setImageDrawable(tintIconBack);
				ivMarker.setImageDrawable(tintIconChapter);
				ivSpeed.setImageDrawable(tintIconSpeed);
				ivVoice.setImageDrawable(tintIconVoice);
				ivBookmark.setImageDrawable(tintIconBookmark);

				tintColorID = R.color.navigation_white;
				break;
			case 2:
				layoutToolbar.setBackgroundResource(R.color.bg_yellow);
				lineSplit.setBackgroundResource(R.color.split_yellow);
				lineSplitBottom.setBackgroundResource(R.color.split_yellow);
				layoutContent.setBackgroundResource(R.color.bg_yellow);
				layoutAction.setBackgroundResource(R.color.navigation_yellow);

				Global.g_curHilightColor = swithColorIDToHtmlString(R.color.highlight_light);
				Global.g_curReaderTextColor = swithColorIDToHtmlString(R.color.readertext_light);
				Global.g_curReaderBackgroundColor = swithColorIDToHtmlString(R.color.bg_yellow);

				DrawableCompat.setTintList(tintIconBack, getResources().getColorStateList(R.color.bg_black));
				DrawableCompat.setTintList(tintIconChapter, getResources().getColorStateList(R.color.bg_white));
				DrawableCompat.setTintList(tintIconSpeed, getResources().getColorStateList(R.color.bg_black));
				DrawableCompat.setTintList(tintIconVoice, getResources().getColorStateList(R.color.bg_black));
				DrawableCompat.setTintList(tintIconBookmark, getResources().getColorStateList(R.color.bg_black));

				ivBack.setImageDrawable(tintIconBack);
				ivMarker.setImageDrawable(tintIconChapter);
				ivSpeed.setImageDrawable(tintIconSpeed);
				ivVoice.setImageDrawable(tintIconVoice);
				ivBookmark.setImageDrawable(tintIconBookmark);

				tintColorID = R.color.navigation_yellow;
				break;
			case 3:
				layoutToolbar.setBackgroundResource(R.color.bg_gray);
				lineSplit.setBackgroundResource(R.color.split_gray);
				lineSplitBottom.setBackgroundResource(R.color.split_gray);
				layoutContent.setBackgroundResource(R.color.bg_gray);
				layoutAction.setBackgroundResource(R.color.navigation_gray);

				Global.g_curHilightColor = swithColorIDToHtmlString(R.color.highlight_dark);
				Global.g_curReaderTextColor = swithColorIDToHtmlString(R.color.readertext_dark);
				Global.g_curReaderBackgroundColor = swithColorIDToHtmlString(R.color.bg_gray);

				DrawableCompat.setTintList(tintIconBack, getResources().getColorStateList(R.color.bg_white));
				DrawableCompat.setTintList(tintIconChapter, getResources().getColorStateList(R.color.bg_white));
				DrawableCompat.setTintList(tintIconSpeed, getResources().getColorStateList(R.color.bg_white));
				DrawableCompat.setTintList(tintIconVoice, getResources().getColorStateList(R.color.bg_white));
				DrawableCompat.setTintList(tintIconBookmark, getResources().getColorStateList(R.color.bg_white));

				ivBack.setImageDrawable(tintIconBack);
				ivMarker.setImageDrawable(tintIconChapter);
				ivSpeed.setImageDrawable(tintIconSpeed);
				ivVoice.setImageDrawable(tintIconVoice);
				ivBookmark.setImageDrawable(tintIconBookmark);

				tintColorID = R.color.navigation_gray;
				break;
			case 4:
				layoutToolbar.setBackgroundResource(R.color.bg_black);
				lineSplit.setBackgroundResource(R.color.split_black);
				lineSplitBottom.setBackgroundResource(R.color.split_black);
				layoutContent.setBackgroundResource(R.color.bg_black);
				layoutAction.setBackgroundResource(R.color.navigation_black);

				Global.g_curHilightColor = swithColorIDToHtmlString(R.color.highlight_dark);
				Global.g_curReaderTextColor = swithColorIDToHtmlString(R.color.readertext_dark);
				Global.g_curReaderBackgroundColor = swithColorIDToHtmlString(R.color.bg_black);

				DrawableCompat.setTintList(tintIconBack, getResources().getColorStateList(R.color.bg_white));
				DrawableCompat.setTintList(tintIconChapter, getResources().getColorStateList(R.color.bg_white));
				DrawableCompat.setTintList(tintIconSpeed, getResources().getColorStateList(R.color.bg_white));
				DrawableCompat.setTintList(tintIconVoice, getResources().getColorStateList(R.color.bg_white));
				DrawableCompat.setTintList(tintIconBookmark, getResources().getColorStateList(R.color.bg_white));

				ivBack.setImageDrawable(tintIconBack);
				ivMarker.setImageDrawable(tintIconChapter);
				ivSpeed.setImageDrawable(tintIconSpeed);
				ivVoice.setImageDrawable(tintIconVoice);
				ivBookmark.setImageDrawable(tintIconBookmark);

				tintColorID = R.color.navigation_black;
				break;
			default:
				layoutToolbar.setBackgroundResource(R.color.bg_white);
				lineSplit.setBackgroundResource(R.color.split_white);
				lineSplitBottom.setBackgroundResource(R.color.split_white);
				layoutContent.setBackgroundResource(R.color.bg_white);
				layoutAction.setBackgroundResource(R.color.navigation_white);

				Global.g_curHilightColor = swithColorIDToHtmlString(R.color.highlight_light);
				Global.g_curReaderTextColor = swithColorIDToHtmlString(R.color.readertext_light);
				Global.g_curReaderBackgroundColor = swithColorIDToHtmlString(R.color.bg_white);

				DrawableCompat.setTintList(tintIconBack, getResources().getColorStateList(R.color.bg_black));
				DrawableCompat.setTintList(tintIconChapter, getResources().getColorStateList(R.color.bg_black));
				DrawableCompat.setTintList(tintIconSpeed, getResources().getColorStateList(R.color.bg_black));
				DrawableCompat.setTintList(tintIconVoice, getResources().getColorStateList(R.color.bg_black));
				DrawableCompat.setTintList(tintIconBookmark, getResources().getColorStateList(R.color.bg_black));

				ivBack.setImageDrawable(tintIconBack);
				ivMarker.setImageDrawable(tintIconChapter);
				ivSpeed.setImageDrawable(tintIconSpeed);
				ivVoice.setImageDrawable(tintIconVoice);
				ivBookmark.setImageDrawable(tintIconBookmark);

				tintColorID = R.color.navigation_white;
				break;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(tintColorID);//通知栏所需颜色
		}

	}


	/**
	 * Registers localTTSManageCB on the shared TTS manager, so sentence-start and page-finish
	 * events from local speech drive highlighting, labels and page turns.
	 */
	protected void initCB() {
		TTSLocalManage.sharedInstance().ttsManageCallback = localTTSManageCB;

	}


	/**
	 * Restores the last position from the book and loads the local voice list. If no speaker is
	 * saved (-1), it picks one with getdefaultvoice and saves it. g_locale is the saved speaker's
	 * entry in that list, so the saved index has to fall within it. Loading itself is posted as
	 * message 4 instead of being called directly.
	 */
	protected void loadData() {

		this._mCurSentenceIndex_Read = Global.g_book.currentSentence;
		this._mCurPageIndex_Read = Global.g_book.currentSpine;
		this._mDisplayContentMode = 0;
		this._mCurPageIndex_Display = Global.g_book.currentSpine;
		this._mDocumentPath = Global.g_book.localPath;

		Global.g_speed = NrSettings.sharedInstance().speed;
		Global.g_voices = TTSLocalManage.sharedInstance().getVoices();
		if (NrSettings.sharedInstance().speaker.intValue() == -1) {
			NrSettings.sharedInstance().speaker = getdefaultvoice();
			NrSettings.sharedInstance().saveSettings();
		}
		Global.g_locale = Global.g_voices.get(NrSettings.sharedInstance().speaker);
		handler.sendEmptyMessage(4);
	}

	/**
	 * get default voice
	 */
	private int getdefaultvoice() {
		// Scans every voice and keeps the last one whose text contains the system locale's text. A
		// result of 0, whether from a match at the first voice or from no match at all, leads to a
		// second scan for Locale.US. If neither scan matches, the first voice is used.
		Locale l = this.getResources().getConfiguration().locale;
		int i, reader = 0;
		for (i = 0; i < Global.g_voices.size(); i++) {
			if (Global.g_voices.get(i).toString().indexOf(l.toString()) != -1) reader = i;
		}
		//If no voice matches the system locale, fall back to US English.
		if (reader == 0) {
			l = Locale.US;
			for (i = 0; i < Global.g_voices.size(); i++) {
				if (Global.g_voices.get(i).toString().indexOf(l.toString()) != -1) reader = i;
			}
		}
		return reader;    //default voice
	}


	/**
	 * Loads the read page's sentences into the TTS manager, applies the current locale and speed,
	 * then starts at senIndex, which counts within that page and not across the book.
	 */
	private void playLocalTTS(int senIndex) {
		List<String> _mSentences = this._mBookPages.get(this._mCurPageIndex_Read).getmSentences();
		TTSLocalManage.sharedInstance().initSentences(_mSentences);
		TTSLocalManage.sharedInstance().setVoiceAndRate(Global.g_locale, Global.g_speed);
		TTSLocalManage.sharedInstance().playWithIndex(senIndex);
	}

	private void stopLocalTTS() {
		TTSLocalManage.sharedInstance().stop();
	}

	/**
	 * RTF files are first converted to a text file. The book then points at that text as localPath
	 * and keeps the RTF as sourcePath, which the upload option sends for RTF books. Other files
	 * are fetched directly. The progress dialog created at the end is dismissed by the loader
	 * tasks' onPostExecute.
	 */
	private void asyncFetchContentByPath(String _path) {
		String extname = Fileutils.getExtensionName(_path);
		// Extensions are compared in lower case, so "RTF" and "rtf" take the same path.
		if (extname.toLowerCase().equals("rtf")) {
			RtfConvert rtfmanage = new RtfConvert();
			rtfmanage.rtfContentFetchCallback = new RtfConvert.RtfContentFetchCallback() {
				@Override
				public void fetchFinish(String txtPath) {
					Global.g_book.localPath = txtPath;
					Global.g_book.sourcePath = _path;
					BookList.sharedInstance().updateABook(Global.g_book);
					FileContentFetch fileContentFetch = new FileContentFetch(txtPath);
					fileContentFetch.context = ReaderActivityBak2.this;
					fileContentFetch.fetchCallback = fileContentFetchCB;
					fileContentFetch.execute();
				}
			};
			rtfmanage.convertRtfToTxt(_path);
		} else {
			if (extname.toLowerCase().equals("pdf")) filetype = 0;
			else filetype = 1;
			FileContentFetch fileContentFetch = new FileContentFetch(_path);
			fileContentFetch.context = this;
			fileContentFetch.fetchCallback = fileContentFetchCB;
			fileContentFetch.execute();
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("Loading\ufffd\ufffd");
		progressDialog.show();
	}

	/**
	 * Builds a bookmark at the current chapter, page and sentence, with its text taken from
	 * WebReaderManage. If an existing bookmark has the same chapter, page and sentence, a toast is
	 * shown and nothing is stored, so repeated taps keep a single entry.
	 */
	private void addBookmark() {
		Bookmark bm = new Bookmark();
		bm.bookID = Global.g_book._id;
		bm.chapterIndex = Global.g_currrentchapter;
		bm.pageIndex = _mCurPageIndex_Read;
		bm.sentenceIndex = _mCurSentenceIndex_Read;
		bm.ctime = new Date();
		bm.sentence = WebReaderManage.sharedInstance().getSentence(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
		for (Bookmark item : Global.g_book.getBms()) {
			if (item.chapterIndex == bm.chapterIndex && item.pageIndex == bm.pageIndex && item.sentenceIndex == bm.sentenceIndex) {
				Toast.makeText(this, "Bookmark already exists.", Toast.LENGTH_SHORT).show();
				return;
			}
		}

		BookList.sharedInstance().addABookmarkToBook(Global.g_book, bm);

		Toast.makeText(this, "Bookmark added.", Toast.LENGTH_SHORT).show();
	}

	/**
	 * 选择"书籤",书籤的位置是具体到句子的,也就是具体到"页"和句子的
	 */
	public void chooseBookmark(Integer index) {
		Bookmark bm = Global.g_book.getBms().get(index);

		WebReaderManage.sharedInstance().currentShowIndex = bm.pageIndex;

		// Whole-book index of the bookmark: the sentence counts of the earlier pages plus the
		// bookmark's sentence. With pages of 3 and 4 sentences, page 1 sentence 2 gives 5. The
		// view is scrolled first, then reading starts there.
		int sentenceIndex = 0;
		for (int i = 0; i != bm.pageIndex; i++) {
			sentenceIndex += this._mBookPages.get(i).getmSentences().size();
		}

		locateSentencePosition(bm.pageIndex, bm.sentenceIndex);
		clickSentenceIndex(bm.sentenceIndex + sentenceIndex);

	}

	/**
	 * 选择"目录",目录的位置一定是具体到"页"和句子的
	 */
	public void choosePage(int _pageIndex) {
		// Jumps to the first sentence of _pageIndex and starts reading it, using the sentence
		// count of the earlier pages as its whole index. Afterwards the request and read areas are
		// swapped from whichever one is showing.
		int sentenceIndex = 0;
		for (int i = 0; i < _pageIndex; i++) {
			sentenceIndex += this._mBookPages.get(i).getmSentences().size();
		}
		locateSentencePosition(_pageIndex, 0);
		clickSentenceIndex(sentenceIndex);
		if (layoutRequest.getVisibility() == View.VISIBLE) {
			layoutRequest.setVisibility(View.INVISIBLE);
			layoutRead.setVisibility(View.VISIBLE);
		} else {
			layoutRequest.setVisibility(View.VISIBLE);
			layoutRead.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Posts message 0 so the label refresh runs through the handler.
	 */
	private void updateTestUI() {

		handler.sendEmptyMessage(0);
	}


	protected void displayUI() {

		switch (_mDisplayContentMode) {

			case 0:

				displayTextWaterfallByPageIndex(_mCurPageIndex_Display, _mCurSentenceIndex_Read);
				break;
			case 1:
				displayImageModeByPageIndex(_mCurPageIndex_Display);
				break;
		}
	}

	private void displayImageModeByPageIndex(int _pageIndex) {

	}

	/**
	 * scrollFactor is the screen density relative to the 160 dpi baseline, so 480 dpi gives 3.0.
	 * The whole-book start index sums the pages before _mCurPageIndex_Read, then adds _senIndex.
	 * The page seek bar is hidden when the book has at most one page.
	 */
	private void displayTextWaterfallByPageIndex(int _pageIndex, int _senIndex) {
		int screenDensity = getResources().getDisplayMetrics().densityDpi;


		WebReaderManage.sharedInstance().scrollFactor = (float) (1.0 * screenDensity / DisplayMetrics.DENSITY_DEFAULT);

		int sentenceIndex = 0;
		for (int i = 0; i < _mCurPageIndex_Read; i++) {
			sentenceIndex += this._mBookPages.get(i).getmSentences().size();
		}

		WebReaderManage.sharedInstance().initWebViewSetting(this.webView, this.seekBar, _mBookPages, _pageIndex, sentenceIndex + _senIndex);
		if (_mBookPages.size() <= 1) {
			seekBar.setVisibility(View.INVISIBLE);
		} else {
			seekBar.setVisibility(View.VISIBLE);
		}
		// WebReaderManage reports taps and HTML loading here. A tapped sentence starts reading at
		// its whole index. While HTML loads, the top bar and web view are hidden behind
		// refreshDialog, and afterwards they return along with the first-use hint.
		WebReaderManage.sharedInstance().webreaderCallback = new WebReaderManage.WebReaderCallback() {
			@Override
			public void clickSentence(int senIndex) {
				clickSentenceIndex(senIndex);
			}

			@Override
			public void startToLoadHtml() {
				layoutTop.setVisibility(View.INVISIBLE);
				webView.setVisibility(View.INVISIBLE);
				refreshDialog.show();
			}

			@Override
			public void finishLoadHtml() {
				layoutTop.setVisibility(View.VISIBLE);
				webView.setVisibility(View.VISIBLE);
				refreshDialog.dismiss();
				displayHintFunction();
			}

			@Override
			public void toastPosition(String str) {
				Toast.makeText(ReaderActivityBak2.this, str, Toast.LENGTH_SHORT).show();
			}
		};
	}

	/**
	 * On success the returned token is stored as the book's urlBookID, synStatus is set to
	 * "downloaded" and the book is saved. A stored urlBookID later hides the upload row. Errors go
	 * through message 6.
	 */
	private UploadtoAWS.UploadtoAWSListener uploadlistener = new UploadtoAWS.UploadtoAWSListener() {
		@Override
		public void onError(String errorMsg) {
			handler.sendEmptyMessage(6);
		}

		@Override
		public void onSuccess(String token) {
			Toast.makeText(ReaderActivityBak2.this, "Upload successful!", Toast.LENGTH_SHORT).show();
			Global.g_book.urlBookID = token;
			Global.g_book.synStatus = "downloaded";
			BookList.sharedInstance().updateABook(Global.g_book);
		}
	};

	/**
	 * 当点击句子的时候会有"点击句子"的事件触发
	 */

	private void clickSentenceIndexForTTS(int senIndex) {

		handler.sendEmptyMessage(1);
		_mReadstate = 1;

		// Converts the whole-book index back to a page and sentence by adding page sizes until the
		// running total passes senIndex. With pages of 3, 4 and 2 sentences and senIndex 5, the
		// totals are 3 then 7, giving page 1 and sentence 5 - (7 - 4) = 2. An index past the last
		// page leaves both at 0.
		int sentenceIndex = 0;
		int pageIndex = 0;
		int currentSentenceIndex = 0;
		for (int i = 0; i != _mBookPages.size(); i++) {
			sentenceIndex += _mBookPages.get(i).getmSentences().size();
			if (senIndex < sentenceIndex) {
				pageIndex = i;
				currentSentenceIndex = senIndex - (sentenceIndex - _mBookPages.get(i).getmSentences().size());
				break;
			}
		}
		this._mCurSentenceIndex_Read = currentSentenceIndex;

		// Sentences are loaded when the manager holds none, and again whenever the page changes,
		// so playWithIndex indexes into the page being read.
		if (TTSLocalManage.sharedInstance().sentences.size() == 0) {
			TTSLocalManage.sharedInstance().initSentences(_mBookPages.get(pageIndex).getmSentences());
		}
		if (_mCurPageIndex_Read != pageIndex) {
			this._mCurPageIndex_Display = pageIndex;
			this._mCurPageIndex_Read = pageIndex;
			this._mAllSentenceCountInCurPage = _mBookPages.get(this._mCurPageIndex_Read).getmSentences().size();
			TTSLocalManage.sharedInstance().initSentences(_mBookPages.get(pageIndex).getmSentences());
		} else {
			stopLocalTTS();
		}
		TTSLocalManage.sharedInstance().stop();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				TTSLocalManage.sharedInstance().playWithIndex(_mCurSentenceIndex_Read);
			}
		}, 200);
	}

	/**
	 * Uses the same page and sentence conversion as the TTS path, then highlights senIndex and
	 * stops the current clip. If that sentence's audio is downloaded (convertstatus 2), it plays
	 * with audioPlayCB chaining to the next sentence. Otherwise message 3 shows downloading, and
	 * DownloadReceiver restarts this method when the file arrives. In both cases the download
	 * queue is rebuilt from the current sentence.
	 */
	private void clickSentenceIndexForOnlineAudio(int senIndex) {
		Log.e("ms","Click");
		if(isDestoring) return;
		int sentenceIndex = 0;
		int pageIndex = 0;
		int currentSentenceIndex = 0;
		for (int i = 0; i != _mBookPages.size(); i++) {
			sentenceIndex += _mBookPages.get(i).getmSentences().size();
			if (senIndex < sentenceIndex) {
				pageIndex = i;
				currentSentenceIndex = senIndex - (sentenceIndex - _mBookPages.get(i).getmSentences().size());
				break;
			}
		}
		this._mCurSentenceIndex_Read = currentSentenceIndex;
		if (_mCurPageIndex_Read != pageIndex) {
			this._mCurPageIndex_Display = pageIndex;
			this._mCurPageIndex_Read = pageIndex;
			this._mAllSentenceCountInCurPage = _mBookPages.get(this._mCurPageIndex_Read).getmSentences().size();
		}
		WebReaderManage.sharedInstance().hilightSentence(senIndex);

		AudioPlayManage.getInstance(getBaseContext()).StopAudio();


		if (Global.g_DBPageInfo.get(senIndex).convertstatus == 2) {                    //2表示已经成功下载了
			handler.sendEmptyMessage(1);
			_mReadstate = 1;
			AudioPlayManage.getInstance(getBaseContext()).playAudio(Global.g_DBPageInfo.get(senIndex).mp3address, audioPlayCB);
			Log.e("ms","play");
		} else {
			handler.sendEmptyMessage(3);
		}

		AddUnDownloadAudioListInWaitingList(1, 5);
	}

	/**
	 * Dispatches on Global.g_isOnlineAudio. Every jump in this class comes through here with a
	 * whole-book index.
	 */
	private void clickSentenceIndex(Integer senIndex) {

		if (Global.g_isOnlineAudio) clickSentenceIndexForOnlineAudio(senIndex);
		else clickSentenceIndexForTTS(senIndex);
	}

	/**
	 * Percent read is the whole-book index plus one, over the number of sentence records: index 49
	 * of 200 gives (50 * 100) / 200 = 25. Integer division truncates. An empty list divides by
	 * zero, and that exception, like a missing list, stores 0.
	 */
	private void saveReadPercent() {

		int _startSenIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
		try {
			Global.g_book.readper = ((_startSenIndex + 1) * 100) / Global.g_DBPageInfo.size();
		} catch (Exception e) {
			Global.g_book.readper = 0;
		}

	}

	/**
	 * Back leaves only while the web view is visible, which is after the HTML has finished
	 * loading. The marker screen reads the current page and page total from Global and answers
	 * through onActivityResult with request code 20. The voice area stops both engines and
	 * snapshots the settings before the voice dialog opens.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.back_reader_area:
				if (webView.getVisibility() == View.VISIBLE) {
					saveReadPercent();
					this.finish();
				}

				break;
			case R.id.marker_reader_area:

				// For EPUB, the chapter holding the read page is worked out from g_chaptersum and
				// stored in Global.g_selectchapter for the marker screen.
				if (Global.g_book.type.toLowerCase().equals("epub")) {
					Global.g_selectchapter = getChapterByDisplayPage(_mCurPageIndex_Read);
				}
				Global.g_allPageCount = this._mAllPageCount;
				Global.g_curPageIndex_Read = this._mCurPageIndex_Read;
				Intent marker = new Intent(this, MarkersActivity.class);
				startActivityForResult(marker, 20);
				break;
			case R.id.voice_reader_area:
				handler.sendEmptyMessage(2);
				_mReadstate = 0;
				TTSLocalManage.sharedInstance().stop();
				AudioPlayManage.getInstance(getBaseContext()).StopAudio();

				setCurVoiceSettingsParma();
				displayOnlineVoiceSettings();
				break;

			case R.id.bookmark_reader_area:
				addBookmark();
				break;
			case R.id.prev_reader_area:
				readPrev();
				break;
			case R.id.play_reader_area:
				if (Global.g_isOnlineAudio) {
					playCurrentOrStopOnlineAudioByState(_mReadstate);
				} else {
					layoutRead.setVisibility(View.VISIBLE);
					layoutRequest.setVisibility(View.INVISIBLE);
					readCurrentOrStopByState(_mReadstate);
				}
				break;
			case R.id.next_reader_area:
				readNext();
				break;
			case R.id.top_reader_area:
				goToCurrentReadArea();
				break;
			case R.id.more_reader_area:

				advancedSettingsDialog();
				break;

			default:
				break;
		}
	}

	private void goToCurrentReadArea() {
		locateSentencePosition(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
	}

	/**
	 * Moves the seek bar to the page, scrolls the web view to the whole-book sentence index and
	 * shows "page / total" as a toast, so page index 2 of 10 shows "3 / 10". It moves only the
	 * view; the reading position is unchanged.
	 */
	private void locateSentencePosition(int pageIndex, int senIndex) {
		WebReaderManage.sharedInstance().seekBar.setProgress(pageIndex);
		int sentenceIndex = 0;
		for (int i = 0; i != pageIndex; i++) {
			sentenceIndex += this._mBookPages.get(i).getmSentences().size();
		}

		WebReaderManage.sharedInstance().locateSentence(pageIndex, sentenceIndex + senIndex);
		// The toast goes through webreaderCallback, which exists only after
		// displayTextWaterfallByPageIndex has run, so this is called only once content is
		// displayed.
		WebReaderManage.sharedInstance().webreaderCallback.toastPosition(String.valueOf(pageIndex + 1) + " / " + _mAllPageCount);
	}

	/**
	 * Disables prev and next for 500 ms. A tap during the lock does not restart the timer.
	 */
	private void autoLockOpButton() {
		if (!isForbiddenPress) {
			isForbiddenPress = true;
			layoutPrev.setEnabled(false);
			layoutNext.setEnabled(false);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					isForbiddenPress = false;
					layoutPrev.setEnabled(true);
					layoutNext.setEnabled(true);
				}
			}, 500);
		}

	}

	private void readPrev() {

		autoLockOpButton();

		if (Global.g_isOnlineAudio) readPrevByOnlineAudio();
		else readPrevByTTS();
	}

	/**
	 * Acts only while reading. At the first sentence of any page but the first, it loads the
	 * previous page into the TTS manager, sets the position to that page's last sentence, scrolls
	 * there and starts it 100 ms later. Going back from page 2 sentence 0 into a page of 6
	 * sentences resumes at sentence 5. Otherwise the manager steps back within the current page.
	 */
	private void readPrevByTTS() {

		if (_mReadstate == 1) {
			if (_mCurSentenceIndex_Read == 0 && _mCurPageIndex_Read > 0) {
				stopLocalTTS();
				_mCurPageIndex_Read--;
				_mAllSentenceCountInCurPage = _mBookPages.get(_mCurPageIndex_Read).getmSentences().size();
				_mCurSentenceIndex_Read = _mAllSentenceCountInCurPage - 1;
				TTSLocalManage.sharedInstance().initSentences(_mBookPages.get(_mCurPageIndex_Read).getmSentences());
				goToCurrentReadArea();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						TTSLocalManage.sharedInstance().playWithIndex(_mCurSentenceIndex_Read);
					}
				}, 100);

			} else {
				TTSLocalManage.sharedInstance().playPre();
			}
		}
	}

	/**
	 * Stops the clip, moves the whole-book index back by one, converts it to a page and sentence
	 * with the same running-total loop, then plays or requests that sentence as a tap would. At
	 * index 0 only the stop happens.
	 */
	private void readPrevByOnlineAudio() {
		if (_mReadstate == 1) {
			AudioPlayManage.getInstance(getBaseContext()).StopAudio();
			int _senIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
			if (_senIndex > 0) {
				_senIndex--;
				int sentenceIndex = 0;
				int pageIndex = 0;
				int currentSentenceIndex = 0;
				for (int i = 0; i != _mBookPages.size(); i++) {
					sentenceIndex += _mBookPages.get(i).getmSentences().size();
					if (_senIndex < sentenceIndex) {
						pageIndex = i;
						currentSentenceIndex = _senIndex - (sentenceIndex - _mBookPages.get(i).getmSentences().size());
						break;
					}
				}
				this._mCurSentenceIndex_Read = currentSentenceIndex;
				if (_mCurPageIndex_Read != pageIndex) {
					this._mCurPageIndex_Display = pageIndex;
					this._mCurPageIndex_Read = pageIndex;
					this._mAllSentenceCountInCurPage = _mBookPages.get(this._mCurPageIndex_Read).getmSentences().size();
				}

				WebReaderManage.sharedInstance().hilightSentence(_senIndex);
				// The index is rebuilt from the new page and sentence and equals _senIndex, so the
				// record checked is the sentence just highlighted.
				if (Global.g_DBPageInfo.get(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read)).convertstatus == 2) {
					handler.sendEmptyMessage(1);
					_mReadstate = 1;
					AudioPlayManage.getInstance(getBaseContext()).playAudio(Global.g_DBPageInfo.get(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read)).mp3address, audioPlayCB);
				} else {
					handler.sendEmptyMessage(3);
				}
				AddUnDownloadAudioListInWaitingList(1, 5);
			}
		}
	}

	private void readNext() {

		autoLockOpButton();
		if (Global.g_isOnlineAudio) readNextByOnlineAudio();
		else readNextByTTS();

	}

	/**
	 * Crosses to the next page when the current sentence is the page's last and a later page
	 * exists. The sentence list is replaced, the position set to sentence 0, the view scrolled,
	 * and playback starts 100 ms later. Otherwise, including on the last page, the manager's
	 * playNext is used.
	 */
	private void readNextByTTS() {

		if (_mReadstate == 1) {
			int sens = this._mBookPages.get(this._mCurPageIndex_Read).getmSentences().size();
			if (_mCurSentenceIndex_Read >= this._mAllSentenceCountInCurPage - 1 && _mCurPageIndex_Read < this._mBookPages.size() - 1) {
				//调用playWithIndex 即可
				stopLocalTTS();
				_mCurPageIndex_Read++;
				_mAllSentenceCountInCurPage = _mBookPages.get(_mCurPageIndex_Read).getmSentences().size();
				_mCurSentenceIndex_Read = 0;
				TTSLocalManage.sharedInstance().initSentences(_mBookPages.get(_mCurPageIndex_Read).getmSentences());
				goToCurrentReadArea();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						TTSLocalManage.sharedInstance().playWithIndex(_mCurSentenceIndex_Read);
					}
				}, 100);
			} else {
				TTSLocalManage.sharedInstance().playNext();

			}
		}
	}

	/**
	 * Mirrors readPrevByOnlineAudio one sentence forward. At the last record of g_DBPageInfo only
	 * the stop happens.
	 */
	private void readNextByOnlineAudio() {
		if (_mReadstate == 1) {
			AudioPlayManage.getInstance(getBaseContext()).StopAudio();
			int _senIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
			if (_senIndex < Global.g_DBPageInfo.size() - 1) {
				_senIndex++;
				int sentenceIndex = 0;
				int pageIndex = 0;
				int currentSentenceIndex = 0;
				for (int i = 0; i != _mBookPages.size(); i++) {
					sentenceIndex += _mBookPages.get(i).getmSentences().size();
					if (_senIndex < sentenceIndex) {
						pageIndex = i;
						currentSentenceIndex = _senIndex - (sentenceIndex - _mBookPages.get(i).getmSentences().size());
						break;
					}
				}
				this._mCurSentenceIndex_Read = currentSentenceIndex;
				if (_mCurPageIndex_Read != pageIndex) {
					this._mCurPageIndex_Display = pageIndex;
					this._mCurPageIndex_Read = pageIndex;
					this._mAllSentenceCountInCurPage = _mBookPages.get(this._mCurPageIndex_Read).getmSentences().size();
				}

				WebReaderManage.sharedInstance().hilightSentence(_senIndex);
				if (Global.g_DBPageInfo.get(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read)).convertstatus == 2) {          //2表示已经成功下载了
					handler.sendEmptyMessage(1);
					_mReadstate = 1;
					AudioPlayManage.getInstance(getBaseContext()).playAudio(Global.g_DBPageInfo.get(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read)).mp3address, audioPlayCB);
				} else {
					handler.sendEmptyMessage(3);
				}
				AddUnDownloadAudioListInWaitingList(1, 5);
			}
		}
	}


	/**
	 * State 0 starts reading. The page's sentences are loaded first if the manager holds none;
	 * otherwise play resumes at the current sentence of the page already loaded. The page text and
	 * sentence count are refreshed for the labels. Any other state stops speech and shows the play
	 * icon.
	 */
	private void readCurrentOrStopByState(int state) {


		if (state == 0) {
			this._mReadstate = 1;
			ivPlay.setImageDrawable(getResources().getDrawable(R.mipmap.pause));
			if (TTSLocalManage.sharedInstance().sentences == null || TTSLocalManage.sharedInstance().sentences.size() == 0) {
				playLocalTTS(this._mCurSentenceIndex_Read);
			} else {
				TTSLocalManage.sharedInstance().playWithIndex(this._mCurSentenceIndex_Read);
			}

			this._mCurPageText = this._mBookPages.get(this._mCurPageIndex_Read).getmText();
			this._mAllSentenceCountInCurPage = this._mBookPages.get(this._mCurPageIndex_Read).getmSentences().size();
			updateTestUI();
		} else {
			this._mReadstate = 0;
			ivPlay.setImageDrawable(getResources().getDrawable(R.mipmap.play));
			TTSLocalManage.sharedInstance().stop();


		}
	}

	/**
	 * Turns a page plus sentence into the flat index used by g_DBPageInfo and the web reader: the
	 * sentence counts of all earlier pages plus _senIndex. With pages of 3 and 4 sentences, page 2
	 * sentence 1 gives 3 + 4 + 1 = 8. _senIndex is not checked against the page's size.
	 */
	private int getWholeSenIndex(int _pageIndex, int _senIndex) {
		int sentenceIndex = _senIndex;
		for (int i = 0; i < _pageIndex; i++) {
			sentenceIndex += this._mBookPages.get(i).getmSentences().size();
		}
		return sentenceIndex;

	}

	//limitedCount: max sentences queued for download, lastNumber: how many sentences ahead are checked
	private void AddUnDownloadAudioListInWaitingList(int limitedCount, int lastNumber) {
		// The service's pending queue is emptied first, so only sentences near the reader wait.
		// Then up to lastNumber records from the current index are checked, and those still at
		// convertstatus -1 get their sentence text filled in and are queued, stopping after
		// limitedCount. With (1, 5) at index 10, where 10 is downloaded and 11 is not, only 11 is
		// queued. The scan also ends at the end of the list.
		int _count = 0;
		AudioConvertService.getInstance().removeAllPage();       //移除所有等待下载的队列
		int _startSenIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
		for (int i = 0; i < lastNumber; i++) {
			if (_startSenIndex < Global.g_DBPageInfo.size() && _count < limitedCount) {
				if (Global.g_DBPageInfo.get(_startSenIndex).convertstatus == -1) {
					Global.g_DBPageInfo.get(_startSenIndex).sentxt = _mBookPages.get(Global.g_DBPageInfo.get(_startSenIndex).PageIndex).getmSentences().get(Global.g_DBPageInfo.get(_startSenIndex).SentenceIndex);
					AudioConvertService.getInstance().addsentence(Global.g_DBPageInfo.get(_startSenIndex));
					_count++;
				}
				_startSenIndex++;
			} else {
				break;
			}
		}


	}

	private void AddUnDownloadAudioListInQueue(int limitedCount) {
		int _count = 0;

		int _startSenIndex = getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read);
		while (_count < limitedCount && _startSenIndex < Global.g_DBPageInfo.size()) {
			if (Global.g_DBPageInfo.get(_startSenIndex).convertstatus == -1) {
				Global.g_DBPageInfo.get(_startSenIndex).sentxt = _mBookPages.get(Global.g_DBPageInfo.get(_startSenIndex).PageIndex).getmSentences().get(Global.g_DBPageInfo.get(_startSenIndex).SentenceIndex);
				AudioConvertService.getInstance().addsentence(Global.g_DBPageInfo.get(_startSenIndex));
				_count++;
			}
			_startSenIndex++;
		}

	}


	/**
	 * State 0 plays the current sentence if its audio is downloaded, or shows downloading
	 * otherwise, and in both cases refills the download queue. Any other state stops the clip and
	 * shows the play icon.
	 */
	private void playCurrentOrStopOnlineAudioByState(int state) {
		if (state == 0) {
			if (Global.g_DBPageInfo.get(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read)).convertstatus == 2) {          //2表示已经成功下载了
				handler.sendEmptyMessage(1);
				_mReadstate = 1;
				AudioPlayManage.getInstance(getBaseContext()).playAudio(Global.g_DBPageInfo.get(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read)).mp3address, audioPlayCB);
			} else {
				handler.sendEmptyMessage(3);
			}
			AddUnDownloadAudioListInWaitingList(1, 5);
		} else {
			handler.sendEmptyMessage(2);
			_mReadstate = 0;
			AudioPlayManage.getInstance(getBaseContext()).StopAudio();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 500) {
			Intent installIntent = new Intent();
			installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			startActivity(installIntent);
		}
		// Result codes from the marker screen: 30 means a chapter was chosen, 40 a bookmark and 50
		// a page, with the chosen item read from Global. A chapter only scrolls the view, while a
		// bookmark or page also starts reading there.
		if (requestCode == 20)      //marker return
			switch (resultCode) {
				case 30:
					// A chapter's first page is the sum of the page counts of all earlier
					// chapters, so chapters of 4, 6 and 3 pages put chapter 2 at page 10.
					scolledPage = getepubscolledpage(Global.g_selectchapter);
					_mCurPageIndex_Display = scolledPage;
					locateSentencePosition(scolledPage, 0);
					break;
				case 40:
					chooseBookmark(Global.g_selectmark);
					break;
				case 50:
					choosePage(Global.g_curPageIndex_Read);
					break;
				default:
					break;
			}
	}

	/**
	 * Shown after HTML loads unless config.getHint2() is already true, and isHintDialogOpened
	 * blocks a second copy. The dialog sits below the top bar at 8.75% of MainActivity.height plus
	 * 20 px, so a 1920 px screen gives 188. Each row is 80% of the width and 8.75% of the height.
	 * "Got it" opens the tap hint.
	 */
	private void displayHintFunction() {
		if (isHintDialogOpened || config.getHint2()) return;
		isHintDialogOpened = true;

		final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.TOP;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.x = 0;
		wlp.y = (int) (MainActivity.height * 0.0875 + 20);
		window.setAttributes(wlp);
		window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_hint_functions);

		LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams((int) (MainActivity.width * 0.8), (int) (MainActivity.height * 0.0875));
		LinearLayout marker_linearLayout = (LinearLayout) dialog.findViewById(R.id.hint_marker_layout);
		marker_linearLayout.setLayoutParams(hintParams);
		LinearLayout speed_linearLayout = (LinearLayout) dialog.findViewById(R.id.hint_speed__layout);
		speed_linearLayout.setLayoutParams(hintParams);
		LinearLayout voice_linearLayout = (LinearLayout) dialog.findViewById(R.id.hint_voice_layout);
		voice_linearLayout.setLayoutParams(hintParams);
		LinearLayout bookmark_linearLayout = (LinearLayout) dialog.findViewById(R.id.hint_bookmark_layout);
		bookmark_linearLayout.setLayoutParams(hintParams);

		Button btnGotIt = (Button) dialog.findViewById(R.id.gotit_functions_button);
		btnGotIt.setLayoutParams(hintParams);
		btnGotIt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				displayHintTap();
			}
		});
		dialog.show();
	}

	/**
	 * Second hint, anchored at the bottom with the same offset. Its button clears
	 * isHintDialogOpened and records config.setHint2(true), so neither hint is shown again.
	 */
	private void displayHintTap() {
		final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.x = 0;
		wlp.y = (int) (MainActivity.height * 0.0875 + 20);
		window.setAttributes(wlp);
		window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_hint_tap);

		LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams((int) (MainActivity.width * 0.8), (int) (MainActivity.height * 0.0875));
		LinearLayout tap_linearLayout = (LinearLayout) dialog.findViewById(R.id.hint_tap_layout);
		tap_linearLayout.setLayoutParams(hintParams);

		Button btnGotIt = (Button) dialog.findViewById(R.id.gotit_tap_button);
		btnGotIt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isHintDialogOpened = false;
				config.setHint2(true);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);

	}

	/**
	 * Back saves the read percent and finishes only while the web view is visible, and then
	 * returns the superclass result. In every other case false is returned.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.getVisibility() == View.VISIBLE) {
				saveReadPercent();
				this.finish();
				returnValue = super.onKeyDown(keyCode, event);
			}
		}
		return returnValue;
	}

	/**
	 * Views of the speed dialog, bound again each time AlertdialogBySpeed runs. seekListener
	 * writes to speedview, so it relies on that dialog having been built.
	 */
	private SeekBar seek;
	private TextView speedview;
	private ImageButton speeddown;
	private ImageButton speedup;


	/**
	 * Vertical page seek bar handed to WebReaderManage. locateSentencePosition sets its progress
	 * to a page index.
	 */
	private VerticalSeekBar seekBar;

	/**
	 * Saves font choice 0 or 1 and applies it again. Line height is 1.2 times the text size from
	 * Global.g_TextSize, truncated to int, so size 20 gets 24.
	 */
	private void switchDefaultFontName(Boolean isDefault) {
		if (isDefault) NrSettings.sharedInstance().fontName = 0;
		else NrSettings.sharedInstance().fontName = 1;
		NrSettings.sharedInstance().saveSettings();
		WebReaderManage.sharedInstance().setFont(Global.g_Font[NrSettings.sharedInstance().fontName], Integer.valueOf(Global.g_TextSize[NrSettings.sharedInstance().fontSize]), (int) (Integer.valueOf(Global.g_TextSize[NrSettings.sharedInstance().fontSize]) * 1.2));

	}

	/**
	 * Only an index inside Global.g_TextSize is saved. An out-of-range value keeps the saved size,
	 * so tapping down at index 0 applies the smallest size again. The font is applied in both
	 * cases.
	 */
	private void setWebPageFontSize(int nSize) {

		if (nSize < Global.g_TextSize.length && nSize >= 0) {
			NrSettings.sharedInstance().fontSize = nSize;
			NrSettings.sharedInstance().saveSettings();
		}
		WebReaderManage.sharedInstance().setFont(Global.g_Font[NrSettings.sharedInstance().fontName], Integer.valueOf(Global.g_TextSize[NrSettings.sharedInstance().fontSize]), (int) (Integer.valueOf(Global.g_TextSize[NrSettings.sharedInstance().fontSize]) * 1.2));


	}


	/**
	 * Sends the chosen theme's text, highlight and background colors to the web page and colors
	 * the seek bar. An unknown theme uses the white set and is stored as 1. initTheme then
	 * recolors the native bars, and the current sentence is highlighted again at its whole-book
	 * index so the new highlight color shows.
	 */
	private void setWebPageBackgroundColor(int nTheme) {
		String textColor;
		String hilightColor;
		String backColor;
		switch (nTheme) {
			case 1:
				textColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.readertext_light)));
				hilightColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.highlight_light)));
				backColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.bg_white)));
				WebReaderManage.sharedInstance().setColor(textColor, hilightColor, backColor);
				seekBar.setBackgroundResource(R.color.bg_white);
				break;
			case 2:
				textColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.readertext_light)));
				hilightColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.highlight_light)));
				backColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.bg_yellow)));
				WebReaderManage.sharedInstance().setColor(textColor, hilightColor, backColor);
				seekBar.setBackgroundResource(R.color.bg_yellow);
				break;
			case 3:
				textColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.readertext_dark)));
				hilightColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.highlight_dark)));
				backColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.bg_gray)));
				WebReaderManage.sharedInstance().setColor(textColor, hilightColor, backColor);
				seekBar.setBackgroundResource(R.color.bg_gray);
				break;
			case 4:
				textColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.readertext_dark)));
				hilightColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.highlight_dark)));
				backColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.bg_black)));
				WebReaderManage.sharedInstance().setColor(textColor, hilightColor, backColor);
				seekBar.setBackgroundResource(R.color.bg_black);
				break;
			default:
				textColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.readertext_light)));
				hilightColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.highlight_light)));
				backColor = String.format("#%06X", (0xFFFFFF & getResources().getColor(R.color.bg_white)));
				WebReaderManage.sharedInstance().setColor(textColor, hilightColor, backColor);
				seekBar.setBackgroundResource(R.color.bg_white);
				nTheme = 1;
				break;
		}
		Global.g_theme = nTheme;
		initTheme();
		int sentenceIndex = 0;
		for (int i = 0; i != _mCurPageIndex_Read; i++) {
			sentenceIndex += this._mBookPages.get(i).getmSentences().size();
		}

		WebReaderManage.sharedInstance().hilightSentence(_mCurSentenceIndex_Read + sentenceIndex);

	}


	/**
	 * Sums the page counts of chapters before chapter. Chapter 0 gives 0, and a chapter past the
	 * last gives the total page count.
	 */
	private int getepubscolledpage(int chapter) {
		int pages = 0;
		for (int i = 0; i < Global.g_chaptersum.size(); i++) {
			if (i < chapter) pages += Global.g_chaptersum.get(i);
		}
		return pages;
	}

	/**
	 * Finds the first chapter whose running page total exceeds the page. With chapters of 4, 6 and
	 * 3 pages, page 5 sees totals 4 then 10 and gives chapter 1. A page past the total maps to the
	 * last chapter, an empty list gives -1, and an exception gives 0.
	 */
	private int getChapterByDisplayPage(int displayPageIndex) {
		int tmpSum = 0;
		int chapterPage = 0;
		try {
			for (int i = 0; i < Global.g_chaptersum.size(); i++) {
				tmpSum += Global.g_chaptersum.get(i);
				if (displayPageIndex < tmpSum) {
					chapterPage = i;
					return chapterPage;
				}
			}
			chapterPage = Global.g_chaptersum.size() - 1;
		} catch (Exception e) {
		}

		return chapterPage;
	}

	/**
	 * Splits one text string into pages in the background, normally through
	 * Article(Contentstr).getPages(), or as a single page of detected sentences when
	 * _mContentIsImage is set. It writes the activity's fields directly, and onPostExecute reads
	 * them on the main thread after the work ends. Any exception makes the result false, and
	 * onPostExecute then only dismisses the dialog.
	 */
	private class DataLoad extends AsyncTask<String, Void, Boolean> {
		private List<Page> mpagelist;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			String Contentstr = params[0];
			try {
				if (_mContentIsImage) {
					Page pp = new Page(0, Arrays.asList(SentenceHelper.detectEn(Contentstr)));
					_mBookPages = new ArrayList<Page>();
					_mBookPages.add(pp);
					_mAllPageCount = 1;
				} else {
					_mArticleObj = new Article(Contentstr);
					_mBookPages = _mArticleObj.getPages();
					_mAllPageCount = _mBookPages.size();
				}


			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			super.onPostExecute(result);
			if (result) {

				_mAllPageCount = _mBookPages.size();
				// The saved page index from the book has to lie within the new page list, because
				// its sentence count is read here before anything is displayed.
				_mAllSentenceCountInCurPage = _mBookPages.get(_mCurPageIndex_Read).getmSentences().size();
				displayUI();
				initOnlineAudioData();
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Turns each chapter string into pages with Article and joins them into one list, recording
	 * each chapter's page count in Global.g_chaptersum. getepubscolledpage and
	 * getChapterByDisplayPage use those counts to convert between chapters and flat pages.
	 */
	private class DataLoadforEPUB extends AsyncTask<Void, Void, Boolean> {

		private List<Page> mpagelist;
		private List<String> mpage;

		public DataLoadforEPUB(List<String> pages) {
			mpage = pages;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				List<Page> temppage = new ArrayList<Page>();
				Global.g_chaptersum = new ArrayList<Integer>();
				_mBookPages = new ArrayList<Page>();
				for (int i = 0; i < mpage.size(); i++) {
					temppage.clear();
					_mArticleObj = new Article(mpage.get(i));
					temppage = _mArticleObj.getPages();
					Global.g_chaptersum.add(temppage.size());
					_mBookPages.addAll(temppage);
				}
				_mAllPageCount = _mBookPages.size();
				scolledPage = getepubscolledpage(Global.g_selectchapter);
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			super.onPostExecute(result);
			if (result) {
				_mAllPageCount = _mBookPages.size();
				_mAllSentenceCountInCurPage = _mBookPages.get(_mCurPageIndex_Read).getmSentences().size();
				displayUI();
				initOnlineAudioData();
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Makes one Page per input string, numbered by its position, with sentences from
	 * SentenceHelper.detectEn. Its onPostExecute catches failures: it sets both counts to 0 and
	 * still calls displayUI, but skips initOnlineAudioData.
	 */
	private class DataLoadforPDFEPUB extends AsyncTask<Void, Void, Boolean> {

		private List<Page> mpagelist;
		private List<String> mpage;

		public DataLoadforPDFEPUB(List<String> pages) {
			mpage = pages;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				_mBookPages = new ArrayList<Page>();
				for (int i = 0; i < mpage.size(); i++) {
					Page pp = new Page(i, Arrays.asList(SentenceHelper.detectEn(mpage.get(i))));
					_mBookPages.add(pp);
				}
				_mAllPageCount = _mBookPages.size();
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			super.onPostExecute(result);
			try {
				if (result) {
					_mAllPageCount = _mBookPages.size();
					_mAllSentenceCountInCurPage = _mBookPages.get(_mCurPageIndex_Read).getmSentences().size();
					displayUI();
					initOnlineAudioData();
				}
			} catch (Exception e) {
				_mAllPageCount = 0;
				_mAllSentenceCountInCurPage = 0;
				displayUI();
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	public interface LoadArticleListener {
		public void onSuccess(List<Page> page);

		public void onError(String errorMsg);
	}

	/**
	 * Picking an item sets Global.g_isOnlineAudio and reopens the voice settings dialog, and
	 * cancelling reopens it too. The choice is provisional until Listen Now; the settings dialog's
	 * Cancel restores the snapshot engine.
	 */
	private void AlertdialogByTTSEngine() {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		final String[] ttsEngine = new String[]{"Google TTS Engine", "NaturalReader HD Voices"};
		builder.setCancelable(true);

		View mTitleView = LayoutInflater.from(this).inflate(R.layout.dialog_custom_title, null);
		builder.setCustomTitle(mTitleView);
		final TextView title = (TextView) mTitleView.findViewById(R.id.dialog_custom_title_title_tv);
		title.setText("Select Engine");

		/*
		 * 0 表示本地语音合成引擎 1 表示在线语音合成引擎
		 */
		builder.setSingleChoiceItems(ttsEngine, Global.g_isOnlineAudio ? 1 : 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(ReaderActivityBak2.this, "TTS Engine: " + ttsEngine[which], Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				Global.g_isOnlineAudio = (which != 0);
				displayOnlineVoiceSettings();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dialogInterface.dismiss();

				displayOnlineVoiceSettings();
			}
		});


		builder.show();
	}

	/**
	 * Labels indexed like the engine choice: 0 for local speech and 1 for online voices.
	 */
	private String[] ENGINE_NAME = new String[]{"Google TTS Engine", "NaturalReader HD Voices"};

	/**
	 * Lists the online voices' showName values or the local locales' display names, depending on
	 * the engine. The local branch reads the voice field, which displayOnlineVoiceSettings fills
	 * before any path reaches here.
	 */
	private String[] initVoiceItems() {
		String[] voices = null;
		if (Global.g_isOnlineAudio) {
			List<String> va = new ArrayList<>();
			for (int i = 0; i < Global.g_OnlineVoices.size(); i++) {
				va.add(Global.g_OnlineVoices.get(i).showName);
			}
			voices = va.toArray(new String[va.size()]);
		} else {
			List<String> va = new ArrayList<>();
			for (int i = 0; i < voice.size(); i++) {
				va.add(voice.get(i).getDisplayName());
			}
			voices = va.toArray(new String[va.size()]);
		}
		return voices;

	}

	/**
	 * The current online or local voice index is preselected. Choosing stores the index for the
	 * active engine only, then the settings dialog reopens.
	 */
	private void AlertdialogByVoices() {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		final String[] voices = initVoiceItems();
		builder.setCancelable(true);

		View mTitleView = LayoutInflater.from(this).inflate(R.layout.dialog_custom_title, null);
		builder.setCustomTitle(mTitleView);
		final TextView title = (TextView) mTitleView.findViewById(R.id.dialog_custom_title_title_tv);
		title.setText("Select Voice");

		builder.setSingleChoiceItems(voices, Global.g_isOnlineAudio ? Global.g_curOnlineVoiceIndex : Global.g_curLocalVoiceIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(ReaderActivityBak2.this, "Voice: " + voices[which], Toast.LENGTH_SHORT).show();
				dialog.dismiss();
				if (Global.g_isOnlineAudio) Global.g_curOnlineVoiceIndex = which;
				else Global.g_curLocalVoiceIndex = which;

				displayOnlineVoiceSettings();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dialogInterface.dismiss();

				displayOnlineVoiceSettings();
			}
		});



		builder.show();
	}

	/**
	 * Speed runs from -10 to 10 and the seek bar from 0 to 20, so progress is speed + 10, and
	 * speed -3 shows progress 7. The down and up areas step by 1 within that range, and dragging
	 * goes through seekListener. Global.g_speed changes live. Cancel and back restore the value
	 * taken when the dialog opened, while OK keeps the new one. All three reopen the settings
	 * dialog.
	 */
	private void AlertdialogBySpeed() {

		final Dialog dialog = new Dialog(this);
		dialog.setCanceledOnTouchOutside(false);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.x = 0;
		wlp.y = 0;
		window.setAttributes(wlp);
		window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_speed);

		final int _curSpeed = Global.g_speed;
		seek = (SeekBar) dialog.findViewById(R.id.seekBar);
		speedview = (TextView) dialog.findViewById(R.id.speed_count_textView);
		speeddown = (ImageButton) dialog.findViewById(R.id.imageButton);
		layoutSpeedDown = (RelativeLayout) dialog.findViewById(R.id.down_speed_area);
		layoutSpeedDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int tmpSpeed = Global.g_speed;
				if (tmpSpeed > -10) {
					tmpSpeed -= 1;
					speedview.setText(String.valueOf(tmpSpeed));
					seek.setProgress(tmpSpeed + 10);
					Global.g_speed = tmpSpeed;
				}
			}
		});
		speedup = (ImageButton) dialog.findViewById(R.id.imageButton2);

		layoutSpeedUp = (RelativeLayout) dialog.findViewById(R.id.up_speed_area);
		layoutSpeedUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int tmpSpeed = Global.g_speed;
				if (tmpSpeed < 10) {
					tmpSpeed += 1;
					speedview.setText(String.valueOf(tmpSpeed));
					seek.setProgress(tmpSpeed + 10);
					Global.g_speed = tmpSpeed;
				}
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.cancel_speed_btn);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Global.g_speed = _curSpeed;
				dialog.dismiss();

				displayOnlineVoiceSettings();
			}
		});

		Button btnOK = (Button) dialog.findViewById(R.id.ok_speed_btn);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();

				displayOnlineVoiceSettings();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				//取消，还原音频速度
				Global.g_speed = _curSpeed;
				dialogInterface.dismiss();
				displayOnlineVoiceSettings();
			}
		});

		speedview.setText(String.valueOf(_curSpeed));
		seek.setMax(20);
		seek.setProgress(_curSpeed + 10);
		seek.setOnSeekBarChangeListener(seekListener);

		dialog.show();
	}

	/**
	 * Maps progress back to speed, so progress 13 is speed 3. SeekBar.setProgress also fires this
	 * callback, so the step buttons write the same value a second time.
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			Global.g_speed = progress - 10;
			speedview.setText(String.valueOf(progress - 10));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	private void AlertDialogByNotice() {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Notice");
		builder.setMessage("Sorry! The HD voices can not be changed.\nPlease create a new file in library if you really want to change the voice or speed.");
		builder.setPositiveButton("Get it!", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Confirming raises the book's version before saving. The new records carry the new version,
	 * and DownloadReceiver ignores broadcasts that still carry the old one. Cancel keeps the
	 * current voice and audio.
	 */
	private void AlertClearCacheNotice() {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("Notice");
		builder.setMessage("To change the HD voice or speed will clear the previously downloaded audio files, are you sure to continue?");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Global.g_book.version += 1;
				saveOnlineSettings();
				dialog.cancel();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}

	/**
	 * Resets every sentence record to not downloaded with no file, stamped with the book's voice
	 * name, speed and version. A book speaker of "-1" selects the session's online voice index.
	 */
	private void ClearDBPageInfo() {
		for (int i = 0; i < Global.g_DBPageInfo.size(); i++) {
			Global.g_DBPageInfo.get(i).mp3address = "";
			Global.g_DBPageInfo.get(i).convertstatus = -1;
			Global.g_DBPageInfo.get(i).speaker = Global.g_OnlineVoices.get(Global.g_book.speaker.equals("-1") ? Global.g_curOnlineVoiceIndex : Integer.valueOf(Global.g_book.speaker)).voiceName;
			Global.g_DBPageInfo.get(i).Speed = Global.g_book.speed;
			Global.g_DBPageInfo.get(i).version = Global.g_book.version;
		}
	}

	/**
	 * Local TTS locales, fetched each time the settings dialog opens and indexed by
	 * g_curLocalVoiceIndex.
	 */
	private List<Locale> voice;

	/**
	 * Central voice dialog showing the engine, voice and speed. Each row clears isHintVoiceOpened,
	 * opens its picker and closes this dialog. Every picker reopens this dialog when it ends, so
	 * the flag is cleared first, or the reopen would return at once. Cancel restores only the
	 * engine snapshot. Listen Now saves local choices to NrSettings and g_locale. Online choices
	 * are saved directly when the book has no voice yet, and after the cache warning when voice or
	 * speed differ from the snapshot.
	 */
	private void displayOnlineVoiceSettings() {

		if (isHintVoiceOpened) return;
		else isHintVoiceOpened = true;

		final Dialog dialog = new Dialog(this);
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.x = 0;
		wlp.y = 0;
		window.setAttributes(wlp);
		int _height = ViewGroup.LayoutParams.WRAP_CONTENT;
		int _width = (MainActivity.width / MainActivity.height) * LinearLayout.LayoutParams.WRAP_CONTENT;
		window.setLayout(_width, _height);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_listen_now);


		TTSLocalManage.sharedInstance().setContex(this);
		voice = TTSLocalManage.sharedInstance().getVoices();

		TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_hint_listen_title);
		try {
			tvTitle.setText(Fileutils.getFileName(Global.g_book.localPath));
		}catch (Exception e){
			tvTitle.setText("");
		}
		TextView tvEngine = (TextView) dialog.findViewById(R.id.tv_hint_listen_engine);
		tvEngine.setText(ENGINE_NAME[Global.g_isOnlineAudio?1:0]);

		final String[] voices = initVoiceItems();
		TextView tvVoice = (TextView) dialog.findViewById(R.id.tv_hint_listen_voice);
		tvVoice.setText(Global.g_isOnlineAudio?voices[Global.g_curOnlineVoiceIndex]:voices[Global.g_curLocalVoiceIndex]);

		TextView tvSpeed = (TextView) dialog.findViewById(R.id.tv_hint_listen_speed);
		tvSpeed.setText(Global.g_isOnlineAudio?String.valueOf(Global.g_speed):String.valueOf(Global.g_speed));



		LinearLayout engineLayout = (LinearLayout) dialog.findViewById(R.id.onlinevoice_ttsengine_layout);
		LinearLayout voiceLayout = (LinearLayout) dialog.findViewById(R.id.onlinevoice_voice_layout);
		LinearLayout langLayout = (LinearLayout) dialog.findViewById(R.id.onlinevoice_lang_layout);
		LinearLayout onlineVoiceLayout = (LinearLayout) dialog.findViewById(R.id.onlinevoice_olvoice_layout);
		LinearLayout speedLayout = (LinearLayout) dialog.findViewById(R.id.onlinevoice_speed_layout);

		engineLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isHintVoiceOpened = false;
				AlertdialogByTTSEngine();
				dialog.dismiss();
			}
		});

		voiceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isHintVoiceOpened = false;
				AlertdialogByVoices();
				dialog.dismiss();
			}
		});

		speedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isHintVoiceOpened = false;
				AlertdialogBySpeed();
				dialog.dismiss();
			}
		});

		Button btnCancel = (Button) dialog.findViewById(R.id.cancel_hint_btn);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isHintVoiceOpened = false;
				/*
		  还原配置
		 */
				Global.g_isOnlineAudio = _vset_isOnlineAudio;

				dialog.dismiss();
			}
		});

		Button btnListenNow = (Button) dialog.findViewById(R.id.listennow_hint_btn);
		btnListenNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isHintVoiceOpened = false;
				if (Global.g_isOnlineAudio) {
					if (Global.g_book.speaker.equals("-1")) {           //-1表示默认语音
						saveOnlineSettings();
					} else if (Global.g_curOnlineVoiceIndex != Integer.valueOf(_vset_onlineSpeakerIndex) || Global.g_speed != Integer.valueOf(_vset_onlineSpeed)) {
						AlertClearCacheNotice();
					}
				} else {
					Global.g_locale = voice.get(Global.g_curLocalVoiceIndex);
					NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
					NrSettings.sharedInstance().speed = Global.g_speed;
					NrSettings.sharedInstance().saveSettings();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Writes the chosen online voice and speed to the book and saves it. It then deletes the
	 * book's stored audio through PageInfoList, resets the in-memory records to match, and makes
	 * the same voice and speed the defaults in NrSettings. ClearDBPageInfo runs after the book
	 * fields change because it reads speaker, speed and version from Global.g_book.
	 */
	private void saveOnlineSettings() {
		Global.g_book.speaker = String.valueOf(Global.g_curOnlineVoiceIndex);
		Global.g_book.speed = String.valueOf(Global.g_speed);
		BookList.sharedInstance().updateABook(Global.g_book);
		PageInfoList.sharedInstance().deleteBooksAudio(Global.g_book._id.toString());
		ClearDBPageInfo();
		NrSettings.sharedInstance().Onlinespeaker = String.valueOf(Global.g_curOnlineVoiceIndex);
		NrSettings.sharedInstance().speed = Global.g_speed;
		NrSettings.sharedInstance().saveSettings();
	}


	/**
	 * Bottom sheet with switch, display, upload and cancel rows, each 8.75% of the screen height
	 * tall. The display row replaces it with a second sheet for the font switch, font size and the
	 * four themes, whose selected swatch follows Global.g_theme.
	 */
	private void advancedSettingsDialog() {
		final Dialog dialog = new Dialog(this, R.style.DialogSlideAnim);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);
		window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_read_more);

		LinearLayout switch_linearLayout = (LinearLayout) dialog.findViewById(R.id.switch_linearLayout);
		switch_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.width, (int) (MainActivity.height * 0.0875)));
		switch_linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		LinearLayout display_linearLayout = (LinearLayout) dialog.findViewById(R.id.display_linearLayout);
		display_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.width, (int) (MainActivity.height * 0.0875)));
		display_linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				final Dialog dialog = new Dialog(ReaderActivityBak2.this, R.style.DialogSlideAnim);
				Window window = dialog.getWindow();
				WindowManager.LayoutParams wlp = window.getAttributes();
				wlp.gravity = Gravity.BOTTOM;
				wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				window.setAttributes(wlp);
				window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setContentView(R.layout.dialog_display_settings);

				LinearLayout font_linearLayout = (LinearLayout) dialog.findViewById(R.id.font_layout);
				font_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.width, (int) (MainActivity.height * 0.0875)));
				LinearLayout color_linearLayout = (LinearLayout) dialog.findViewById(R.id.color_layout);
				color_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.width, (int) (MainActivity.height * 0.0875)));
				SwitchCompat scFontName = (SwitchCompat) dialog.findViewById(R.id.font_switch);
				scFontName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The switch is on for the non-default font, so isChecked is inverted.
						switchDefaultFontName(!isChecked);
					}

				});

				ImageView ivSizeDown = (ImageView) dialog.findViewById(R.id.imageView23);
				ImageView ivSizeUp = (ImageView) dialog.findViewById(R.id.imageView24);
				RelativeLayout layoutSizeDown = (RelativeLayout) dialog.findViewById(R.id.down_size_area);
				RelativeLayout layoutSizeUp = (RelativeLayout) dialog.findViewById(R.id.up_size_area);
				layoutSizeDown.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setWebPageFontSize(NrSettings.sharedInstance().fontSize - 1);
					}
				});

				layoutSizeUp.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setWebPageFontSize(NrSettings.sharedInstance().fontSize + 1);
					}
				});
				ImageView ivBackgroundWhite = (ImageView) dialog.findViewById(R.id.imageView28);
				ImageView ivBackgroundYellow = (ImageView) dialog.findViewById(R.id.imageView30);
				ImageView ivBackgroundGray = (ImageView) dialog.findViewById(R.id.imageView31);
				ImageView ivBackgroundBlack = (ImageView) dialog.findViewById(R.id.imageView29);

				switch (Global.g_theme) {
					case 1:
						ivBackgroundWhite.setImageResource(R.mipmap.color1_selete);
						ivBackgroundYellow.setImageResource(R.mipmap.color2_normal);
						ivBackgroundGray.setImageResource(R.mipmap.color3_normal);
						ivBackgroundBlack.setImageResource(R.mipmap.color4_normal);
						break;
					case 2:
						ivBackgroundWhite.setImageResource(R.mipmap.color1_normal);
						ivBackgroundYellow.setImageResource(R.mipmap.color2_selete);
						ivBackgroundGray.setImageResource(R.mipmap.color3_normal);
						ivBackgroundBlack.setImageResource(R.mipmap.color4_normal);
						break;
					case 3:
						ivBackgroundWhite.setImageResource(R.mipmap.color1_normal);
						ivBackgroundYellow.setImageResource(R.mipmap.color2_normal);
						ivBackgroundGray.setImageResource(R.mipmap.color3_selete);
						ivBackgroundBlack.setImageResource(R.mipmap.color4_normal);
						break;
					case 4:
						ivBackgroundWhite.setImageResource(R.mipmap.color1_normal);
						ivBackgroundYellow.setImageResource(R.mipmap.color2_normal);
						ivBackgroundGray.setImageResource(R.mipmap.color3_normal);
						ivBackgroundBlack.setImageResource(R.mipmap.color4_selete);
						break;
					default:
						ivBackgroundWhite.setImageResource(R.mipmap.color1_selete);
						ivBackgroundYellow.setImageResource(R.mipmap.color2_normal);
						ivBackgroundGray.setImageResource(R.mipmap.color3_normal);
						ivBackgroundBlack.setImageResource(R.mipmap.color4_normal);
						break;
				}

				ivBackgroundWhite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ivBackgroundWhite.setImageResource(R.mipmap.color1_selete);
						ivBackgroundYellow.setImageResource(R.mipmap.color2_normal);
						ivBackgroundGray.setImageResource(R.mipmap.color3_normal);
						ivBackgroundBlack.setImageResource(R.mipmap.color4_normal);

						setWebPageBackgroundColor(1);
					}
				});
				ivBackgroundYellow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ivBackgroundWhite.setImageResource(R.mipmap.color1_normal);
						ivBackgroundYellow.setImageResource(R.mipmap.color2_selete);
						ivBackgroundGray.setImageResource(R.mipmap.color3_normal);
						ivBackgroundBlack.setImageResource(R.mipmap.color4_normal);

						setWebPageBackgroundColor(2);
					}
				});
				ivBackgroundGray.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ivBackgroundWhite.setImageResource(R.mipmap.color1_normal);
						ivBackgroundYellow.setImageResource(R.mipmap.color2_normal);
						ivBackgroundGray.setImageResource(R.mipmap.color3_selete);
						ivBackgroundBlack.setImageResource(R.mipmap.color4_normal);

						setWebPageBackgroundColor(3);
					}
				});
				ivBackgroundBlack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ivBackgroundWhite.setImageResource(R.mipmap.color1_normal);
						ivBackgroundYellow.setImageResource(R.mipmap.color2_normal);
						ivBackgroundGray.setImageResource(R.mipmap.color3_normal);
						ivBackgroundBlack.setImageResource(R.mipmap.color4_selete);

						setWebPageBackgroundColor(4);
					}
				});

				dialog.show();


			}
		});

		LinearLayout upload_linearLayout = (LinearLayout) dialog.findViewById(R.id.upload_layout);
		upload_linearLayout.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.width, (int) (MainActivity.height * 0.0875)));
		upload_linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uploading needs a login. Tokens are copied from config to Global first, and RTF
				// books send their original sourcePath instead of the converted text. Without a
				// login the login screen opens instead. The sheet closes in both cases.
				if (config.isLoginSuccess()) {
					Global.g_Requesttoken = config.getrequesttoken();
					Global.g_Usertoken = config.getUsertoken();
					//upload data
					String[] paths;
					if (Global.g_book.type.toLowerCase().equals("rtf")) {
						paths = new String[]{Global.g_book.sourcePath};
					} else {
						paths = new String[]{Global.g_book.localPath};
					}
					new UploadtoAWS(ReaderActivityBak2.this, uploadlistener, true, "Uploading\ufffd\ufffd").execute(paths);
				} else {
					Intent accountIntent = new Intent();
					accountIntent.setClass(ReaderActivityBak2.this, LoginActivity.class);
					startActivity(accountIntent);
				}
				dialog.dismiss();
			}
		});

		// The upload row is hidden for EPUB books and for books that already have a urlBookID.
		if (Global.g_book.type.toLowerCase().equals("epub")) {
			upload_linearLayout.setVisibility(View.GONE);
		} else if(Global.g_book.urlBookID != null) {
			upload_linearLayout.setVisibility(View.GONE);
		}else{
			upload_linearLayout.setVisibility(View.VISIBLE);
		}

		Button btnCancel = (Button) dialog.findViewById(R.id.read_cancel_button);
		btnCancel.setLayoutParams(new LinearLayout.LayoutParams(MainActivity.width, (int) (MainActivity.height * 0.0875)));
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	private TTSLocalManage.TTSManageCallback localTTSManageCB = new TTSLocalManage.TTSManageCallback() {
		@Override
		public void ttsStartWithIndex(Integer index) {
			// The TTS manager reports indices within the page, so the sentence count of earlier
			// pages is added before highlighting. Sentence 2 of page 1 after a 3-sentence page
			// highlights index 5.
			int sentenceIndex = 0;
			for (int i = 0; i != _mCurPageIndex_Read; i++) {
				sentenceIndex += _mBookPages.get(i).getmSentences().size();
			}

			Log.d("hilight:", sentenceIndex + "-" + _mCurPageIndex_Read);
			WebReaderManage.sharedInstance().hilightSentence(index + sentenceIndex);
			if (_mCurSentenceIndex_Read < _mAllSentenceCountInCurPage) {
				_mCurSentenceIndex_Read = index;
				updateTestUI();
			}

		}

		@Override
		public void ttsFinishWithIndex(Integer index) {

			Log.e("tts play:", String.valueOf(index));
		}

		// When a page's sentences are done, reading moves on to the next page's first sentence and
		// continues. After the last page, the position returns to page 0 sentence 0 and reading
		// stops with the play icon restored.
		@Override
		public void ttsAllFinish() {

			Log.e("tts play:", "finish");
			_mCurPageIndex_Read++;
			if (_mCurPageIndex_Read > _mAllPageCount - 1) {
				_mCurPageIndex_Read = 0;
				_mCurSentenceIndex_Read = 0;
				_mReadstate = 0;
				handler.sendEmptyMessage(2);
			} else {
				calpageandsen();
				_mCurSentenceIndex_Read = 0;
				playLocalTTS(_mCurSentenceIndex_Read);
				_mCurPageText = _mBookPages.get(_mCurPageIndex_Read).getmText();
				_mAllSentenceCountInCurPage = _mBookPages.get(_mCurPageIndex_Read).getmSentences().size();
				updateTestUI();
			}
		}
	};


	/**
	 * Refreshes the page total and the current page's sentence count. _mCurPageIndex_Read has to
	 * be in range before this is called.
	 */
	private void calpageandsen() {

		this._mAllPageCount = _mBookPages.size();
		this._mAllSentenceCountInCurPage = _mBookPages.get(this._mCurPageIndex_Read).getmSentences().size();

	}


	/**
	 * 初始化音频文件
	 */
	public List<PageAudioInfo> InitOnlineAudioTable() {
		// Creates one record per sentence in page-then-sentence order, so a record's position
		// equals its whole-book index from getWholeSenIndex. Pages of 3 and 4 sentences yield 7
		// records, and record 4 is page 1 sentence 1. Each record starts at convertstatus -1 with
		// the book's voice name, speed and version.
		List<PageAudioInfo> _pageAudioList = new ArrayList<PageAudioInfo>();
		for (int i = 0; i < _mAllPageCount; i++) {
			for (int j = 0; j < _mBookPages.get(i).getmSentences().size(); j++) {

				PageAudioInfo _pageAudioInfo = new PageAudioInfo();
				_pageAudioInfo.BookId = Global.g_book._id.toString();
				_pageAudioInfo.PageIndex = i;
				_pageAudioInfo.SentenceIndex = j;
				_pageAudioInfo.convertstatus = -1;
				_pageAudioInfo.speaker = Global.g_OnlineVoices.get(Global.g_book.speaker.equals("-1") ? Global.g_curOnlineVoiceIndex : Integer.valueOf(Global.g_book.speaker)).voiceName;
				_pageAudioInfo.Speed = Global.g_book.speed;
				_pageAudioInfo.version = Global.g_book.version;
				_pageAudioList.add(_pageAudioInfo);

			}

		}
		return _pageAudioList;
	}

	private void assembleAudioList() {
		List<Audio> _mAudioList = Global.g_book.getAudios();
		if (_mAudioList.size() == 0) {
			//如果第一次添加音频队列
			for (int i = 0; i < _mAllPageCount; i++) {
				Audio _mAudio = new Audio();
				String _mFileName = Global.g_book._id + "-" + String.valueOf(i) + ".mp3";
				String _mReadText = _mBookPages.get(i).getmText();
				_mAudio.bookID = Global.g_book._id;
				_mAudio.pageIndex = i;
				_mAudio.text = _mReadText;
				_mAudio.status = "newadd";
				_mAudio.audioPath = getSDPath() + "/naturalreader/mp3/" + _mFileName;
				_mAudio.cTime = new Date(System.currentTimeMillis());
				BookList.sharedInstance().addAnAudioToBook(Global.g_book, _mAudio);            //音频内容，添加一个音频文件
				OnlineTTSManage.sharedInstance().tasks.add(_mAudio);
			}
		} else {
			for (int i = 0; i < _mAllPageCount && i < _mAudioList.size(); i++) {
				String _mReadText = _mBookPages.get(i).getmText();
				_mAudioList.get(i).text = _mReadText;
			}
			OnlineTTSManage.sharedInstance().tasks = _mAudioList;
		}
		OnlineTTSManage.sharedInstance().convertWithStackSize(Global.g_book, 1);

	}

	class DownloadReceiver extends BroadcastReceiver {                //把音频文件负责更新，修改
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast carries a PageAudioInfo. It is handled only if its book id, version
			// and voice name match the open book, so results for another book, or from before a
			// voice or speed change, are ignored.
			PageAudioInfo pai = (PageAudioInfo) intent.getExtras().getSerializable("PageAudioInfo");
			if (pai.BookId.equals(Global.g_book._id.toString()) && pai.version == Global.g_book.version && pai.speaker.equals(Global.g_OnlineVoices.get(Global.g_book.speaker.equals("-1") ? Global.g_curOnlineVoiceIndex : Integer.valueOf(Global.g_book.speaker)).voiceName)) {
				if (action.equals("my_download_progress")) {
					// Progress updates the text only when it belongs to the sentence being waited
					// on.
					if (pai.BookId.equals(Global.g_book._id.toString()) && pai.PageIndex == _mCurPageIndex_Read && pai.SentenceIndex == _mCurSentenceIndex_Read) {
						int pro = intent.getExtras().getInt("progress");
						tvRequest.setText("Downloading " + pro + "%");

					}
				} else if (action.equals("my_download_success")) {
					Toast.makeText(ReaderActivityBak2.this, "\ufffd\ufffd\ufffd\u0633\u0279\ufffd", Toast.LENGTH_SHORT).show();
					// Success marks the record downloaded and stores its file. If the downloading
					// area is showing and the file is for the current sentence, playback starts
					// through clickSentenceIndex; otherwise the next missing sentence is queued.
					Global.g_DBPageInfo.get(getWholeSenIndex(pai.PageIndex, pai.SentenceIndex)).convertstatus = 2;
					Global.g_DBPageInfo.get(getWholeSenIndex(pai.PageIndex, pai.SentenceIndex)).mp3address = pai.mp3address;
					if (Global.g_isOnlineAudio && layoutRequest.getVisibility() == View.VISIBLE) {
						if (pai.BookId.equals(Global.g_book._id.toString()) && pai.PageIndex == _mCurPageIndex_Read && pai.SentenceIndex == _mCurSentenceIndex_Read) {
							clickSentenceIndex(getWholeSenIndex(_mCurPageIndex_Read, _mCurSentenceIndex_Read));
						} else {
							AddUnDownloadAudioListInWaitingList(1, 5);
						}
					}

				} else if (action.equals("my_download_fail")) {
					// Failure and busy both reset the record to -1 so a later queue fill can try
					// it again. The toast and the play icon appear only when the record is the
					// current sentence.
					Global.g_DBPageInfo.get(getWholeSenIndex(pai.PageIndex, pai.SentenceIndex)).convertstatus = -1;
					if (pai.BookId.equals(Global.g_book._id.toString()) && pai.PageIndex == _mCurPageIndex_Read && pai.SentenceIndex == _mCurSentenceIndex_Read) {
						Toast.makeText(ReaderActivityBak2.this, "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd", Toast.LENGTH_SHORT).show();
						handler.sendEmptyMessage(2);
					}
				} else if (action.equals("my_download_cancel")) {
				} else if (action.equals("my_download_busy")) {
					Global.g_DBPageInfo.get(getWholeSenIndex(pai.PageIndex, pai.SentenceIndex)).convertstatus = -1;
					if (pai.BookId.equals(Global.g_book._id.toString()) && pai.PageIndex == _mCurPageIndex_Read && pai.SentenceIndex == _mCurSentenceIndex_Read) {
						Toast.makeText(ReaderActivityBak2.this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00e6", Toast.LENGTH_SHORT).show();
						handler.sendEmptyMessage(2);
					}
				}


			}

		}
	}
}
