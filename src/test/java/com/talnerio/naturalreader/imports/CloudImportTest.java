package com.talnerio.naturalreader.imports;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dropbox.core.android.AuthActivity;
import com.google.api.services.drive.DriveScopes;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.StandIn;
import com.talnerio.naturalreader.Utils.Fileutils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Dropbox, Google Drive and OneDrive: each lists a folder and adds a file from it to the library. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudImportTest extends ImportCase {

    /** Taps a row by its text once the list shows it. */
    static void open(ListView lv, String row) throws Exception {
        waitFor(() -> rows(lv).contains(row));
        lv.performItemClick(null, rows(lv).indexOf(row), 0);
    }

    @Test
    public void dropboxSignInListsFoldersAndAddsAFile() throws Exception {
        StandIn.start();
        openAddNew();
        assertEquals(AuthActivity.class.getName(), tap(R.id.dropbox_area).getComponent().getClassName());
        // the browser hands the token back to the SDK's AuthActivity, then Add New resumes
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "standin-oauth-token").putExtra(AuthActivity.EXTRA_UID, "1");
        addNewCtl.pause().resume();
        Activity dropbox = Host.start(shadowOf(addNew).getNextStartedActivity());
        assertEquals("Dropbox", title(dropbox));
        ListView lv = (ListView) dropbox.findViewById(R.id.file_lv);
        open(lv, "/notes");
        waitFor(() -> rows(lv).contains("note"));
        assertEquals(Arrays.asList("Back to root", "Back to parent folder", "note"), rows(lv));
        open(lv, "note");
        Book b = readIt(dropbox);
        assertEquals("Dropbox", b.source);
        assertEquals(read("stubs/server/data/dropbox/Notes/note.txt"), read(b.localPath));
        assertListedAndOpens(4, "note.txt", b.localPath);
    }

    @Test
    public void googleDriveAccountListsFilesAndAddsOne() throws Exception {
        StandIn.start();
        openAddNew();
        Account account = new Account("reader@example.com", "com.google");
        AccountManager am = AccountManager.get(addNew);
        shadowOf(am).addAccount(account);
        String scope = "oauth2: " + DriveScopes.DRIVE;
        am.setAuthToken(account, scope, "standin-oauth-token");
        Intent picker = tap(R.id.googledrive_area);
        shadowOf(addNew).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        Activity drive = Host.start(shadowOf(addNew).getNextStartedActivity());
        assertEquals("Google Drive", title(drive));
        ListView lv = (ListView) drive.findViewById(R.id.file_lv);
        waitFor(() -> rows(lv).contains("drive-book.txt"));
        // a download refused by the server adds no book
        am.setAuthToken(account, scope, "expired-token");
        int n = books().size();
        open(lv, "drive-book.txt");
        waitFor(() -> "Sorry, Download failed, please try again.".equals(ShadowToast.getTextOfLatestToast()));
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
        write(new File(Fileutils.getSDPath(), "onedrive/Reading/chapter.txt"), "Chapter one.");
        openAddNew();
        Activity onedrive = Host.start(tap(R.id.onedrive_area));
        ListView lv = (ListView) onedrive.findViewById(R.id.listview);
        open(lv, "Reading");
        open(lv, "chapter.txt");
        Book b = readIt(onedrive);
        assertEquals("Onedrive", b.source);
        assertEquals("Chapter one.", read(b.localPath));
        assertListedAndOpens(5, "chapter.txt", b.localPath);
    }
}
