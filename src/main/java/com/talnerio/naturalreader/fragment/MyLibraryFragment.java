/*
 * Shows the user's books from the shared BookList as a pull-to-refresh list and lets the user
 * open, delete or sync them. The list holds either documents or web pages, depending on
 * Global.g_isDocument. getData turns each Book into a DocListBean and refills parallel
 * icon/title/percent arrays. onCreateView, onResume, setUserVisibleHint, onLoad and the delete
 * handler each rebuild the adapter from getData, and most of them also refresh the count label.
 * Pulling down runs getToken, then getcloudBook, which saves cloud articles as Book rows before
 * onLoad reloads the list. Tapping a book opens ReaderActivity through Global.g_book, or first
 * downloads a cloud book still marked "newadd", with downloadbook and savefile carrying that state
 * into loadurlListener.
 */
package com.talnerio.naturalreader.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.talnerio.naturalreader.Bean.DocListBean;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.RequestToken;
import com.talnerio.naturalreader.Bean.UserCloudArticle;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.DataModule.LoadOnlineFileTask;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.activities.MainActivity;
import com.talnerio.naturalreader.activities.ReaderActivity;
import com.talnerio.naturalreader.adapter.MyLibraryAdapter;
import com.talnerio.naturalreader.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MyLibraryFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, XListView.IXListViewListener {

	private XListView listView;
	private ImageView ivLineTop;
	private ImageView ivLineBelow;
	private TextView tvNumber;
	private Context context;
	private List<Map<String, String>> mData;
	private MyLibraryAdapter adapter;
	/**
	 * Sample values only; the first getData call replaces icon, title and percent with arrays
	 * sized and ordered like the returned bean list.
	 */
	private int[] icon = { R.mipmap.text, R.mipmap.word,
			R.mipmap.pdf, R.mipmap.epub };
	private String[] title = { "Emma.txt", "Emma.doocx",
			"Emma.pdf", "Union Atlantic-Adam Hassett.pub" };
	private String[] percent = { "Unread", "23%", "45%", "45%" };
	/**
	 * Bean list behind the current adapter; onItemClick and the context menu index it with the
	 * list position minus one.
	 */
	private List<DocListBean> mdata;
	/**
	 * Bean chosen when the context menu was built; onContextItemSelected reads this field, not the
	 * menu info, to know which book to delete.
	 */
	private DocListBean docbean;
	private RelativeLayout pull;
	private UserCloudArticle cloudart;
	private RequestToken requesttoken;
	private ProgressDialog pd;
	/**
	 * downloadbook and savefile are set in onItemClick before the download starts, and
	 * loadurlListener.onSuccess reads them to update the stored book.
	 */
	private Book downloadbook;
	private Integer bid;
	private String savefile;
	private ConfigManager config;
	/**
	 * Bound to the looper of the thread that constructs the fragment; onError posts what=2 here so
	 * the failure toast is made on that thread whatever thread reports the error.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				Toast.makeText(getActivity(),
						"Download failed, please try again later.",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Copied once when the fragment instance is created, so later changes to Global.g_isDocument
	 * do not change which books this instance lists.
	 */
	private boolean mIsDocument = Global.g_isDocument;

	/**
	 * Builds one bean per book, choosing title and type by source, then filters by mode and
	 * rebuilds the parallel arrays; the display name comes from the local path for Input, sync and
	 * plain books, and from sourcePath for cloud books.
	 */
	private List<DocListBean> getData() {
		List<Book> books = BookList.sharedInstance().getBooks();
		List<DocListBean> data = new ArrayList<DocListBean>();
		for (int i = 0; i < books.size(); i++) {
			DocListBean bean = null;

			// "Input" is matched case-sensitively, while "sync" and "cloud" below are matched
			// after lower-casing.
			if (books.get(i).source.equals("Input")) {
				bean = new DocListBean(Fileutils.getInputFile(books.get(i).localPath),books.get(i).localPath,
						String.valueOf(books.get(i)._id),
						books.get(i).type,
						String.valueOf(books.get(i).cTime),
						books.get(i).filesize,books.get(i).coverpath);
			} else if (books.get(i).source.toLowerCase().equals("sync")) {
				bean = new DocListBean(Fileutils.getsyncName(books.get(i).localPath),books.get(i).localPath,
						String.valueOf(books.get(i)._id),
						books.get(i).type,
						String.valueOf(books.get(i).cTime),
						books.get(i).filesize,books.get(i).coverpath);
			}
			else if (books.get(i).source.toLowerCase().equals("cloud")) {
				// A cloud book not yet downloaded gets the fixed type "cloud"; once downloaded,
				// its type is reduced to the extension of the stored type.
				if (books.get(i).synStatus.equals("newadd")) {
					bean = new DocListBean(books.get(i).sourcePath,
							books.get(i).localPath,
							String.valueOf(books.get(i)._id),
							"cloud",
							String.valueOf(books.get(i).cTime),
							books.get(i).filesize,books.get(i).coverpath);

				} else {
					bean = new DocListBean(books.get(i).sourcePath,
							books.get(i).localPath,
							String.valueOf(books.get(i)._id),
							Fileutils.getExtensionName(books.get(i).type),
							String.valueOf(books.get(i).cTime),
							books.get(i).filesize,books.get(i).coverpath);

				}
			} else {

				// RTF is detected from the source path's extension, so such books show the source
				// file name and type "rtf" instead of the local copy's name and type.
				if(Fileutils.getExtensionName(books.get(i).sourcePath).toLowerCase().equals("rtf")){
					bean = new DocListBean(Fileutils.getFileName(books.get(i).sourcePath),
							books.get(i).localPath,
							String.valueOf(books.get(i)._id),
							"rtf",
							String.valueOf(books.get(i).cTime),
							books.get(i).filesize,books.get(i).coverpath);
				}else{
					bean = new DocListBean(Fileutils.getFileName(books.get(i).localPath),
							books.get(i).localPath,
							String.valueOf(books.get(i)._id),
							books.get(i).type,
							String.valueOf(books.get(i).cTime),
							books.get(i).filesize,books.get(i).coverpath);
				}

			}
			// In document mode everything except "Webpage" is listed; otherwise only "Webpage"
			// books are listed. A book whose bean stayed null is never added, because every branch
			// above assigns it.
			if (mIsDocument) {
				if (!books.get(i).source.equals("Webpage")) {
					data.add(bean);
				}
			} else {
				if (books.get(i).source.equals("Webpage")) {
					data.add(bean);
				}
			}
		}
		// Arrays are reallocated to the filtered size, e.g. 5 books of which 3 are non-Webpage in
		// document mode gives arrays of length 3.
		icon = new int[data.size()];
		title = new String[data.size()];
		percent = new String[data.size()];
		for (int i = 0; i < data.size(); i++) {
			icon[i] = data.get(i).geticon();
			title[i] = data.get(i).gettitle();
			percent[i] = data.get(i).getinfo();
		}
		return data;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 500 is the Play Store request made by alertInstallEyesFreeTTSData; on
		// return, whatever the result, the TTS data installer is launched and the engine is marked
		// as handled.
		if (requestCode == 500) {
			Intent installIntent = new Intent();
			installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			startActivity(installIntent);
			Global.g_isGoogleEngineInstall = true;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Only a transition to visible reloads; the count label is not updated here, unlike
		// onResume.
		if (isVisibleToUser) {
			mdata.clear();
			mdata = getData();
			adapter = new MyLibraryAdapter(context, mdata);
			adapter.notifyDataSetChanged();
			listView.setAdapter(adapter);
			this.initTheme();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		mdata.clear();
		mdata = getData();
		adapter = new MyLibraryAdapter(context, mdata);
		adapter.notifyDataSetChanged();
		listView.setAdapter(adapter);
		// Plural only above one, so 0 books reads "0 document" and 2 reads "2 documents".
		if (mdata.size() > 1) {
			tvNumber.setText(String.valueOf(mdata.size()) + " documents");
		} else {
			tvNumber.setText(String.valueOf(mdata.size()) + " document");
		}
		this.initTheme();
	}

	/**
	 * Themes 1 and 4 map to white and black separators, 2 to yellow and 3 to gray; 1, 2 and any
	 * unknown value use the light title colour, while 3 and 4 use the dark one.
	 */
	private void initTheme() {
		switch (Global.g_theme) {
		case 1:
			ivLineTop.setBackgroundResource(R.color.split_white);
			ivLineBelow.setBackgroundResource(R.color.split_white);
			tvNumber.setTextColor(Color.parseColor(Global.colorTitle_light));
			listView.setDivider(new ColorDrawable(getResources().getColor(
					R.color.split_white)));
			listView.setDividerHeight(1);

			break;
		case 2:
			ivLineTop.setBackgroundResource(R.color.split_yellow);
			ivLineBelow.setBackgroundResource(R.color.split_yellow);
			tvNumber.setTextColor(Color.parseColor(Global.colorTitle_light));
			listView.setDivider(new ColorDrawable(getResources().getColor(
					R.color.split_yellow)));
			listView.setDividerHeight(1);
			break;
		case 3:
			ivLineTop.setBackgroundResource(R.color.split_gray);
			ivLineBelow.setBackgroundResource(R.color.split_gray);
			tvNumber.setTextColor(Color.parseColor(Global.colorTitle_dark));
			listView.setDivider(new ColorDrawable(getResources().getColor(
					R.color.split_gray)));
			listView.setDividerHeight(1);
			break;
		case 4:
			ivLineTop.setBackgroundResource(R.color.split_black);
			ivLineBelow.setBackgroundResource(R.color.split_black);
			tvNumber.setTextColor(Color.parseColor(Global.colorTitle_dark));
			listView.setDivider(new ColorDrawable(getResources().getColor(
					R.color.split_black)));
			listView.setDividerHeight(1);
			break;
		default:
			ivLineTop.setBackgroundResource(R.color.split_white);
			ivLineBelow.setBackgroundResource(R.color.split_white);
			tvNumber.setTextColor(Color.parseColor(Global.colorTitle_light));
			listView.setDivider(new ColorDrawable(getResources().getColor(
					R.color.split_white)));
			listView.setDividerHeight(1);
			break;
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// config must be set before the list can refresh, since onRefresh and onLoad read its
		// login state.
		config = ConfigManager.getConfigManager(getActivity());
		View rootView = inflater.inflate(R.layout.fragment_mylibrary,container, false);
		mdata = getData();

		pull = (RelativeLayout) rootView.findViewById(R.id.pull_relativeLayout);
		listView = (XListView) rootView.findViewById(R.id.listView);
		tvNumber = (TextView) rootView.findViewById(R.id.number);
		ivLineTop = (ImageView) rootView.findViewById(R.id.line_top);
		ivLineBelow = (ImageView) rootView.findViewById(R.id.line_below);
		// Runs after the view lookups because it styles ivLineTop, ivLineBelow, tvNumber and
		// listView.
		this.initTheme();
		adapter = new MyLibraryAdapter(context, mdata);

		listView.setAdapter(adapter);

		if (mdata.size() > 1) {
			tvNumber.setText(String.valueOf(mdata.size()) + " documents");
		} else {
			tvNumber.setText(String.valueOf(mdata.size()) + " document");
		}
		listView.setOnItemClickListener(this);

		listView.setXListViewListener(this);
		registerItemContextMenu();
		// Only pull-down refresh is enabled, so onLoadMore is never expected to do work.
		listView.setPullLoadEnable(false);
		LinearLayout linear = (LinearLayout) rootView.findViewById(R.id.count_document);
		// Left padding is 4.44% of the screen width, truncated; a width of 1080 gives 47 pixels.
		linear.setPadding((int) ( MainActivity.width * 0.0444 ), 0, 0, 0);
		return rootView;
	}

	private void registerItemContextMenu() {

		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// The list position is one past the mdata index, so position 1 selects the first
				// bean.
				int mListPos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
				docbean = mdata.get(mListPos - 1);
				menu.setHeaderTitle(docbean.gettitle());
				menu.add(0, 0, 0, "Delete");
			}
		});
	}

	/**
	 * Item id 0 is the only menu entry, "Delete"; the book is found by parsing the remembered
	 * bean's getinfo() as an integer id, removed if present, and the list is rebuilt either way.
	 */
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case 0:
			Book findBook = BookList.sharedInstance().findABook(Integer.valueOf(docbean.getinfo()));
			if (findBook != null) {
				BookList.sharedInstance().deleteABook(findBook);
			}
			mdata = getData();
			adapter = new MyLibraryAdapter(context, mdata);
			listView.setAdapter(adapter);
			if (mdata.size() > 1) {
				tvNumber.setText(String.valueOf(mdata.size()) + " documents");
			} else {
				tvNumber.setText(String.valueOf(mdata.size()) + " document");
			}
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onRefresh() {
		// Logged-in users start the token-then-articles chain, which ends in onLoad on every path;
		// otherwise onLoad is called at once to close the refresh header.
		if (config.isLoginSuccess()) {
			getToken();
		} else {
			onLoad();
		}

	}
	/**
	 * Same flow as onRefresh, for callers outside the list's pull gesture.
	 */
	public void refresh(){
		if (config.isLoginSuccess()) {
			getToken();
		} else {
			onLoad();
		}
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Ends a refresh: closes the header, stamps the current time as the last refresh time and, for
	 * a logged-in user, rebuilds the adapter from getData.
	 */
	private void onLoad() {
		listView.stopRefresh();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String lastMod = formatter.format(new Date());
		listView.setRefreshTime(lastMod);
		if (config.isLoginSuccess()) {
			mdata = getData();
			adapter = new MyLibraryAdapter(context, mdata);
			adapter.notifyDataSetChanged();
			listView.setAdapter(adapter);
		}
		// The count is updated even when logged out, using whatever mdata already holds.
		if (mdata.size() > 1) {
			tvNumber.setText(String.valueOf(mdata.size()) + " documents");
		} else {
			tvNumber.setText(String.valueOf(mdata.size()) + " document");
		}
	}

	/**
	 * The activity is kept as context for the adapters and dialogs; it must be attached before
	 * onCreateView builds the first adapter.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
	}

	/**
	 * 异步任务， 可以执行耗时操作
	 * 
	 */
	private class PullToRefreshDataTask extends AsyncTask<Void, Void, Void> {

		// 在doInBackground执行之前执行
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// 显示进度条
			pull.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Holds the progress view visible for three seconds; an interrupt ends the wait
				// early and is ignored.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}

			return null;
		}

		// doInBackground执行完毕之后
		@Override
		protected void onPostExecute(Void result) {
			// 隐藏进度条
			pull.setVisibility(View.GONE);

			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
		}

	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * OK opens the Play Store page with request code 500, which onActivityResult answers; Cancel
	 * sets the flag so taps open books without prompting again.
	 */
	private void alertInstallEyesFreeTTSData() {

		AlertDialog.Builder alertInstall = new AlertDialog.Builder(context)
				.setTitle("Recommended TTS engine")
				.setMessage("Download Google TTS Engine")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")), 500);
					}
				})
				.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Global.g_isGoogleEngineInstall = true;
						dialog.dismiss();
					}
				});
		alertInstall.create().show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Until a TTS engine is marked as handled, any tap shows the install prompt instead of
		// opening the book.
		if(!Global.g_isGoogleEngineInstall){
			alertInstallEyesFreeTTSData();	
		}else{
			// The tapped bean's getinfo() is parsed as the book id; if no book is found, the
			// dereference below throws and the catch shows the "not exist" toast.
			Book findBook = BookList.sharedInstance().findABook(Integer.valueOf(mdata.get(position - 1).getinfo()));
			Global.g_book = findBook;
			try {
				// Only a cloud book still marked "newadd" is downloaded first; every other book
				// opens straight away from Global.g_book.
				if (findBook.source.toLowerCase().equals("cloud")
						&& findBook.synStatus.toLowerCase().equals("newadd")) {

					String downloadurl = findBook.localPath;
					// The file name after the last slash of the download URL becomes the save
					// name, e.g. ".../files/a.pdf" saves as "<offline temp dir>/a.pdf".
					int i = downloadurl.lastIndexOf("/");
					String[] savePaths = { FileManager.getInstance().getOfflineTempDir()+"/"+downloadurl.substring(i+1)};
					savefile = savePaths[0];
					bid = findBook._id;
					downloadbook = findBook;
					savefile = savePaths[0];
					pd = new ProgressDialog(getActivity());
					pd.setCanceledOnTouchOutside(false);
					pd.setIcon(R.mipmap.ic_launcher);
					pd.setTitle("Downloading...");
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pd.setIndeterminate(false);
					pd.setMax(100);
					pd.setCancelable(true);
					final LoadOnlineFileTask task = new LoadOnlineFileTask(
							getActivity(), downloadurl, loadurlListener, pd);
					// Cancel stops the task, interrupting it if running; the dialog itself is
					// passed to the task to show progress up to 100.
					pd.setButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									task.cancel(true);
								}
							});
					task.execute(savePaths);

				} else {

					Intent intent = new Intent();
					intent.setClass(getActivity(), ReaderActivity.class);

					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}
			} catch (Exception e) {
				Toast.makeText(getActivity(), "The article is not exsit.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private LoadOnlineFileTask.LoadOnlineFileTaskListener loadurlListener = new LoadOnlineFileTask.LoadOnlineFileTaskListener() {

		@Override
		public void onError(String errorMsg) {
			handler.sendEmptyMessage(2);
		}

		@Override
		public void onSuccess(String info) {
			// Marks the book downloaded and points it at the saved file, so the next tap opens it
			// directly; speaker "-1" and speed "0" match the values savearticle gives new books.
			downloadbook.synStatus = "downloaded";
			downloadbook.localPath = savefile;
			downloadbook.speaker = "-1";
			downloadbook.speed = "0";
			// The DB helper is created before the update, as in savearticle, so BookList can write
			// the change.
			BookList.sharedInstance().createDBHelper(getActivity());
			BookList.sharedInstance().updateABook(downloadbook);
			Global.g_book = downloadbook;

			Intent intent = new Intent();
			intent.setClass(getActivity(), ReaderActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
		}
	};

	/**
	 * Requires Global.g_Requesttoken from getToken; lists the user's articles with both tokens and
	 * calls onLoad on success, on a non-"OK" result and on failure.
	 */
	private void getcloudBook() {
		Global.g_Usertoken = config.getUsertoken();
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(
				HttpRequest.HttpMethod.GET,
				"https://api.reader-service.example/v2/user/getmixedartlist?requesttoken="
						+ Global.g_Requesttoken + "&usertoken="
						+ Global.g_Usertoken, new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {

						String accountJson = info.result;
						Gson gson = new Gson();
						// The parsed result is also stored in Global.g_cloudArt, whether or not
						// its rst is "OK".
						cloudart = gson.fromJson(accountJson,
								UserCloudArticle.class);
						Global.g_cloudArt = cloudart;
						if (cloudart.rst.equals("OK")) {

							for (int i = 0; i < cloudart.list.size(); i++) {
								savearticle(cloudart.list.get(i));
							}
							onLoad();
						} else {
							onLoad();
						}
					}

					@Override
					public void onFailure(HttpException exception,
							String message) {
						onLoad();
					}
				});
	}

	/**
	 * First step of a refresh: only an rst of exactly "true" stores the token and continues to
	 * getcloudBook; any other answer or a network failure ends in onLoad.
	 */
	private void getToken() {
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET, Global.url_requestToken,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onSuccess(ResponseInfo<String> info) {

						String accountJson = info.result;
						Gson gson = new Gson();
						requesttoken = gson.fromJson(accountJson,
								RequestToken.class);
						if (requesttoken.rst.equals("true")) {
							Global.g_Requesttoken = requesttoken.requesttoken;
							getcloudBook();
						} else {
							onLoad();
						}
					}

					@Override
					public void onFailure(HttpException exception, String error) {
						onLoad();
					}
				});

	}

	/**
	 * Turns one cloud article into a "newadd" cloud Book with reading position at the start; its
	 * Base64-decoded artname becomes sourcePath, which getData shows as the title.
	 */
	private void savearticle(UserCloudArticle.article file) {
		Book book = new Book();
		book.localPath = file.addr;
		book.sourcePath = new String(Base64.decode(file.artname,
				android.util.Base64.DEFAULT));
		// The type is the extension of the download address, which getData later reduces again
		// once the book is downloaded.
		book.type = Fileutils.getExtensionName(file.addr);
		book.source = "cloud";
		book.currentSentence = 0;
		book.currentSpine = 0;
		book.cTime = file.createtime;
		book.openTime = new Date();
		book.synStatus = "newadd";
		book.urlBookID = file.artid;
		book.speaker = "-1";
		book.speed = "0";
		List<Book> books = BookList.sharedInstance().getBooks();

		// The book is added unless findsyncbook reports a match.
		if (!findsyncbook(book, books)) {
			BookList.sharedInstance().createDBHelper(getActivity());
			BookList.sharedInstance().addABook(book);
		}
	}

	/**
	 * Only a stored book with a non-null urlBookID equal to the article's and status "downloaded"
	 * counts as a match.
	 */
	private Boolean findsyncbook(Book book, List<Book> books) {
		Boolean b = false;

		for (int i = 0; i < books.size(); i++) {
			if (books.get(i).urlBookID != null
					&& books.get(i).urlBookID.equals(book.urlBookID)
					&& books.get(i).synStatus.equals("downloaded")) {
				b = true;
				break;
			}
		}
		return b;
	}

}
