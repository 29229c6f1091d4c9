/*
 * Shows the user's saved documents as a pull-to-refresh list or a thumbnail grid, and tracks the
 * download and install of a high-definition voice. Each refresh rebuilds the shared
 * AppExtend.documentdatas list from BookList's books, keeping those that pass the saved filter. It
 * then sorts the list, hands fresh adapters to both views and picks which voice status banner to
 * show. Tapping a document copies voice settings into Global and starts ReaderActivity; a cloud
 * book not yet fetched is downloaded first. Voice broadcasts drive three status layouts, and a
 * worker thread unzips and checks the voice file, reporting back to a Handler by message code.
 */
package com.talnerio.naturalreader.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.talnerio.naturalreader.Bean.AppExtend;
import com.talnerio.naturalreader.Bean.DocumentDataModel;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.RequestToken;
import com.talnerio.naturalreader.Bean.UserCloudArticle;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.CereTTSConvertService;
import com.talnerio.naturalreader.DataModule.CereVoiceDownloadService;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.DataModule.LoadOnlineFileTask;
import com.talnerio.naturalreader.DataModule.NrSettings;
import com.talnerio.naturalreader.DataModule.TTSLocalManage;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.Utils.InputStreamUtils;
import com.talnerio.naturalreader.Utils.Md5;
import com.talnerio.naturalreader.Utils.ZIPUtil;
import com.talnerio.naturalreader.activities.MainActivity;
import com.talnerio.naturalreader.activities.ReaderActivity;
import com.talnerio.naturalreader.adapter.library.DocumentlistAdapter;
import com.talnerio.naturalreader.adapter.library.FilterSortListAdapter;
import com.talnerio.naturalreader.adapter.library.ThumbnailViewAdapter;
import com.talnerio.naturalreader.xlistview.XListView;
import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;
import com.radaee.util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nl.siegmann.epublib.epub.EpubReader;

/**
 * Acts as its own item-click listener for the document list and its own pull-to-refresh listener;
 * the View.OnClickListener method is empty, so buttons get separate listeners.
 */
public class NewLibraryFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener{

	/**
	 * State of the single cloud download in flight: the click handlers fill these before starting
	 * LoadOnlineFileTask, and loadurlListener.onSuccess reads them when the file arrives, so a
	 * second download started meanwhile overwrites the first one's target.
	 */
	private ProgressDialog pd;
	private Integer bid;
	private Book downloadbook;
	private String savefile;
	/**
	 * Set in onAttach, so it is available in onCreateView for registering the voice receiver and
	 * in onDestroyView for unregistering it.
	 */
	private Context context;

	private ConfigManager config=null;
	/**
	 * Three voice status banners: offer to download, download in progress, and installing; each
	 * code path that touches them makes at most one visible.
	 */
	private LinearLayout layoutDownloadHDVoice, layoutDownloading, layoutInstalling;
	private TextView tvProgress;
	private ProgressBar progressDownloading;

	/**
	 * Describes one expected expansion file by main/patch kind, version code and exact byte size,
	 * which together name and validate the file on storage.
	 */
	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	/**
	 * The single expansion file the app expects: a main file at version 49 of 102150772 bytes.
	 */
	private final static XAPKFile[] xAPKS = {
			new XAPKFile(
					true,
					49,
					102150772L
			)
	};

