/*
 * Lets the user browse a OneDrive account folder by folder and fetch a tapped file into the
 * offline temp directory, then records it as a book. onCreate gets or creates the client and loads
 * the root; each navigation sets mItemId and calls refresh, whose callback replaces the adapter's
 * contents with that folder's children. Tapping a folder descends into it, the back area moves to
 * the parent or closes the activity, and tapping a file hands its download URL and a temp path to
 * LoadOnlineFileTaskByN. On success the shared listener builds a Book, stores it through BookList
 * and offers to open it in ReaderActivity.
 */
package com.talnerio.naturalreader.activities.onedrive;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.LoadOnlineFileTask;
import com.talnerio.naturalreader.DataModule.LoadOnlineFileTaskByN;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.ContextUtil;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.activities.ReaderActivity;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class OneDriveActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Cast from getApplication in onCreate; supplies the OneDrive client and the image cache used
     * by list items.
     */
    ContextUtil application;

    /**
     * Asks the service for the item's children, each with its thumbnails, plus the item's own
     * thumbnails; chosen for the MicrosoftAccount account type.
     */
    private static final String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS = "children(expand=thumbnails),thumbnails";

    /**
     * Same without per-child thumbnails; used for every other account type.
     */
    private static final String EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED = "children,thumbnails";

    /**
     * the prefix used to denote a drive in drive explorer
     */
    private static final String DRIVE_PREFIX = "/drive/";

    /**
     * The String for the root folder identifier
     */
    private String rootFolder = "root";

    /**
     * The listview showing the folder content
     */
    private ListView mListView;

    /**
     * The adapter containing the folder content
     */
    private ListItemAdapter mAdapter;

    /**
     * The current item to display.
     */
    private Item mItem;

    /**
     *  The String for the prev folder identifier
     */
    private String prevFolder = "";
    /**
     * The id of the current folder.
     */
    private String mItemId;

    /**
     * Shared loading dialog, shown before each folder request and hidden rather than dismissed by
     * the item callback so it can be shown again.
     */
    ProgressDialog dialog;

    /**
     * The most recent download task; the Cancel button and canlistener act on whatever this holds
     * when they run.
     */
    private LoadOnlineFileTaskByN lf;
    /**
     * Destination of the latest download, read by listenonedrive on success.
     */
    private String tmponedrivefile;
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onedrive);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        dialog = ProgressDialog.show(OneDriveActivity.this,"","Loading. Please wait...",true);

        mListView = (ListView)findViewById(R.id.listview);

        mAdapter = new ListItemAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        findViewById(R.id.back_onedrive_area).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // At the root parentReference is null and back closes the activity; while a
                    // folder is loading mItem is null, the access throws and the catch closes it
                    // as well.
                    if (mItem.parentReference == null) {
                        finish();
                    } else {
                        mItemId = mItem.parentReference.id;
                        dialog.show();
                        refresh();
                    }
                }catch (Exception e){
                    finish();
                }
            }
        });

        application = (ContextUtil) getApplication();
        // Used only when the client does not exist yet; once creation succeeds it loads the root.
        final ICallback<Void> serviceCreated = new DefaultCallback<Void>(this) {
            @Override
            public void success(final Void result) {
                application.getOneDriveClient();
                Global.saveEmailData(OneDriveActivity.this, "", "onedrive");
                navigateToRoot();
            }

            @Override
            public void failure(final ClientException error) {
                // The loading dialog is dismissed before the default failure handling runs.
                dialog.dismiss();
                super.failure(error);
            }

        };
        dialog.show();
        try
        {
            // If getOneDriveClient throws UnsupportedOperationException, navigateToRoot is skipped
            // here and the catch creates the client, with serviceCreated loading the root
            // afterwards.
            application.getOneDriveClient();
            navigateToRoot();
        }
        catch (final UnsupportedOperationException e)
        {
            application.createOneDriveClient(this, serviceCreated);
        }
    }

    /**
     * Navigates the explorer to the root folder
     */
    private void navigateToRoot(){
        mItemId = rootFolder;
        refresh();
    }

    /**
     * Updates the list based on the current folder
     */
    private void refresh(){
        // Cleared so mItem stays null until the response arrives.
        mItem = null;

        final IOneDriveClient oneDriveClient = application.getOneDriveClient();

        final ICallback<Item> itemCallback = getItemCallback(application);

        // The root is requested through the "root" alias; any other id is passed as it is.
        final String itemId = mItemId.equals(rootFolder) ? "root" : mItemId;

        // The call is asynchronous; the item arrives in itemCallback with children expanded per
        // getExpansionOptions.
        oneDriveClient.getDrive()
                .getItems(itemId)
                .buildRequest()
                .expand(getExpansionOptions(oneDriveClient)).get(itemCallback);
    }

    /**
     * Gets the item callback from the drive.
     *
     * @param context
     *            the context
     * @return the item callback
     */
    private ICallback<Item> getItemCallback(final ContextUtil context) {
        return new DefaultCallback<Item>(context) {
            @Override
            public void success(final Item item) {
                // Kept so the back area can read the parent's id.
                mItem = item;
                final ListItemAdapter adapter = (ListItemAdapter) mListView.getAdapter();
                // Cleared before adding so the list shows only the newly loaded folder.
                adapter.clear();

                try {
                    final String rawObject = item.getRawObject().toString();
                    final JSONObject json = new JSONObject(rawObject);

                    json.toString(3);
                }
                catch (final Exception e) {
                    Log.e(getClass().getName(), "Unable to parse the response body to json");
                }

                String currentDirectoryPath;
                if (mItem.parentReference != null) {
                    currentDirectoryPath = mItem.parentReference.path + "/" + mItem.name;
                }
                else {
                    currentDirectoryPath = DRIVE_PREFIX + mItem.name;
                }

                // Only the current page of children is added; a missing or empty children list
                // leaves the list empty.
                if(item.children != null && !item.children.getCurrentPage().isEmpty())
                {
                    for(final Item childItem : item.children.getCurrentPage())
                    {
                        // The child's id is what onItemClick later assigns to mItemId when the
                        // child is a folder.
                        adapter.add(new DisplayItem(adapter, childItem,  childItem.id, context.getImageCache()));
                    }
                }
                dialog.hide();
            }
            @Override
            public void failure(final ClientException error) {
                // On failure the dialog is hidden and the list keeps its previous entries, while
                // mItem stays null.
                dialog.hide();
            }
        };
    }

    @NonNull
    private String getExpansionOptions(final IOneDriveClient oneDriveClient)
    {
        final String expandOptions;

        // The account type decides whether children come with thumbnails.
        switch(oneDriveClient.getAuthenticator().getAccountInfo().getAccountType())
        {
            case MicrosoftAccount:
            {
                expandOptions = EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS;
                break;
            }
            default:
            {
                expandOptions = EXPAND_OPTIONS_FOR_CHILDREN_AND_THUMBNAILS_LIMITED;
                break;
            }
        }
        return expandOptions;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

        final DisplayItem selectedObject = mAdapter.getItem(pos);
        // A folder is opened in place by reloading with its id; anything else is downloaded.
        if(selectedObject.getItem().folder != null){
            mItemId = selectedObject.getId();
            dialog.show();
            refresh();
        }else {
            final Item currentItem = selectedObject.getItem();

            // The download URL is read from the item's raw JSON under "@content.downloadUrl".
            final JsonElement downloadUrl = currentItem.getRawObject().get("@content.downloadUrl");

            final String dl = downloadUrl.getAsString();

            pd=new ProgressDialog(OneDriveActivity.this);
            pd.setCanceledOnTouchOutside(false);
            pd.setMessage("Downloading...");
            pd.setCancelable(true);
            // The target is the offline temp directory plus the item's name; the path is also kept
            // in tmponedrivefile for the success listener.
            final String[] tmpfile={FileManager.getInstance().getOfflineTempDir()+"/"+currentItem.name};
            tmponedrivefile=tmpfile[0];

            lf =new LoadOnlineFileTaskByN(OneDriveActivity.this, dl, listenonedrive, pd);
            pd.setButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(true) may interrupt the running download thread.
                    lf.cancel(true);
                }
            });
            lf.execute(tmpfile);
        }
    }

    /**
     * Returns the text between the last slash and the last dot, e.g. "/docs/book.epub" gives
     * "book"; returns null if either character is missing.
     */
    public String getFileName(String apath) {
        int leftstrindex = apath.lastIndexOf("/");
        int rightstrindex = apath.lastIndexOf(".");
        if (leftstrindex == -1 || rightstrindex == -1) {
            return null;
        }
        return apath.substring(leftstrindex + 1, rightstrindex);
    }

    /**
     * E.g. "book.epub" gives "epub"; a name without a dot or ending in one, such as "book.", is
     * returned unchanged, as are null and empty input.
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }

    /**
     * Created without a Looper, it posts to the thread that builds the activity; what 1 is what
     * onError sends, and other values beyond 0 do nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Toast.makeText(OneDriveActivity.this, "Onedrive server is busy now, please try it again.", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(OneDriveActivity.this, "Sorry, Download failed, please try again.", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private LoadOnlineFileTask.LoadOnlineFileTaskListener listenonedrive = new LoadOnlineFileTask.LoadOnlineFileTaskListener() {
        @Override
        public void onSuccess(final String serverResp) {
            final Book book;

            // Relies on tmponedrivefile having been set by the most recent tap, since this listener
            // is shared by every download.
            final File file = new File(tmponedrivefile);

            book = new Book();
            book.localPath = file.getPath();
            book.sourcePath = file.getPath();
            // The book type is the path's extension, e.g. "epub" for book.epub.
            book.type = Fileutils.getExtensionName(file.getPath());
            book.source = "Onedrive";
            // A new book starts at the first spine and sentence.
            book.currentSentence = 0;
            book.currentSpine = 0;

            Date nowDate = new Date();
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // cTime keeps the creation time as a formatted string, while openTime keeps a Date.
            book.cTime=format.format(nowDate);
            book.openTime = new Date();
            book.synStatus = "newadd";
            book.speed = "0";
            book.speaker = "-1";

            // The database helper is created before addABook, whose return value becomes the
            // book's _id.
            BookList.sharedInstance().createDBHelper(OneDriveActivity.this);
            book._id = BookList.sharedInstance().addABook(book);

            AlertDialog.Builder builder = new AlertDialog.Builder(OneDriveActivity.this);
            builder.setTitle("").setMessage("The file has been downloaded, please read it or continue to download other files.")
                    .setPositiveButton("Read it", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(OneDriveActivity.this, ReaderActivity.class);
                            // ReaderActivity receives the book through the static Global.g_book,
                            // not through the intent.
                            Global.g_book = book;

                            startActivity(intent);
                        }
                    }).setNegativeButton("Continue", new DialogInterface.OnClickListener() {

                // Continue only closes the dialog, leaving the browser open for more downloads.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }

        @Override
        public void onError(final String errorMsg) {
            // Sent through the handler so the toast is shown on the handler's thread.
            handler.sendEmptyMessage(1);
        }
    };

    /**
     * Cancels, with interruption, whatever task lf holds when the dialog is canceled.
     */
    DialogInterface.OnCancelListener canlistener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            lf.cancel(true);
        }
    };

    private void download(Item currentItem)
    {
        JsonElement downloadUrl = currentItem.getRawObject().get("@content.downloadUrl");
        String dl = downloadUrl.getAsString();
    }

}
