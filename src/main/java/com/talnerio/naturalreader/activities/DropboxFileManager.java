/*
 * Lists a Dropbox folder, showing only subfolders and pdf, doc, docx, txt, rtf and epub files, and
 * downloads a chosen file into the offline temp directory as a new book. getFileDir clears three
 * parallel lists and starts a DownloadFilefromDropbox task with the global client. That task's
 * listener fills the lists in index-aligned order and builds the adapter. Tapping a row either
 * lists that path again or starts a LoadDropboxfileTask. On success, that task's callback stores
 * the file as a Book in BookList and offers to open it in ReaderActivity. Errors from both tasks
 * go through a Handler that shows a toast.
 */
package com.talnerio.naturalreader.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.DownloadFilefromDropbox;
import com.talnerio.naturalreader.DataModule.GetCurrentAccountTask;
import com.talnerio.naturalreader.DataModule.LoadDropboxfileTask;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.adapter.MyDropBoxAdapter;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DropboxFileManager extends DropboxActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	private LinearLayout layoutToolbar;
	private RelativeLayout layoutBack;
	private ImageView ivBack;
	private TextView tvToolbarName;
	private String _mToolBarName;
	private ListView detailListView;
	private TextView mPath;
	private String rootPath = getDropboxDir();

	private DownloadFilefromDropbox df;

	private List<String> items = null;
	private List<String> paths = null;
	private List<Metadata> ents = null;
	private String mfilepath;
	private String curPath = getDropboxDir();
	/**
	 * Set in onItemClick before the download starts and read back in listendropbox.onSuccess to
	 * locate the saved file.
	 */
	private String tmpdropboxfile;
	private LoadDropboxfileTask  lf;
	private DownloadFilefromDropbox.DownloadFilefromDropboxListener listener=new DownloadFilefromDropbox.DownloadFilefromDropboxListener()
	{
		@Override
		public void onError(String errorMsg) {
			handler.sendEmptyMessage(0);
		}

		@Override
		public void onSuccess(Metadata[] files) {
			mPath.setText(mfilepath);
			// Away from the root, two navigation rows are put first: b1 leads to the root and b2
			// to the parent folder. Their Metadata is neither a folder nor a file type, so
			// onItemClick handles them in its last branch.
			if(!mfilepath.equals(rootPath))
			{
				items.add("b1");
				paths.add(rootPath);
				ents.add(new Metadata("b1","","","1"));
				items.add("b2");
				paths.add(getLastDir(mfilepath));
				ents.add(new Metadata("b2",getLastDir(mfilepath),getLastDir(mfilepath),"1"));
			}

			for(int i=0; i < files.length; i++)
			{
				Metadata en = files[i];
				// Folders show their full lowercase path, while supported files show only the name
				// without extension; for example, /docs/report.pdf shows report.
				if(en instanceof FolderMetadata){
					items.add(en.getPathLower());
					paths.add(en.getPathLower());
					ents.add(en);
				}else if(isSupportedFile(en)){
					items.add(getFileName(en.getPathLower()));
					paths.add(en.getPathLower());
					ents.add(en);
				}

			}
			// The adapter gets the same three lists, so each row position matches an index into
			// paths and ents.
			detailListView.setAdapter(new MyDropBoxAdapter(DropboxFileManager.this,items,paths,ents));
		}

		@Override
		public void onCancel() {
			df.cancel(true);
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fileselect);
		initUI();
		getFileDir(rootPath);

	}

	private void initWindow()
	{
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	private void initUI() {
		initWindow();
		ivBack = (ImageView)findViewById(R.id.back_explorer_iv);
		layoutBack = (RelativeLayout)findViewById(R.id.back_explorer_area);
		layoutToolbar = (LinearLayout)findViewById(R.id.fileselect_toolbar);
		layoutBack.setOnClickListener(this);
		tvToolbarName = (TextView)findViewById(R.id.toolbar_name_tv );
		detailListView = (ListView)findViewById(R.id.file_lv);
		detailListView.setOnItemClickListener(this);
		mPath = (TextView)findViewById(R.id.mPath) ;

		_mToolBarName = getIntent().getStringExtra("toolbarname");

		tvToolbarName.setText(_mToolBarName);

		initTheme();
	}

	private void initTheme() {
		int tintColorID= R.color.navigation_white;
		// Themes 1 to 4 choose white, yellow, gray or black for the toolbar and status bar; other
		// values use white.
		switch (Global.g_theme) {
			case 1:
				layoutToolbar.setBackgroundResource(R.color.navigation_white);
				tintColorID= R.color.navigation_white;
				break;
			case 2:
				layoutToolbar.setBackgroundResource(R.color.navigation_yellow);
				tintColorID= R.color.navigation_yellow;
				break;
			case 3:
				layoutToolbar.setBackgroundResource(R.color.navigation_gray);
				tintColorID= R.color.navigation_gray;
				break;
			case 4:
				layoutToolbar.setBackgroundResource(R.color.navigation_black);
				tintColorID= R.color.navigation_black;
				break;
			default:
				layoutToolbar.setBackgroundResource(R.color.navigation_white);
				tintColorID= R.color.navigation_white;
				break;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			// enable status bar tint
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(tintColorID);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.back_explorer_area:
				finish();
				break;
			default:
		}

	}

	public String  getFileName(String apath){
		// Takes the text between the last slash and the last dot, so /docs/report.pdf gives
		// report. Without a slash or a dot it returns null.
		int start=apath.lastIndexOf("/");
		int end=apath.lastIndexOf(".");
		if(start!=-1 && end!=-1)
		{
			return apath.substring(start+1,end);
		}else
		{
			return null;
		}

	}
	public static String getExtensionName(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			int dot = filename.lastIndexOf('.');
			// The dot must exist and must not be the last character: book.epub gives epub, while
			// notes. and README come back unchanged.
			if ((dot >-1) && (dot < (filename.length() - 1))) {
				filename=filename.substring(dot + 1);
			}
		}
		return filename;
	}

	private String getLastDir(String apath){
		if(apath.equals(""))
			return "";

		String str=null;
		// Cuts at the last slash, so /docs/sub gives /docs; a path with no slash returns null.
		int end=apath.lastIndexOf("/");
		if(end!=-1)
		{
			str=apath.substring(0,end);
			if(str.length()==0)
			{
				str="";
			}
		}
		return str ;
	}

	private void getFileDir(String filePath){
		// The listener reads mfilepath when the listing arrives, and the fresh lists keep rows
		// from the previous folder out of the new one.
		mfilepath=filePath;
		items = new ArrayList<String>();
		paths = new ArrayList<String>();
		ents = new ArrayList<Metadata>();
        df= new DownloadFilefromDropbox(this, Global.g_DbxClientV2, filePath, listener);
		df.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try{
			// The same position indexes ents and paths because both were filled in the same order.
			Metadata et=ents.get(position);
			if(et instanceof  FolderMetadata){
				curPath = paths.get(position);
				getFileDir(paths.get(position));
			}else if(et instanceof FileMetadata)
			{
				String tempfile[] = new String[1];
				// Builds the local target as temp dir, slash, base name, dot and lowercase
				// extension, so /docs/report.pdf becomes the temp dir plus /report.pdf. The
				// single-element array is the task's execute argument.
				tempfile[0]=FileManager.getInstance().getOfflineTempDir()+"/"+getFileName(et.getPathLower())+"."+getExtensionName(et.getPathLower()).toLowerCase();
				tmpdropboxfile=tempfile[0];
				// canlistener is passed along; when it fires it cancels lf.
				lf = new LoadDropboxfileTask(this, (FileMetadata)et, listendropbox, true, canlistener);
				lf.execute(tempfile);
			}else
			{
				// Reached by the b1 and b2 rows, which carry plain Metadata.
				curPath = paths.get(position);
				getFileDir(paths.get(position));

			}

		}
		catch(Exception e)
		{

		}

	}

	private LoadDropboxfileTask.LoadDropboxfileTaskListener listendropbox=new LoadDropboxfileTask.LoadDropboxfileTaskListener(){

		@Override
		public void onError(String errorMsg) {
			handler.sendEmptyMessage(1);
		}
		@Override
		public void onSuccess(String info) {
			// register the downloaded file as a new book and offer to open it
			File file=new File(tmpdropboxfile);
			// The book starts at sentence 0 and spine 0 with synStatus newadd, and its type is
			// taken from the file extension.
			Book book=new Book();
			book.localPath = file.getPath();
			book.sourcePath = file.getPath();
			book.type=Fileutils.getExtensionName(file.getPath());
			book.source="Dropbox";
			book.currentSentence=0;
			book.currentSpine=0;
			Date date   =   new Date();
			DateFormat  format   =   new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			book.cTime=format.format(date);
			book.openTime = new Date();
			book.synStatus="newadd";
			book.speaker="-1";
			book.speed="0";
			// The database helper is created before addABook, and the return value of addABook
			// becomes the book's _id.
			BookList.sharedInstance().createDBHelper(DropboxFileManager.this);
			book._id=BookList.sharedInstance().addABook(book);

			new AlertDialog.Builder(DropboxFileManager.this)
					.setTitle("")
					.setMessage("The file has been downloaded, please read it or continue to download other files.")
					.setPositiveButton("Read it",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent data = new Intent(DropboxFileManager.this,ReaderActivity.class);
							// The book is handed over through Global.g_book rather than through
							// the Intent.
							Global.g_book=book;
							startActivity(data);
						}
					})
					.setNegativeButton("Continue",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
		}

		public void onCancel() {
			lf.cancel(true);
		}
	};

	@Override
	protected void loadData() {
		// getClient throws IllegalStateException if DropboxClientFactory.init has not run. The
		// account result is not used, and failures are only logged.
		new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
			@Override
			public void onComplete(FullAccount result) {

			}

			@Override
			public void onError(Exception e) {
				Log.e(getClass().getName(), "Failed to get account details.", e);
			}
		}).execute();
	}
	/**
	 * Created with the activity, so the toasts for message 0 (listing failed) and message 1
	 * (download failed) are shown on that thread.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0: Toast.makeText(DropboxFileManager.this, "Dropbox server is busy now, please try it again.",  Toast.LENGTH_SHORT).show();
					break;

				case 1: Toast.makeText(DropboxFileManager.this, "Sorry, Download failed, please try again.", Toast.LENGTH_SHORT).show();
					break;

				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	DialogInterface.OnCancelListener canlistener =new DialogInterface.OnCancelListener(){

		@Override
		public void onCancel(DialogInterface dialog) {
			lf.cancel(true);

		}};

	private boolean itemclick=false;

	public boolean isSupportedFile(Metadata file){
		String fileNameString = file.getPathLower();
		// Takes the text after the last dot. With no dot the index becomes 0 and the whole path,
		// leading slash included, is compared, which matches no listed extension.
		String endNameString = fileNameString.substring(fileNameString.lastIndexOf(".")+1,fileNameString.length()).toLowerCase();
		// Folders pass whatever their extension.
		return file instanceof FolderMetadata ? true :	endNameString.equals("pdf")||
				endNameString.equals("doc")||
				endNameString.equals("docx")||
				endNameString.equals("txt")||
				endNameString.equals("rtf")||
				endNameString.equals("epub");
	}

	protected final String getDropboxDir() {
		return "";
	}

}