	/**
	 * Returns true only when every listed expansion file exists with its expected size. As a side
	 * effect it leaves the last checked bare file name in Global.g_obbfilename, which
	 * startsetupvoice later expands into a full path.
	 */
	boolean expansionFilesDelivered() {
		boolean ret=false;
		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(getActivity(), xf.mIsMain, xf.mFileVersion);
			Global.g_obbfilename=fileName;
			if (!Helpers.doesFileExist(getActivity(), fileName, xf.mFileSize, false))
				return ret;
		}
		ret=true;
		return ret;
	}

	/**
	 * Static, so it is decoded once per process; its width and height set the pixel size of every
	 * PDF thumbnail rendered below.
	 */
	static Bitmap m_def_pdf_icon = null;

	private boolean mIsDocument = Global.g_isDocument;
	private ImageView ivdialogback, btviewselect;
	private ListView lvsortfilterlist;
	/**
	 * Static so they outlive the view: isshowsort makes onCreateView reopen the sort/filter panel,
	 * issort tells a panel row click whether it is a sort or a filter choice, and isgridview picks
	 * the grid or the list on creation.
	 */
	private static boolean isshowsort=false,issort=true,isgridview=true;

	private FilterSortListAdapter listadapter;
	private XListView lvdoclist;
	private GridView gvthumblist;
	private RelativeLayout pull;
	private TextView tvFilter;

	/**
	 * Row under the last long press; set while the context menu is built and read when Delete is
	 * chosen.
	 */
	private DocumentDataModel docbean;

	private UserCloudArticle cloudart;
	private RequestToken requesttoken;

	/**
	 * Pull-to-refresh only rebuilds from local books; it does not contact the cloud service.
	 */
	public void onRefresh(){
		onLoad();
	}

	/**
	 * Left empty because load-more is switched off on the list in onCreateView.
	 */
	public void onLoadMore(){

	}

	/**
	 * Ends a refresh: stops the list's pull indicator, stamps the current time as the last refresh
	 * time, then rebuilds the documents. The cloud callbacks in getToken and getcloudBook also
	 * finish here, whatever their outcome.
	 */
	private void onLoad(){
		lvdoclist.stopRefresh();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String lastMod = formatter.format(new Date());
		lvdoclist.setRefreshTime(lastMod);
		refreshDocumentDatas();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Global.g_refresh lets other screens ask for one rebuild on return; it is cleared right away
	 * so the rebuild happens once. The completion prompt appears only when the HD voice files
	 * exist, the installed flag is set and the user has not yet answered the prompt.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (Global.g_refresh) {
			refreshDocumentDatas();
			Global.g_refresh = false;
			if (Global.CereVoiceISExist(Global.RECOMMEND_HD_VOICE_INDEX) && config.getCereVoiceflag() && config.getHintComplete() == false) {
				displayDownloadCompleteDialog();
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Matches the registration done in onCreateView, so the receiver lives exactly as long as
		// this view.
		context.unregisterReceiver(_voicedownloadReceiver);
		super.onDestroyView();
	}

	private void startDownloadVoice() {
		CereVoiceDownloadService.getInstance().startconvert();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Decoded before anything else because the PDF thumbnail code in refreshDocumentDatas
		// below sizes its bitmaps from this icon.
		if (m_def_pdf_icon == null) m_def_pdf_icon = BitmapFactory.decodeResource(getResources(), R.drawable.file03);

		View rootView = inflater.inflate(R.layout.activity_main1, container, false);

		config = ConfigManager.getConfigManager(getActivity());
		// Mirrors the saved sort index into AppExtend so the sort panel adapter can mark the
		// current choice.
		AppExtend.sortselect=config.getSortType();

		// Broadcasts reach this receiver on the main thread after this method returns, by which
		// time the status layouts below have been looked up.
		registervoicedownload();

		//language voice download layout
		layoutDownloadHDVoice = (LinearLayout)rootView.findViewById(R.id.layout_download_hd_voice);
		layoutDownloading = (LinearLayout)rootView.findViewById(R.id.layout_library_download);
		progressDownloading = (ProgressBar)rootView.findViewById(R.id.progressBar_library_download);
		layoutInstalling = (LinearLayout)rootView.findViewById(R.id.layout_library_installing);
		tvProgress = (TextView)rootView.findViewById(R.id.textView_hd_progress);
		// Tapping the offer banner switches straight to the downloading banner and starts the
		// download service; its progress broadcasts then fill in the bar.
		layoutDownloadHDVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutDownloadHDVoice.setVisibility(View.INVISIBLE);
				layoutInstalling.setVisibility(View.INVISIBLE);
				layoutDownloading.setVisibility(View.VISIBLE);
				startDownloadVoice();
			}
		});


		lvsortfilterlist=(ListView) rootView.findViewById(R.id.lvsortitems);

		String[] sortitems={"Date","Title","Size"};


		// A local adapter holding the sort names; it shadows the field of the same name, which
		// initsortlist fills instead.
		final FilterSortListAdapter listadapter=new FilterSortListAdapter(getActivity(),sortitems,true);
		lvsortfilterlist.setAdapter(listadapter);
		lvsortfilterlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> view, View itemView, int position,
									long id) {
				// A sort choice is only a reorder of the current list, so ChangeSortCondition is
				// enough; a filter choice changes which books are included, so the list has to be
				// rebuilt from BookList.
				if(issort){
					config.setSortType(position);
					AppExtend.sortselect=position;
					// Setting the adapter again rebuilds the panel rows after AppExtend.sortselect
					// changes.
					lvsortfilterlist.setAdapter(listadapter);
					ChangeSortCondition(position);
				}
				else{
					config.setFilterType(position);
					tvFilter.setText(AppExtend.filteritems[config.getFilterType()]);
					refreshDocumentDatas();
				}
			}
		});
		lvsortfilterlist.setVisibility(View.GONE);
		ivdialogback = (ImageView) rootView.findViewById(R.id.ivdialogback);
		ivdialogback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the dimmed backdrop closes the panel without changing the sort or
				// filter.
				ivdialogback.setVisibility(View.GONE);
				lvsortfilterlist.setVisibility(View.GONE);
				isshowsort = false;
			}
		});
		// Reopens the panel when it was open as the previous view was destroyed.
		if(isshowsort)
			initsortlist(issort);

		btviewselect=(ImageView) rootView.findViewById(R.id.btviewselect);
		lvdoclist = (XListView) rootView.findViewById(R.id.lvdoclist);
		lvdoclist.setOnItemClickListener(this);
		lvdoclist.setXListViewListener(this);
		// Long presses on document rows open a one-item Delete menu.
		registerItemContextMenu();

		lvdoclist.setPullLoadEnable(false);

		gvthumblist = (GridView) rootView.findViewById(R.id.gvthumblist);
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Columns that fit the screen: the fixed thumbnail width is scaled from
		// density-independent to real pixels and divided into the screen width. On a 1080 px wide,
		// 480 dpi screen (factor 3) with a fixed width of 120, that is 1080 / 360 = 3 columns of
		// 360 px each. Any result of five or more, and also zero, uses a fifth of the screen.
		int _numCols = MainActivity.width / (int) (Global.Thumbnail_Width_FIX * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
		switch(_numCols) {
			case 1:
				Global.Thumbnail_Width = MainActivity.width;
				break;
			case 2:
				Global.Thumbnail_Width = MainActivity.width / 2;
				break;
			case 3:
				Global.Thumbnail_Width = MainActivity.width / 3;
				break;
			case 4:
				Global.Thumbnail_Width = MainActivity.width / 4;
				break;
			default:
				Global.Thumbnail_Width = MainActivity.width / 5;
				break;
		};
		// Thumbnails keep a 3:4 width-to-height shape, so a 360 px column gives 480 px tall
		// thumbnails.
		Global.Thumbnail_height = Global.Thumbnail_Width * 4 / 3;
		gvthumblist.setColumnWidth(Global.Thumbnail_Width);
		// Must follow the lookups of the sort list, the backdrop and the status layouts, because
		// the refresh and ChangeSortCondition change their visibility.
		refreshDocumentDatas();

		gvthumblist.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
									long id) {
				// Grid positions index the document list directly; the list view below has to
				// subtract one for its header row.
				DocumentDataModel model = new DocumentDataModel();
				model = AppExtend.documentdatas.get(position);
				// Until the speech engine flag is set, a tap only shows the engine install prompt.
				if(!Global.g_isGoogleEngineInstall){
					alertInstallEyesFreeTTSData();
				}
				else{
					Book book = BookList.sharedInstance().findABook(Integer.valueOf(AppExtend.documentdatas.get(position).DocumentID));
					Global.g_book=book;
					try{
						// A cloud book still marked "newadd" has only its remote address in
						// localPath. The file is saved in the offline temp folder under the last
						// path segment, so an address ending in "/notes.pdf" becomes tempdir +
						// "/notes.pdf".
						if(book.source.toLowerCase().equals("cloud") && book.synStatus.toLowerCase().equals("newadd")){
							String downloadurl=book.localPath;
							int lastSlash=downloadurl.lastIndexOf("/");
							downloadurl.substring(lastSlash+1);
							String[] paths=new String[] { FileManager.getInstance().getOfflineTempDir() + "/" + downloadurl.substring(lastSlash+1), };
							savefile=paths[0];
							bid=book._id;
							downloadbook=book;
							savefile=paths[0];
							pd = new ProgressDialog(getActivity());
							pd.setCanceledOnTouchOutside(false);
							pd.setIcon(R.mipmap.ic_launcher);
							pd.setTitle("Downloading...");
							pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							pd.setIndeterminate(false);
							pd.setMax(100);
							pd.setCancelable(true);
							// The task gets the progress dialog to update while it downloads and
							// reports to loadurlListener; the dialog's Cancel button cancels the
							// task.
							final LoadOnlineFileTask task = new LoadOnlineFileTask(getActivity(),downloadurl,loadurlListener,pd);
							pd.setButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									task.cancel(true);
								}
							});
							task.execute(paths);
						}
						else
							checkBookToRead();
					}
					catch(Exception ex){
						// An exception raised while reading the book's fields or starting the
						// download turns into this toast instead of ending the app.
						Toast toast = Toast.makeText(getActivity(), "The article is not exsit.", Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		});

		// Restores the last chosen view mode and matching toggle icon.
		if(isgridview){
			lvdoclist.setVisibility(View.GONE);
			gvthumblist.setVisibility(View.VISIBLE);
			btviewselect.setImageResource(R.mipmap.list2);
		}
		else{
			lvdoclist.setVisibility(View.VISIBLE);
			gvthumblist.setVisibility(View.GONE);
			btviewselect.setImageResource(R.mipmap.list1);
		}
		RelativeLayout rlsorlist = (RelativeLayout) rootView.findViewById(R.id.rlsortlist);
		rlsorlist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both panel buttons set isshowsort so the panel comes back if the view is
				// recreated while it is open.
				isshowsort=true;
				initsortlist(true);
			}
		});
		tvFilter = (TextView)rootView.findViewById(R.id.alltxtview);
		// The filter label comes from AppExtend.filteritems at the saved filter index.
		tvFilter.setText(AppExtend.filteritems[config.getFilterType()]);
		RelativeLayout rlfilterlist = (RelativeLayout) rootView.findViewById(R.id.rlfilterlist);
		rlfilterlist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isshowsort=true;
				initsortlist(false);
			}
		});
		// Switching needs no reload because ChangeSortCondition gives both views an adapter over
		// the same list each time.
		btviewselect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isgridview){
					isgridview=true;
					lvdoclist.setVisibility(View.GONE);
					gvthumblist.setVisibility(View.VISIBLE);
					btviewselect.setImageResource(R.mipmap.list2);
				}
				else{
					isgridview=false;
					lvdoclist.setVisibility(View.VISIBLE);
					gvthumblist.setVisibility(View.GONE);
					btviewselect.setImageResource(R.mipmap.list1);
				}
			}
		});

		return rootView;
	}

	/**
	 * When the voice is not yet installed, sends the same success broadcast a finished download
	 * would send, with progress 100 and the expansion file's full path, so the receiver's
	 * unzip-and-check path installs from the expansion file. Global.g_obbfilename must already
	 * hold the bare name set by expansionFilesDelivered.
	 */
	private void startsetupvoice(){
		if(!Global.CereVoiceISExist(Global.RECOMMEND_HD_VOICE_INDEX) || !config.getCereVoiceflag()) {
			Intent intent = new Intent();
			intent.setAction("voice_download_success");
			intent.putExtra("progress", 100);
			Global.g_obbfilename = Helpers.generateSaveFileName(this.getActivity(), Global.g_obbfilename);
			intent.putExtra("filename", Global.g_obbfilename);
			this.getActivity().sendBroadcast(intent);
		}
	}

	private void registerItemContextMenu(){

		lvdoclist.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The list counts its header as position 0, so position 1 is the first document
				// and the index into documentdatas is position - 1.
				AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;

				int mListPos = adapterMenuInfo.position;
				docbean=AppExtend.documentdatas.get(mListPos-1);
				menu.setHeaderTitle(docbean.Title);
				menu.add(0,0,0,"Delete");
			}
		});
	}

	/**
	 * Item id 0 is Delete. It deletes the book recorded in docbean while the menu was built, not
	 * the one in the menu info, then rebuilds the list so the row disappears.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId()){
			case 0:

				Book book = BookList.sharedInstance().findABook(Integer.valueOf(docbean.DocumentID));
				if(book!=null){
					BookList.sharedInstance().deleteABook(book);
				}
				refreshDocumentDatas();
				break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * The parameter shadows the static flag; assigning through this stores it so later row clicks
	 * know which mode the panel is in.
	 */
	private void initsortlist(boolean issort){
		this.issort=issort;
		lvsortfilterlist.setVisibility(View.VISIBLE);
		String[] sortitems={"Date","Title","Size"};
		// These names must stay in the same order as cases 0 to 7 of the filter switch in
		// getdocumentdatas.
		String[] filteritems={"All","Unread","Input","Webpage","Dropbox","OneDrive","Google Drive","Sync"};
		if(issort){
			listadapter=new FilterSortListAdapter(getActivity(),sortitems,issort);
		}
		else{
			listadapter=new FilterSortListAdapter(getActivity(),filteritems,issort);
		}
		lvsortfilterlist.setAdapter(listadapter);
		ivdialogback.setVisibility(View.VISIBLE);
		// The backdrop is shown at 40% opacity under the panel and closes it when tapped.
		ivdialogback.setAlpha((float) 0.4);
	}

	/**
	 * Chooses the display title by source: Input and sync books get a name derived from their
	 * local path, cloud books show sourcePath, which savearticle fills with the decoded article
	 * name, RTF files use the source path's file name, and everything else uses the local file
	 * name. Only "Input" is matched case-sensitively.
	 */
	private String gettitle(Book book){
		if(book.source.equals("Input") )
			return Fileutils.getInputFile(book.localPath);
		else if(book.source.toLowerCase().equals("sync"))
			return Fileutils.getsyncName(book.localPath);
		else if(book.source.toLowerCase().equals("cloud")){
			// Both branches return the same value, so a cloud book's title does not depend on its
			// download state.
			if(book.synStatus.equals("newadd"))
				return book.sourcePath;
			else
				return book.sourcePath;
		}
		else{
			if(Fileutils.getExtensionName(book.sourcePath).toLowerCase().equals("rtf"))
				return Fileutils.getFileName(book.sourcePath);
			else
				return Fileutils.getFileName(book.localPath);
		}
	}

	/**
	 * Rebuilds and sorts the documents, which also resets both adapters and hides the panel, then
	 * chooses the voice banner. Without the voice files, service flag 0 shows the offer (only if
	 * the hint setting is on), flags 1 to 3 show the downloading banner, and other values leave
	 * the banners as they were. With the files present but not marked installed, the installing
	 * banner stays up.
	 */
	private void refreshDocumentDatas() {
		AppExtend.documentdatas = getdocumentdatas();
		ChangeSortCondition(config.getSortType());
		if(!Global.CereVoiceISExist(Global.RECOMMEND_HD_VOICE_INDEX)){
			try{
				if(CereVoiceDownloadService.getInstance().getFlag() == 0){
					if(config.getHintDownload()){
						layoutDownloadHDVoice.setVisibility(View.VISIBLE);
					}
					else{
						layoutDownloadHDVoice.setVisibility(View.INVISIBLE);
					}
					layoutDownloading.setVisibility(View.INVISIBLE);
					layoutInstalling.setVisibility(View.INVISIBLE);
				}
				else if(CereVoiceDownloadService.getInstance().getFlag() > 0 && CereVoiceDownloadService.getInstance().getFlag() < 4){
					layoutDownloadHDVoice.setVisibility(View.INVISIBLE);
					layoutDownloading.setVisibility(View.VISIBLE);
					layoutInstalling.setVisibility(View.INVISIBLE);
				}
			}
			catch (Exception ex) {
				if(config.getHintDownload()){
					layoutDownloadHDVoice.setVisibility(View.VISIBLE);
				}
				else{
					layoutDownloadHDVoice.setVisibility(View.INVISIBLE);
				}
				layoutDownloading.setVisibility(View.INVISIBLE);
				layoutInstalling.setVisibility(View.INVISIBLE);
			}
		}
		else {
			if (!config.getCereVoiceflag()) {
				layoutDownloadHDVoice.setVisibility(View.INVISIBLE);
				layoutDownloading.setVisibility(View.INVISIBLE);
				layoutInstalling.setVisibility(View.VISIBLE);
			} else {
				layoutDownloadHDVoice.setVisibility(View.INVISIBLE);
				layoutDownloading.setVisibility(View.INVISIBLE);
				layoutInstalling.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Builds one model per book and then applies the saved filter, so covers are still made for
	 * books the filter drops. A cover is rendered only once: its saved path is stored in the book
	 * through updateABook, and later passes just decode that file.
	 */
	private ArrayList<DocumentDataModel> getdocumentdatas() {
		ArrayList<DocumentDataModel> documentdatas = new ArrayList<DocumentDataModel>();
		List<Book> books = BookList.sharedInstance().getBooks();
		for (int i = 0; i < books.size(); i++) {
			try{
				DocumentDataModel docdata = new DocumentDataModel();
				docdata.Opened = true;
				docdata.ProgressByRead = books.get(i).readper;
				docdata.Title = gettitle(books.get(i));
				docdata.DocumentID = books.get(i)._id.toString();
				docdata.format = books.get(i).type;
				docdata.CreateTime = books.get(i).cTime;
				// Cloud books report size 0, so they sort last when sorting by size.
				if(books.get(i).source.toLowerCase().equals("cloud"))
					docdata.FileSize=0;
				else{
					docdata.FileSize = books.get(i).filesize;
				}

				if(docdata.format.toLowerCase().equals("epub")){
					if(books.get(i).coverpath==null){
						if(books.get(i).localPath.length()>22){
							if(books.get(i).localPath.substring(0, 22).equals("file:///android_asset/")) {
								docdata.coverimage = getcoverimageFromAsset(books.get(i).localPath);
							}
							else {
								docdata.coverimage = getcoverimage(books.get(i).localPath);
							}
						}
						else{
							docdata.coverimage = getcoverimage(books.get(i).localPath);
						}
						Book book = books.get(i);
						// Only a successful cover is saved; if it is null, the next refresh tries
						// again.
						if(docdata.coverimage!=null){
							book.coverpath=Global.saveMyBitmap(docdata.coverimage);
							BookList.sharedInstance().updateABook(book);
						}
					}
					else{
						docdata.coverimage=BitmapFactory.decodeFile(books.get(i).coverpath);
					}
				}
				if(docdata.format.toLowerCase().equals("pdf")){
					if(books.get(i).coverpath==null){
						if(books.get(i).localPath.length()>22){
							if(books.get(i).localPath.substring(0, 22).equals("file:///android_asset/")) {
								docdata.coverimage = getBitmapFromPDFAsset(books.get(i).localPath);
							}
							else {
								docdata.coverimage = getBitmapFromPDFPath(books.get(i).localPath);
							}
						}
						else{
							docdata.coverimage = getBitmapFromPDFPath(books.get(i).localPath);
						}
						Book book = books.get(i);
						if(docdata.coverimage!=null){
							book.coverpath=Global.saveMyBitmap(docdata.coverimage);
							BookList.sharedInstance().updateABook(book);
						}
					}
					else{
						docdata.coverimage=BitmapFactory.decodeFile(books.get(i).coverpath);
					}
				}

				// Filter indexes match the panel names: 1 keeps books with zero read progress, 2
				// to 6 match one exact source string each, and 7 keeps both cloud books and sync
				// books, the latter matched without regard to case. Any other index keeps nothing.
				switch(config.getFilterType()){
					case 0:
						documentdatas.add(docdata);
						break;
					case 1:
						if(books.get(i).readper==0)
							documentdatas.add(docdata);
						break;
					case 2:
						if(books.get(i).source.equals("Input"))
							documentdatas.add(docdata);
						break;
					case 3:
						if(books.get(i).source.equals("Webpage"))
							documentdatas.add(docdata);
						break;
					case 4:
						if(books.get(i).source.equals("Dropbox"))
							documentdatas.add(docdata);
						break;
					case 5:
						if(books.get(i).source.equals("Onedrive"))
							documentdatas.add(docdata);
						break;
					case 6:
						if(books.get(i).source.equals("GoogleDrive"))
							documentdatas.add(docdata);
						break;
					case 7:
						if(books.get(i).source.equals("cloud") || books.get(i).source.equalsIgnoreCase("sync")){
							documentdatas.add(docdata);
						}
						break;
				}
			}catch(Exception ex){
				// A book that can't be listed is left out; the books after it are still listed.
			}
		}
		return documentdatas;
	}

	/**
	 * Renders page 0 of a PDF file into a bitmap the size of the default icon, or returns null if
	 * the file cannot be opened. With a 120x160 icon and a 612x792 page, ratiox is 120/612 and
	 * ratioy 160/792, so the page is stretched to fill the whole bitmap and every offset works out
	 * to 0.
	 */
	private Bitmap getBitmapFromPDFPath(String _path){
		Bitmap tmpBmp = m_def_pdf_icon;
		Document doc = new Document();
		Page tmpPage;
		Bitmap bmp = null;
		String thumbName = null;
		Page page;
		if (doc.Open(_path, null) == 0){
			page = doc.GetPage(0);
			tmpPage = page;
			float w = doc.GetPageWidth(0);
			float h = doc.GetPageHeight(0);
			int iw = tmpBmp.getWidth();
			int ih = tmpBmp.getHeight();
			try {
				bmp = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
				bmp.eraseColor(Color.TRANSPARENT);
				float ratiox = iw / w;
				float ratioy = ih / h;
				// The page is drawn in full only when RenderThumb returns false.
				if( !page.RenderThumb(bmp) )
				{
					Canvas canvas = new Canvas(bmp);
					Paint paint = new Paint();
					paint.setARGB(255, 255, 255, 255);
					canvas.drawRect((iw - w * ratiox) / 2, (ih - h * ratioy) / 2, (iw + w * ratiox) / 2, (ih + h * ratioy) / 2, paint);
					// The y scale is negated and the origin set at the bitmap's bottom edge
					// because PDF page coordinates grow upward while bitmap rows grow downward.
					Matrix mat = new Matrix(ratiox, -ratioy, (iw - w * ratiox) / 2, (ih + h * ratioy) / 2);
					page.RenderToBmp(bmp, mat);
					mat.Destroy();
					// A render that did not finish yields null instead of a partly drawn image.
					if( !tmpPage.RenderIsFinished() )
					{
						bmp.recycle();
						bmp = null;
					}
					else
					{
						if( com.radaee.pdf.Global.save_thumb_in_cache ) CommonUtil.saveThumb(getActivity(), thumbName, bmp);
					}
				}
				tmpBmp = bmp;
			} catch (Exception e) {
				page.Close();
				doc.Close();
				tmpBmp =  bmp;
			}
		}
		else tmpBmp =  null;
		return tmpBmp;
	}

	/**
	 * Asset version of getBitmapFromPDFPath: strips the 22-character asset prefix, reads the whole
	 * asset into memory and opens it from bytes. Returns null if the asset can't be read or
	 * opened.
	 */
	private Bitmap getBitmapFromPDFAsset(String _path){
		Bitmap tmpBmp = m_def_pdf_icon;
		String fileName=_path.substring(22);
		try {
			InputStream pdfInputStream = getActivity().getResources().getAssets().open(fileName);
			Document doc = new Document();
			Page tmpPage;
			Bitmap bmp = null;
			String thumbName = null;
			Page page;
			if (doc.OpenMem(InputStreamUtils.InputStreamTOByte(pdfInputStream), null) == 0){
				page = doc.GetPage(0);
				tmpPage = page;
				float w = doc.GetPageWidth(0);
				float h = doc.GetPageHeight(0);
				int iw = tmpBmp.getWidth();
				int ih = tmpBmp.getHeight();
				try {
					bmp = Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888);
					bmp.eraseColor(Color.TRANSPARENT);
					float ratiox = iw / w;
					float ratioy = ih / h;
					if( !page.RenderThumb(bmp) )
					{
						Canvas canvas = new Canvas(bmp);
						Paint paint = new Paint();
						paint.setARGB(255, 255, 255, 255);
						canvas.drawRect((iw - w * ratiox) / 2, (ih - h * ratioy) / 2, (iw + w * ratiox) / 2, (ih + h * ratioy) / 2, paint);
						Matrix mat = new Matrix(ratiox, -ratioy, (iw - w * ratiox) / 2, (ih + h * ratioy) / 2);
						page.RenderToBmp(bmp, mat);
						mat.Destroy();
						if( !tmpPage.RenderIsFinished() )
						{
							bmp.recycle();
							bmp = null;
						}
						else
						{
							if( com.radaee.pdf.Global.save_thumb_in_cache ) CommonUtil.saveThumb(getActivity(), thumbName, bmp);
						}
					}
					tmpBmp = bmp;
				} catch (Exception e) {
					page.Close();
					doc.Close();
					tmpBmp =  bmp;
				}
				return tmpBmp;
			}
			else {
				tmpBmp =  null;
				return null;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Together with unlock_file, a one-shot handshake on this fragment's monitor: if unlock came
	 * first, is_notified is consumed and lock returns at once; otherwise lock waits until unlock
	 * notifies it. An interrupt while waiting is swallowed.
	 */
	private synchronized void lock_file(){
		try{
			if( is_notified ){
				is_notified = false;
				return;
			}
			is_waitting = true;
			wait();
			is_waitting = false;
		}
		catch(Exception e){
		}
	}

	private synchronized void unlock_file(){
		if( is_waitting ) notify();
		else is_notified = true;
	}

	private boolean is_notified = false;
	private boolean is_waitting = false;

	/**
	 * Size in whole kilobytes from the stream's available() count, so 5000 bytes gives 4. Asset
	 * paths are opened through the asset manager; any I/O error gives 0.
	 */
	private int getfilesize(String filename){
		int size=0;
		try {
			InputStream f;
			if(filename.length()>22){
				if(filename.substring(0, 22).equals("file:///android_asset/")) {
					String fileName=filename.substring(22);
					f = getActivity().getResources().getAssets().open(fileName);
				}
				else {
					File text = new File(filename);
					f = new FileInputStream(text);
				}
			}
			else {
				File text = new File(filename);
				f = new FileInputStream(text);
			}

			size=f.available()/1024;
		}
		catch (IOException e) {
		}

		return size;
	}


	/**
	 * Parses a yyyy/MM/dd date and returns null when the text does not match.
	 */
	private Date getcreationdate(String dateText){
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");

		Date d = null;
		try {
			d = formatter.parse(dateText);
		} catch (ParseException e) {
		}
		return d;
	}

	/**
	 * Indexes 0, 1 and 2 sort by date, title and size; any other index leaves the order as it is.
	 * Either way both views get new adapters over the shared list and the panel closes, so callers
	 * do not need to do this themselves.
	 */
	public void ChangeSortCondition(int sortindex) {
		if (sortindex==0)
			this.sortbyCreateTime();
		else if (sortindex==1)
			this.sortbyTitle();
		else if (sortindex==2)
			this.sortbyFileSize();
		this.lvsortfilterlist.invalidateViews();
		ThumbnailViewAdapter adapter = new ThumbnailViewAdapter(this.getActivity(),
				AppExtend.documentdatas);
		gvthumblist.setAdapter(adapter);
		DocumentlistAdapter listadapter = new DocumentlistAdapter(this.getActivity(), AppExtend.documentdatas);
		lvdoclist.setAdapter(listadapter);
		isshowsort=false;
		ivdialogback.setVisibility(View.GONE);
		lvsortfilterlist.setVisibility(View.GONE);
	}

	private void sortbyCreateTime(){
		 Global.g_sort=0;
		 // Newest first, because o2 is compared with o1; Global.g_sort records the choice for
		 // other screens.
		 Collections.sort(AppExtend.documentdatas, new Comparator<DocumentDataModel>() {
		      @Override
		      public int compare(DocumentDataModel o1, DocumentDataModel o2) {
		        return o2.CreateTime.compareTo(o1.CreateTime);
		      }
		 });
	}


	private void sortbyTitle(){
	    Global.g_sort=1;
	    Collections.sort(AppExtend.documentdatas, new Comparator<DocumentDataModel>() {
		      @Override
		      public int compare(DocumentDataModel o1, DocumentDataModel o2) {
		        // Plain String.compareTo, so capitals sort before lowercase: "Zoo" comes before
		        // "apple".
		        return o1.Title.compareTo(o2.Title);
		      }
		});

	}

	private void sortbyFileSize(){
		Global.g_sort=2;
		Collections.sort(AppExtend.documentdatas, new Comparator<DocumentDataModel>() {
			@Override
			public int compare(DocumentDataModel o1, DocumentDataModel o2) {
				// Largest first; cloud books, which have size 0, end up last.
				return o2.FileSize - o1.FileSize;
			}
		});
	}

	/**
	 * Reads an EPUB file with epublib and decodes its cover image, logging the author and title
	 * along the way. Returns null when the book has no cover or reading fails.
	 */
	private Bitmap getcoverimage(String filename){
		try {
			Bitmap bitmap =null;
			File text = new File(filename);
			InputStream epubInputStream;

			epubInputStream = new FileInputStream(text);
			EpubReader epubReader=new EpubReader();
			nl.siegmann.epublib.domain.Book book = epubReader.readEpub(epubInputStream);

			// Log the book's authors
			Log.i("author", " : " + book.getMetadata().getAuthors());

			// Log the book's title
			Log.i("title", " : " + book.getTitle());

			if (book.getCoverImage() != null) {
				bitmap = BitmapFactory.decodeStream(book
								.getCoverImage().getInputStream());

				Log.i("epublib", "Coverimage is " + bitmap.getWidth() + " by "
						+ bitmap.getHeight() + " pixels");
			}
			return bitmap;
		} catch (IOException e) {
			Log.e("epublib exception", e.getMessage());
		}
		return null;

	}

	/**
	 * Same as getcoverimage but reads the EPUB from the app's assets after stripping the
	 * 22-character asset prefix.
	 */
	private Bitmap getcoverimageFromAsset(String filename){
		String fileName=filename.substring(22);
		try {
			Bitmap bitmap =null;
			InputStream epubInputStream;
			epubInputStream = getActivity().getResources().getAssets().open(fileName);
			EpubReader epubReader=new EpubReader();
			nl.siegmann.epublib.domain.Book book = epubReader.readEpub(epubInputStream);

			// Log the book's authors
			Log.i("author", " : " + book.getMetadata().getAuthors());

			// Log the book's title
			Log.i("title", " : " + book.getTitle());

			if (book.getCoverImage() != null) {
				bitmap = BitmapFactory.decodeStream(book
						.getCoverImage().getInputStream());

				Log.i("epublib", "Coverimage is " + bitmap.getWidth() + " by "
						+ bitmap.getHeight() + " pixels");
			}
			return bitmap;
		} catch (IOException e) {
			Log.e("epublib exception", e.getMessage());
		}
		return null;

	}

	/**
	 * Request 500 comes back from the store page opened by the engine prompt. Whatever the result,
	 * it opens the system screen for installing speech data and sets the engine flag so later taps
	 * open documents.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if(requestCode==500){
			Intent installIntent = new Intent();
			installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			startActivity(installIntent);
			Global.g_isGoogleEngineInstall=true;
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Stored here because onCreateView needs it to register the receiver and to read display
		// metrics.
		this.context = activity;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * OK opens the engine's store page with request code 500 so onActivityResult continues; Cancel
	 * also sets the engine flag, so the prompt does not return and taps go on to open documents.
	 */
	private void alertInstallEyesFreeTTSData(){
		AlertDialog.Builder alertInstall = new AlertDialog.Builder(context)
				.setTitle("Recommended TTS engine")
				.setMessage("Download Google TTS Engine")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(
								new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.google.android.tts")),
								500);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Global.g_isGoogleEngineInstall=true;
						dialog.dismiss();
					}
				});
		alertInstall.create().show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position,
							long id) {
		if(!Global.g_isGoogleEngineInstall){
			alertInstallEyesFreeTTSData();
		}
		else{
			// The list's header row takes position 0, so the first document is at position 1.
			Book book = BookList.sharedInstance().findABook(Integer.valueOf(AppExtend.documentdatas.get(position-1).DocumentID));
			Global.g_book=book;
			try{
				// Same download-or-open path as the grid's click handler above.
				if(book.source.toLowerCase().equals("cloud") && book.synStatus.toLowerCase().equals("newadd")){
					String downloadurl=book.localPath;
					int lastSlash=downloadurl.lastIndexOf("/");
					downloadurl.substring(lastSlash+1);
					String[] paths=new String[] { FileManager.getInstance().getOfflineTempDir() + "/" + downloadurl.substring(lastSlash+1), };
					savefile=paths[0];
					bid=book._id;
					downloadbook=book;
					savefile=paths[0];
					pd = new ProgressDialog(getActivity());
					pd.setCanceledOnTouchOutside(false);
					pd.setIcon(R.mipmap.ic_launcher);
					pd.setTitle("Downloading...");
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pd.setIndeterminate(false);
					pd.setMax(100);
					pd.setCancelable(true);
					final LoadOnlineFileTask task = new LoadOnlineFileTask(getActivity(),downloadurl,loadurlListener,pd);
					pd.setButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							task.cancel(true);
						}
					});
					task.execute(paths);
				}
				else
					checkBookToRead();
			}
			catch(Exception ex){
				Toast toast = Toast.makeText(getActivity(), "The article is not exsit.", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * On error, message 2 shows a failure toast. On success the book is marked "downloaded",
	 * localPath moves from the remote address to the saved file, speaker and speed are reset to
	 * "-1" and "0", the change is written, and the reader opens.
	 */
	private LoadOnlineFileTask.LoadOnlineFileTaskListener loadurlListener = new LoadOnlineFileTask.LoadOnlineFileTaskListener() {

		@Override
		public void onError(String errorMsg) {
			handler.sendEmptyMessage(2);
		}

		@Override
		public void onSuccess(String info) {
			Book book=downloadbook;
			downloadbook.synStatus="downloaded";
			book.localPath=savefile;
			book.speaker="-1";
			book.speed="0";
			// Called before updateABook, as savearticle does before addABook.
			BookList.sharedInstance().createDBHelper(getActivity());
			BookList.sharedInstance().updateABook(downloadbook);
			Global.g_book=downloadbook;
			checkBookToRead();
		}
	};

	/**
	 * Passes no extras; the click handlers and loadurlListener set Global.g_book before this runs.
	 */
	private void openBookToRead() {
		Intent it = new Intent();
		it.setClass(getActivity(), ReaderActivity.class);
		startActivity(it);
		getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	/**
	 * Voice settings are copied into Global before the reader starts.
	 */
	private void checkBookToRead() {
		setCurVoiceSettingsParma2();
		openBookToRead();
	}

	/**
	 * A saved speaker index is accepted when it is no larger than the last Google voice index and
	 * is either non-negative or -100 or below; indexes of -100 and below are kept as they are.
	 * With 5 Google voices, 3 and -150 pass while 7 and -1 fall back to the US-English voice,
	 * which is then saved.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setCurVoiceSettingsParma() {
		Global.g_voices = TTSLocalManage.sharedInstance().getVoices();
		if (NrSettings.sharedInstance().speaker <= Global.g_googlevoices.size() - 1 && (NrSettings.sharedInstance().speaker >= 0 || NrSettings.sharedInstance().speaker <= -100)) {
			if (NrSettings.sharedInstance().speaker <= -100) {
				Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
			}
			else {
				Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (Global.g_googlevoices.size() > 0) {
						Global.g_voice = Global.g_googlevoices.get(Global.getgooglevoiceindex(Global.g_googlevoices.get(Global.g_curLocalVoiceIndex).getName()));
					} else {
						Global.g_locale = Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName()));
					}
				} else
					Global.g_locale = Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName()));
			}
		} else {
			Global.g_curLocalVoiceIndex = Global.getlocal(Locale.US, Global.g_voices);
			NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
			NrSettings.sharedInstance().saveSettings();
			Global.g_locale = Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName()));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (Global.g_googlevoices.size() > 0) {
					Global.g_voice = Global.g_googlevoices.get(Global.getgooglevoiceindex(Global.g_googlevoices.get(Global.g_curLocalVoiceIndex).getName()));
				}
			}
		}
		Global.g_speed = NrSettings.sharedInstance().speed;
	}

	/**
	 * On first run (Patch_625 false) the saved speaker is replaced by the recommended voice and
	 * the flag is stored in config, so this happens once. Afterwards a Google-engine speaker is
	 * checked against the Google voice count on Lollipop or later or when Google voices exist, and
	 * against the local voice count otherwise, falling back to US English and saving it; other
	 * engines keep the saved index.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setCurVoiceSettingsParma2() {
		Global.g_voices = TTSLocalManage.sharedInstance().getVoices();
		if(!Global.Patch_625){
			Global.g_curLocalVoiceIndex = Global.setToRecommendVoice();
			NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
			NrSettings.sharedInstance().saveSettings();
			Global.Patch_625 = true;
			config.setPatch625(Global.Patch_625);
		}else{
			if(Global.getTTSEngineType(NrSettings.sharedInstance().speaker)==Global.ENGINE_GOOGLE ) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP || Global.g_googlevoices.size() > 0) {
					if (NrSettings.sharedInstance().speaker <= Global.g_googlevoices.size() - 1 && (NrSettings.sharedInstance().speaker >= 0 || NrSettings.sharedInstance().speaker <= -100)) {
						Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
					} else {
						Global.g_curLocalVoiceIndex = Global.getlocal(Locale.US, Global.g_voices);
						NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
						NrSettings.sharedInstance().saveSettings();
					}
					Global.g_voice  = Global.g_googlevoices.get(Global.getgooglevoiceindex(Global.g_googlevoices.get(Global.g_curLocalVoiceIndex).getName()));
				} else {
					if (NrSettings.sharedInstance().speaker <= Global.g_voices.size() - 1 && (NrSettings.sharedInstance().speaker >= 0 || NrSettings.sharedInstance().speaker <= -100)) {
						Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
					} else {
						Global.g_curLocalVoiceIndex = Global.getlocal(Locale.US, Global.g_voices);
						NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
						NrSettings.sharedInstance().saveSettings();
					}
					Global.g_locale = Global.g_voices.get(Global.getlocalvoiceindex(Global.g_voices.get(Global.g_curLocalVoiceIndex).getDisplayName()));
				}
			}else
				Global.g_curLocalVoiceIndex = NrSettings.sharedInstance().speaker;
		}
		Global.g_speed = NrSettings.sharedInstance().speed;
	}

	/**
	 * Needs Global.g_Requesttoken from getToken. Sends a GET with the request and user tokens;
	 * when rst is "OK" every returned article is stored through savearticle. Success, failure and
	 * a non-OK answer all end in onLoad, which rebuilds the list.
	 */
	private void getcloudBook(){
		Global.g_Usertoken=config.getUsertoken();
		HttpUtils httpUtils=new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET,"https://api.reader-service.example/v2/user/getmixedartlist?requesttoken="+Global.g_Requesttoken+"&usertoken="+Global.g_Usertoken,new RequestCallBack<String>(){

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				String accountJson=info.result;
				Gson gson=new Gson();
				cloudart=gson.fromJson(accountJson, UserCloudArticle.class);
				Global.g_cloudArt=cloudart;
				if(cloudart.rst.equals("OK")){
					for(int i=0;i<cloudart.list.size();i++){
						savearticle(cloudart.list.get(i));
					}
					onLoad();
				}
				else{
					onLoad();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				onLoad();
			}

		});
	}

	/**
	 * First step of the cloud fetch: asks for a request token and, when rst is "true", stores it
	 * and calls getcloudBook; otherwise it refreshes only the local list.
	 */
	private void getToken(){
		HttpUtils httpUtils=new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, Global.url_requestToken,new RequestCallBack<String>(){

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				String accountJson=info.result;
				Gson gson=new Gson();
				requesttoken=gson.fromJson(accountJson, RequestToken.class);
				if(requesttoken.rst.equals("true")){
					Global.g_Requesttoken=requesttoken.requesttoken;
					getcloudBook();
				}
				else{
					onLoad();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				onLoad();
			}
		});
	}


	/**
	 * Turns one cloud article into a "newadd" book: addr, the remote address, becomes localPath
	 * until the file is downloaded, and the Base64-decoded artname becomes sourcePath, which
	 * gettitle shows as the title.
	 */
	private void savearticle(UserCloudArticle.article file) {
		Book book = new Book();

		book.localPath=file.addr;
		book.sourcePath=new String(Base64.decode(file.artname, Base64.DEFAULT));
		//文件类型
		book.type=Fileutils.getExtensionName(file.addr);
		//来源类型
		book.source = "cloud";
		book.currentSentence = 0;
		book.currentSpine = 0;
		book.cTime = file.createtime;
		book.openTime = new Date();
		book.synStatus="newadd";
		book.urlBookID=file.artid;
		book.speaker="-1";
		book.speed="0";
		List<Book> books = BookList.sharedInstance().getBooks();
		// Skipped only when a downloaded copy of the same article id already exists.
		if(findsyncbook(book,books)==false){
			BookList.sharedInstance().createDBHelper(getActivity());
			BookList.sharedInstance().addABook(book);
		}
	}

	/**
	 * Matches on urlBookID and requires the status "downloaded"; books without an id never match.
	 */
	private Boolean findsyncbook(Book book,List<Book> list){
		for(int i=0;i<list.size();i++){
			if(list.get(i).urlBookID!=null && list.get(i).urlBookID.equals(book.urlBookID) && list.get(i).synStatus.equals("downloaded")){
				return true;
			}

		}
		return false;
	}

	/**
	 * Removes the old voice file before unzipping so the digest check in copyRun only sees the
	 * newly extracted file.
	 */
	private void DeleteVoiceFile(){
		try {
			File file = new File(Fileutils.getSDPath()+"/naturalreader/voice/william.voice");
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * ziponce counts unzip attempts across retries; copyRun resets it and asks for a fresh
	 * download after more than five. zipname holds the archive path from the last success
	 * broadcast.
	 */
	private int ziponce=0;
	private String zipname;
	private void unzipfile(String filename){
		try {
			ziponce++;
			ZIPUtil.UnZipFolder(filename, Fileutils.getSDPath()+"/naturalreader/voice/");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registervoicedownload(){
		// register receiver for voice download events
		IntentFilter filter = new IntentFilter();
		filter.addAction("voice_download_progress");
		filter.addAction("voice_download_success");
		filter.addAction("voice_download_fail");
		filter.addAction("voice_download_cancel");
		filter.addAction("voice_download_busy");
		filter.addAction("voice_unzip_progress");
		context.registerReceiver(_voicedownloadReceiver, filter);
	}

	/**
	 * Progress updates the bar and percent text and shows the downloading banner; success stores
	 * the archive path, shows the installing banner and starts copyRun on a new thread; fail and
	 * busy go back to the offer banner and show message 5's toast.
	 */
	BroadcastReceiver _voicedownloadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("voice_download_progress")) {
				Integer pro = intent.getExtras().getInt("progress");
				progressDownloading.setProgress(pro);
				tvProgress.setText(pro.toString() + "%");
				layoutDownloadHDVoice.setVisibility(View.INVISIBLE);
				layoutInstalling.setVisibility(View.INVISIBLE);
				layoutDownloading.setVisibility(View.VISIBLE);
				Log.e("jindu", pro.toString());
			} else if (action.equals("voice_download_success")) {
				zipname = intent.getExtras().getString("filename");
				layoutInstalling.setVisibility(View.VISIBLE);
				layoutDownloading.setVisibility(View.INVISIBLE);
				layoutDownloadHDVoice.setVisibility(View.INVISIBLE);
				new Thread(copyRun).start();
			} else if (action.equals("voice_download_fail")) {
				layoutInstalling.setVisibility(View.INVISIBLE);
				layoutDownloading.setVisibility(View.INVISIBLE);
				layoutDownloadHDVoice.setVisibility(View.VISIBLE);
				handler.sendEmptyMessage(5);
			} else if (action.equals("voice_download_busy")) {
				layoutInstalling.setVisibility(View.INVISIBLE);
				layoutDownloading.setVisibility(View.INVISIBLE);
				layoutDownloadHDVoice.setVisibility(View.VISIBLE);
				handler.sendEmptyMessage(5);
			}
		}
	};

	/**
	 * Makes a copyRun that starts while another is between setting and clearing this flag return
	 * without doing anything.
	 */
	private boolean isunzip=false;
	/**
	 * Unzips the voice archive and compares the file's MD5 with the expected digest: a match posts
	 * 0 and a mismatch posts 3, which starts another attempt. Each attempt raises ziponce, so
	 * after six mismatches the seventh run sees ziponce = 6, resets it and posts 4 to download
	 * again.
	 */
	Runnable copyRun = new Runnable(){
		@Override
		public void run()  {
			if(isunzip==false){
				isunzip=true;
				if (ziponce > 5) {
					ziponce = 0;
					handler.sendEmptyMessage(4);
				} else {
					DeleteVoiceFile();
					unzipfile(zipname);
					String md5str= Md5.md5sum(Fileutils.getSDPath()+"/naturalreader/voice/william.voice");
					if (md5str.toUpperCase().equals("A29C002F2958E62E77FE8B682BD94E61")) {
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(3);
					}
				}
				isunzip=false;
			}
		}
	};

	/**
	 * Created on the thread that builds the fragment, so messages from copyRun's worker thread are
	 * handled there and may touch views. Codes: 0 installed, 2 document download failed, 3 retry
	 * unzip, 4 download again, 5 voice server unavailable.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					layoutDownloading.setVisibility(View.INVISIBLE);
					layoutDownloadHDVoice.setVisibility(View.INVISIBLE);
					layoutInstalling.setVisibility(View.INVISIBLE);
					// Initializes the conversion service and stores the installed flag in both
					// config and Global, so refreshes and onResume see the voice as ready.
					CereTTSConvertService.getInstance().init();
					Intent intent = new Intent();
					intent.setAction("voice_unzip_progress");
					getActivity().sendBroadcast(intent);
					config.setCereVoiceflag(true);
					Global.g_CereVoiceFlag = true;
					// The completion prompt is shown only while MainActivity is the top activity;
					// otherwise onResume shows it on return.
					if(isForeground(getActivity(), MainActivity.class.getName()))
						displayDownloadCompleteDialog();
					break;
				case 2:
					Toast.makeText(getActivity(), "Download failed, please try again later.",
							Toast.LENGTH_LONG).show();
					break;
				case 3:
					//complete but md5 is wrong
					new Thread(copyRun).start();
					break;
				case 4:
					//complete but unzip is wrong
					startDownloadVoice();
					break;
				case 5:
					Toast.makeText(getActivity(), "Currently unable to download the voice. This should be a temporary issue of our downloading server, please try it later.",
							Toast.LENGTH_LONG).show();
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Both buttons set the completion hint, so onResume does not ask again; Use also makes the
	 * recommended HD voice the saved speaker.
	 */
	private void displayDownloadCompleteDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		// Clears the dim flag so the screen behind the dialog stays undimmed.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlp.x = 0;
		wlp.y = 0;
		window.setAttributes(wlp);
		int _height = WindowManager.LayoutParams.WRAP_CONTENT;
		int _width = (MainActivity.width / MainActivity.height) * WindowManager.LayoutParams.WRAP_CONTENT;
		window.setLayout(_width, _height);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_download_complete);
		Button btnUse = (Button) dialog.findViewById(R.id.use_download_first_btn);
		Button btnSkip = (Button) dialog.findViewById(R.id.skip_download_complete_btn);
		btnUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				config.setHintComplete(true);
				Global.g_curLocalVoiceIndex = Global.RECOMMEND_HD_VOICE_INDEX;
				NrSettings.sharedInstance().speaker = Global.g_curLocalVoiceIndex;
				NrSettings.sharedInstance().saveSettings();
				dialog.dismiss();
			}
		});
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				config.setHintComplete(true);
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Compares className with the top activity of the most recent task; a null context or empty
	 * name gives false.
	 */
	private boolean isForeground(Context context, String className) {
		if (context == null || TextUtils.isEmpty(className)) {
			return false;
		}

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		if (list != null && list.size() > 0) {
			ComponentName cpn = list.get(0).topActivity;
			if (className.equals(cpn.getClassName())) {
				return true;
			}
		}

		return false;
	}
}
