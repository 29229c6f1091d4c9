package com.talnerio.naturalreader.imports;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.google.api.services.drive.DriveScopes;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.StandIn;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.activities.onedrive.LoadOnedrivefileTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Dropbox, Google Drive and OneDrive: each lists a folder and adds a file from it to the library. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudImportTest extends ImportCase {

    /** Taps a row by its text once the list shows it. */
    static void open(ListView lv, String row) throws Exception {
        // Listings load asynchronously, so the row is awaited for up to 30 seconds before its
        // position is looked up and clicked.
        waitFor(() -> rows(lv).contains(row));
        lv.performItemClick(null, rows(lv).indexOf(row), 0);
    }

    @Test
    public void dropboxSignInListsFoldersAndAddsAFile() throws Exception {
        StandIn.start();
        openAddNew();
        // The Dropbox row starts the SDK's AuthActivity, shown by the class name of the intent it
        // returns.
        assertEquals(AuthActivity.class.getName(), tap(R.id.dropbox_area).getComponent().getClassName());
        // the browser hands the token back to the SDK's AuthActivity, then Add New resumes
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "standin-oauth-token").putExtra(AuthActivity.EXTRA_UID, "1");
        // The controller pauses and resumes Add New so its resume handling runs while
        // AuthActivity.result holds the token.
        addNewCtl.pause().resume();
        Activity dropbox = Host.start(shadowOf(addNew).getNextStartedActivity());
        assertEquals("Dropbox", title(dropbox));
        ListView lv = (ListView) dropbox.findViewById(R.id.file_lv);
        open(lv, "/notes");
        waitFor(() -> rows(lv).contains("note"));
        // Opening the folder leaves two navigation rows above its single file.
        assertEquals(Arrays.asList("Back to root", "Back to parent folder", "note"), rows(lv));
        open(lv, "note");
        Book b = readIt(dropbox);
        assertEquals("Dropbox", b.source);
        // The downloaded book must match the server's data file byte for byte, read as UTF-8.
        assertEquals(read("stubs/server/data/dropbox/Notes/note.txt"), read(b.localPath));
        // a listing refused by the server leaves the folder shown
        TextView path = (TextView) dropbox.findViewById(R.id.mPath);
        String shown = path.getText().toString();
        // The signed-in client is kept here and put back afterwards, because the field is static
        // and this test sets it to a client whose token the server refuses.
        DbxClientV2 client = Global.g_DbxClientV2;
        Global.g_DbxClientV2 = new DbxClientV2(DbxRequestConfig.newBuilder("test").build(), "expired-token");
        open(lv, "Back to root");
        waitFor(() -> "Dropbox server is busy now, please try it again.".equals(ShadowToast.getTextOfLatestToast()));
        // The path text is unchanged, so the failed listing did not move the view to the root.
        assertEquals(shown, path.getText().toString());
        Global.g_DbxClientV2 = client;
        assertListedAndOpens(4, "note.txt", b.localPath);
    }

    @Test
    public void googleDriveAccountListsFilesAndAddsOne() throws Exception {
        StandIn.start();
        openAddNew();
        // The account is added to the shadow AccountManager, and its token is set under the same
        // scope string the app asks for.
        Account account = new Account("reader@example.com", "com.google");
        AccountManager am = AccountManager.get(addNew);
        shadowOf(am).addAccount(account);
        String scope = "oauth2: " + DriveScopes.DRIVE;
        am.setAuthToken(account, scope, "expired-token");
        Intent picker = tap(R.id.googledrive_area);
        // The account picker's result carries only the account name.
        shadowOf(addNew).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        // The listing intent is kept so the screen can be started twice: once with the refused
        // token, once with the accepted one.
        Intent list = shadowOf(addNew).getNextStartedActivity();
        // a listing refused by the server shows no list
        ListView failed = (ListView) Host.start(list).findViewById(R.id.file_lv);
        waitFor(() -> "Google Drive server is busy now, please try it again.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused listing leaves the list with no adapter at all, not an empty one.
        assertNull(failed.getAdapter());
        am.setAuthToken(account, scope, "standin-oauth-token");
        Activity drive = Host.start(list);
        assertEquals("Google Drive", title(drive));
        ListView lv = (ListView) drive.findViewById(R.id.file_lv);
        waitFor(() -> rows(lv).contains("drive-book.txt"));
        // a download refused by the server adds no book
        am.setAuthToken(account, scope, "expired-token");
        int n = books().size();
        open(lv, "drive-book.txt");
        waitFor(() -> "Sorry, Download failed, please try again.".equals(ShadowToast.getTextOfLatestToast()));
        // The extra wait gives a late book add the time to show up in the count.
        Host.run(500);
        assertEquals(n, books().size());
        am.setAuthToken(account, scope, "standin-oauth-token");
        open(lv, "drive-book.txt");
        Book b = readIt(drive);
        assertEquals("GoogleDrive", b.source);
        assertEquals(read("stubs/server/data/drive/Books/drive-book.txt"), read(b.localPath));
        assertListedAndOpens(6, "drive-book.txt", b.localPath);
    }

    @Test
    public void oneDriveFolderFileIsAdded() throws Exception {
        // The folder and file are written under onedrive on the SD path, and this test starts no
        // server.
        write(new File(Fileutils.getSDPath(), "onedrive/Reading/chapter.txt"), "Chapter one.");
        openAddNew();
        Activity onedrive = Host.start(tap(R.id.onedrive_area));
        ListView lv = (ListView) onedrive.findViewById(R.id.listview);
        // The folder row is opened first, and its listing must then show the file.
        open(lv, "Reading");
        open(lv, "chapter.txt");
        Book b = readIt(onedrive);
        assertEquals("Onedrive", b.source);
        assertEquals("Chapter one.", read(b.localPath));
        assertListedAndOpens(5, "chapter.txt", b.localPath);
    }

    @Test
    public void oneDriveDownloadRefusedByTheServerIsOnlyAnError() throws Exception {
        StandIn.start();
        // A thread-safe list, because the test thread polls it while the task reports through its
        // listener.
        List<String> seen = new CopyOnWriteArrayList<>();
        new LoadOnedrivefileTask(RuntimeEnvironment.getApplication(), "http://s3.amazonaws.com/none", new LoadOnedrivefileTask.LoadOnedrivefileTaskListener() {
            public void onSuccess(String resp) { seen.add("ok"); }
            public void onError(String msg) { seen.add("error"); }
            public void onCancel() { }
        }, false, null).execute(new File(Fileutils.getSDPath(), "none.txt").getPath());
        // After the first report, another 500 ms lets any second callback arrive before the list
        // is checked to hold exactly one "error".
        waitFor(() -> !seen.isEmpty());
        Host.run(500);
        assertEquals(Arrays.asList("error"), seen);
    }
}
