/*
 * Walks the settings screen row by row under Robolectric. Before each test the app is launched
 * with its speech services, and settings() opens SettingActivity through displayView(2) on the
 * main screen. Small helpers read a TextView, open the activity a tap starts, press a Switch and
 * confirm the latest alert dialog. Tests cover the edition and login rows, cache sizing and
 * clearing, sign-out, the cloud-storage switches, theme, default voice, font and text size, and
 * the pronunciation editor.
 */
package com.talnerio.naturalreader.speech;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.DataModule.NrSettings;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.ContextUtil;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.Utils.NaturalReaderUtil;
import com.talnerio.naturalreader.activities.LoginActivity;
import com.talnerio.naturalreader.activities.MainActivity;
import com.talnerio.naturalreader.activities.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: each row does its job. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Main screen launched fresh before every test; settings() and several tests start further
     * activities from it.
     */
    private Activity main;

    @Before
    public void launch() throws Exception {
        main = OnlineVoiceTest.launch();
    }

    /** Opens Settings from the main screen's menu. */
    private Activity settings() throws Exception {
        ((MainActivity) main).displayView(2);
        // Takes the intent that displayView queued. Each call opens a new SettingActivity, which
        // the tests use to reread values after a change.
        Activity a = Host.start(shadowOf(main).getNextStartedActivity());
        Host.run(500);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the view and opens the activity it starts. */
    private static Activity open(Activity a, int id) throws Exception {
        // Expects the tap to start an activity; if it starts none, null reaches Host.start.
        a.findViewById(id).performClick();
        Activity next = Host.start(shadowOf(a).getNextStartedActivity());
        Host.run(200);
        return next;
    }

    private static void toggle(Activity a, int id) {
        Switch sw = (Switch) a.findViewById(id);
        // The switch is marked pressed only while its click runs, then released, as with a finger
        // tap.
        sw.setPressed(true);
        sw.performClick();
        sw.setPressed(false);
        Host.run(300);
    }

    private static void confirm() {
        // Acts on the most recent AlertDialog, so it must follow the action that shows the
        // confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
    }

    @Test
    public void editionVoiceAndDesktopLoginRows() throws Exception {
        Activity s = settings();
        assertEquals("NaturalReader 6.74", text(s, R.id.textView17));
        assertEquals("US English", text(s, R.id.voice_default_tv));
        assertEquals(View.VISIBLE, s.findViewById(R.id.layout_logindestop).getVisibility());
        s.findViewById(R.id.layout_logindestop).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        // The next settings() call builds a new screen, which reads the paid flag set here.
        ConfigManager.getConfigManager(s).setpaidversion(true);
        s = settings();
        assertEquals("NaturalReader Premium 6.74", text(s, R.id.textView17));
        assertEquals(View.GONE, s.findViewById(R.id.layout_logindestop).getVisibility());
    }

    @Test
    public void clearCacheEmptiesTheDownloadFolder() throws Exception {
        File mp3 = new File(Fileutils.getSDPath() + "/naturalreader/download/a.mp3");
        mp3.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(mp3)) {
            out.write(new byte[2048]);
        }
        Activity s = settings();
        // The size label reads Processing until the folder is measured, so the test waits up to 10
        // seconds before comparing.
        OnlineVoiceTest.runUntil(() -> !text(s, R.id.textView_settings_cache).startsWith("Processing"), 10);
        // 2048 bytes / 1024 = 2.0, shown as 2.0KB.
        assertEquals("2.0KB", text(s, R.id.textView_settings_cache));
        s.findViewById(R.id.cachelayout_area).performClick();
        // Clearing also finishes later, so the wait ends when the label shows 0B or after 10
        // seconds.
        OnlineVoiceTest.runUntil(() -> text(s, R.id.textView_settings_cache).equals("0B"), 10);
        assertFalse(mp3.exists());
        assertEquals("0B", text(s, R.id.textView_settings_cache));
    }

    @Test
    public void signOutRemovesUnsyncedCloudBooksAndSignInOpensLogin() throws Exception {
        ConfigManager config = ConfigManager.getConfigManager(main);
        config.setloginstate(true);
        config.setUserName("reader@example.com");
        Book cloud = new Book();
        cloud.localPath = Fileutils.getSDPath() + "/cloud.txt";
        cloud.source = "cloud";
        cloud.synStatus = "newadd";
        // An unsynced cloud book is added, so after sign-out the book count must be exactly one
        // lower than before.
        BookList.sharedInstance().addABook(cloud);
        int before = BookList.sharedInstance().getBooks().size();
        Activity s = settings();
        assertEquals("reader@example.com", text(s, R.id.textView15));
        s.findViewById(R.id.logoutlayout).performClick();
        confirm();
        assertFalse(config.isLoginSuccess());
        // After sign-out the same row reads Sign in, and its next tap opens LoginActivity instead
        // of asking to sign out.
        assertEquals("Sign in", text(s, R.id.textView16));
        assertEquals(before - 1, BookList.sharedInstance().getBooks().size());

        s.findViewById(R.id.logoutlayout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneDriveSwitchLinksAndUnlinks() throws Exception {
        new File(Fileutils.getSDPath() + "/onedrive").mkdirs();
        ContextUtil app = (ContextUtil) RuntimeEnvironment.getApplication();
        Activity s = settings();
        // The first toggle links and fills app.mClient. The second asks to unlink, and only
        // confirm() clears the client and unchecks the switch.
        toggle(s, R.id.swonedrive);
        assertNotNull(app.mClient.get());
        toggle(s, R.id.swonedrive);
        confirm();
        assertNull(app.mClient.get());
        assertFalse(((Switch) s.findViewById(R.id.swonedrive)).isChecked());
    }

    @Test
    public void dropboxSwitchUsesTheStoredTokenAndUnlinks() throws Exception {
        ((MainActivity) main).displayView(2);
        // Built with an ActivityController rather than Host.start, so the same screen can be
        // paused and resumed after the login result.
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Activity s = c.get();
        toggle(s, R.id.swdropbox);
        assertEquals("com.dropbox.core.android.AuthActivity", shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // the browser login hands the token back to the SDK, then Settings resumes
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "token-1").putExtra(AuthActivity.EXTRA_UID, "1");
        // On resume, the stored access-token is expected to be token-1, the value given as
        // EXTRA_ACCESS_SECRET.
        c.pause().resume();
        assertEquals("token-1", main.getSharedPreferences("dropbox-naturalreader", 0).getString("access-token", null));

        // Writing the token directly means the next screen opens with the switch on and
        // Global.g_DbxClientV2 set.
        main.getSharedPreferences("dropbox-naturalreader", 0).edit().putString("access-token", "token-1").commit();
        s = settings();
        assertTrue(((Switch) s.findViewById(R.id.swdropbox)).isChecked());
        // Kept so it can be compared with the client made for the later token.
        Object linked = Global.g_DbxClientV2;
        toggle(s, R.id.swdropbox);
        confirm();
        // Confirming the unlink removes the stored token.
        assertNull(main.getSharedPreferences("dropbox-naturalreader", 0).getString("access-token", null));
        // linking again with a new token gives a new client
        main.getSharedPreferences("dropbox-naturalreader", 0).edit().putString("access-token", "token-2").commit();
        settings();
        assertNotNull(Global.g_DbxClientV2);
        // assertNotSame checks identity: the screen must have made a new client object for
        // token-2.
        assertNotSame(linked, Global.g_DbxClientV2);
    }

    @Test
    public void googleDriveSwitchPicksAnAccountAndUnlinks() throws Exception {
        // Gives the account picker started by the switch one account to offer.
        shadowOf(AccountManager.get(main)).addAccount(new Account("reader@example.com", "com.google"));
        Activity s = settings();
        toggle(s, R.id.swgoogledrive);
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertNotNull(pick);
        // The picked account's name comes back in KEY_ACCOUNT_NAME, and Global.g_googleService
        // must then be set.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "reader@example.com"));
        assertNotNull(Global.g_googleService);
        toggle(s, R.id.swgoogledrive);
        confirm();
        assertNull(Global.g_googleService);
        // A new settings screen reads the unlinked state, so its switch must be off.
        assertFalse(((Switch) settings().findViewById(R.id.swgoogledrive)).isChecked());
    }

    @Test
    public void themeSwatchSetsTheTheme() throws Exception {
        Activity s = settings();
        s.findViewById(R.id.black_imageView).performClick();
        // Each swatch writes its value to Global.g_theme as soon as it is tapped, with no save
        // step.
        assertEquals(4, (int) Global.g_theme);
        s.findViewById(R.id.yellow_imageView).performClick();
        assertEquals(2, (int) Global.g_theme);
    }

    @Test
    public void manageVoicesPicksTheDefaultVoice() throws Exception {
        Activity voices = open(settings(), R.id.managelayout);
        assertEquals("Manage My Voices", voices.getTitle().toString());
        ListView list = (ListView) voices.findViewById(R.id.speaker_listView);
        // Clicks the item layout of every row whose name has the prefix. The default speaker and a
        // new screen's voice label must then change.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.textView_speaker_listitem);
            if (name != null && name.getText().toString().startsWith("Graham")) row.findViewById(R.id.layout_speaker_list_item).performClick();
        }
        assertEquals(-214, (int) NrSettings.sharedInstance().speaker);
        assertEquals("British", text(settings(), R.id.voice_default_tv));
    }

    @Test
    public void fontAndTextSizeArePickedInTheDetailScreen() throws Exception {
        Activity s = settings();
        Activity font = open(s, R.id.fontlayout);
        ListView list = (ListView) font.findViewById(R.id.settings_detail_listView);
        // Picks position 1 in the font list and, below, position 2 in the size list. A new screen
        // must show those entries of Global.g_Font and Global.g_TextSize.
        list.performItemClick(list, 1, 1);
        // Both detail screens are opened from the same settings activity s; each open() takes only
        // the intent its own tap started.
        Activity size = open(s, R.id.sizelayout);
        list = (ListView) size.findViewById(R.id.settings_detail_listView);
        list.performItemClick(list, 2, 2);
        s = settings();
        assertEquals(Global.g_Font[1], text(s, R.id.font_default_tv));
        assertEquals(Global.g_TextSize[2], text(s, R.id.size_default_tv));
    }

    @Test
    public void pronunciationEditorAddsAWordTheVoicesSay() throws Exception {
        Activity pe = open(settings(), R.id.pelayout_area);
        ListView rows = (ListView) pe.findViewById(R.id.pe_listView);
        int count = rows.getAdapter().getCount();
        pe.findViewById(R.id.pe_add_btn).performClick();
        // The add dialog's EditTexts are gathered by walking its window's view tree. The first
        // takes the word and the second how to say it.
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        edits(d.getWindow().getDecorView(), fields);
        fields.get(0).setText("Winston");
        fields.get(1).setText("Win stun");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(200);
        assertEquals(count + 1, rows.getAdapter().getCount());
        // getPEreplaceStr replaces the word wherever it appears in the text and keeps the rest,
        // here the trailing " slipped.".
        assertEquals("Win stun slipped.", NaturalReaderUtil.getPEreplaceStr("Winston slipped."));
    }

    /**
     * Depth-first walk in child order, so the fields are collected in layout order.
     */
    private static void edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
    }
}
