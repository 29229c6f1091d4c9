/*
 * Drives MainActivity's drawer rows, toolbar items, first-run hint, theme colours and the
 * ACTION_SEND path through SplashActivity. Each test checks the intents the screen starts and the
 * state it leaves in BookList and the config. The helpers row and answer run the looper after
 * clicking, so started activities and new dialogs are recorded before assertions read them through
 * Robolectric shadows. Lib.reset around every test restores the static globals, which leaves
 * Global.g_isGoogleEngineInstall false; that is why the settings row raises the engine prompt
 * first.
 */
package com.talnerio.naturalreader.library;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.activities.AddNewActivity;
import com.talnerio.naturalreader.activities.HelpActivity;
import com.talnerio.naturalreader.activities.MainActivity;
import com.talnerio.naturalreader.activities.SelectFileActivity;
import com.talnerio.naturalreader.activities.SettingActivity;
import com.talnerio.naturalreader.activities.SplashActivity;
import com.talnerio.naturalreader.activities.TestBillingActivity;
import com.talnerio.naturalreader.adapter.SelectFileAdapter;
import com.talnerio.naturalreader.fragment.NewLibraryFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: drawer rows, toolbar buttons, the first-run hint, theme colours, and text shared into the app. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    @After
    public void reset() throws Exception {
        Lib.reset();
    }

    /** Taps drawer row i (0 is the account header). */
    private static void row(MainActivity main, int i) {
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.RecyclerView);
        // The row is scrolled into view and the looper run before its view holder is looked up,
        // because findViewHolderForAdapterPosition returns null for a row that has not been laid
        // out.
        rv.scrollToPosition(i);
        Host.run(100);
        rv.findViewHolderForAdapterPosition(i).itemView.performClick();
        Host.run(200);
    }

    private static String started(MainActivity main) {
        return Lib.next(main).getComponent().getClassName();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Host.run(200);
    }

    @Test
    public void drawerRowsOpenLibrarySettingsHelpAndUnpaidBuy() throws Exception {
        MainActivity main = Lib.launch();
        row(main, 1);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_container) instanceof NewLibraryFragment);
        assertEquals("My Library", main.getSupportActionBar().getTitle());

        // The first tap on settings only raises the engine prompt; after Cancel, a second tap
        // starts SettingActivity.
        row(main, 2);
        assertEquals("Recommended TTS engine", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answer(DialogInterface.BUTTON_NEGATIVE);
        row(main, 2);
        assertEquals(SettingActivity.class.getName(), started(main));

        row(main, 3);
        // The started intent is launched for real so the URL its WebView loads can be checked.
        android.app.Activity help = Host.start(Lib.next(main));
        assertEquals(HelpActivity.class, help.getClass());
        assertEquals(Global.g_helpweb, shadowOf((android.webkit.WebView) help.findViewById(R.id.help_webview)).getLastLoadedUrl());

        row(main, 6);
        // Row 6 starts TestBillingActivity for result 29. Running that activity does not set the
        // paid flag, and the drawer keeps its seven rows, 0 to 6.
        ShadowActivity.IntentForResult buy = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TestBillingActivity.class.getName(), buy.intent.getComponent().getClassName());
        assertEquals(29, buy.requestCode);
        Host.start(buy.intent);
        Host.run(500);
        assertFalse(Lib.config().ispaidversion());
        assertEquals(7, ((RecyclerView) main.findViewById(R.id.RecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void feedbackAndRateSendTheirIntents() throws Exception {
        MainActivity main = Lib.launch();
        row(main, 4);
        Intent feedback = Lib.next(main);
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals(Global.g_helpweb, feedback.getDataString());
        // Feedback opens the same URL as Help, and the assertion pins how that URL ends.
        assertTrue(Global.g_helpweb.endsWith("_appfree6.74"));

        row(main, 5);
        assertEquals("Enjoying NaturalReader?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // On the rate dialog, the positive answer opens the store page for the app's package.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.talnerio.naturalreader", Lib.next(main).getDataString());

        row(main, 5);
        // A negative answer leads to a second dialog asking for feedback, whose positive answer
        // opens the help URL.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Would you mind giving us some feedback?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Global.g_helpweb, Lib.next(main).getDataString());
    }

    @Test
    public void toolbarAddAndSelectOpenTheirScreens() throws Exception {
        MainActivity main = Lib.launch();
        shadowOf(main).clickMenuItem(R.id.add);
        assertEquals(AddNewActivity.class.getName(), started(main));
        shadowOf(main).clickMenuItem(R.id.select_file);
        Intent it = Lib.next(main);
        assertEquals(SelectFileActivity.class.getName(), it.getComponent().getClassName());
        // a checked row bound again into a fresh view stays selected once
        android.widget.ListView lv = (android.widget.ListView) Host.start(it).findViewById(R.id.file_select_listView);
        // Clicking the first row selects it; binding position 0 again must not add its id a second
        // time, so one id stays selected.
        lv.getAdapter().getView(0, null, lv).performClick();
        lv.getAdapter().getView(0, null, lv);
        assertEquals(1, ((SelectFileAdapter) lv.getAdapter()).getselectid().size());
    }

    @Test
    public void firstRunHintStaysUntilGotIt() throws Exception {
        Lib.launch();
        Dialog hint = null;
        // The hint is found among the shown dialogs by its Got it button; if no dialog has it,
        // hint stays null and the next line fails.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.findViewById(R.id.gotit_addnew_button) != null) hint = d;
        assertTrue(hint.isShowing());
        hint.findViewById(R.id.gotit_addnew_button).performClick();
        assertFalse(hint.isShowing());
        // Got it stores hint1 in the config, which outlives Lib.reset, so the relaunch below shows
        // no hint.
        assertTrue(Lib.config().getHint1());

        Lib.reset();
        // ShadowDialog.reset drops the first launch's dialogs, so the loop checks only those of
        // the second launch.
        ShadowDialog.reset();
        Lib.launch();
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing() && d.findViewById(R.id.gotit_addnew_button) != null);
    }

    @Test
    public void themeColoursFollowTheSetting() throws Exception {
        // With Global.g_theme set to 4 before launch, the toolbar, the drawer layout and the
        // drawer list take the black navigation, background and menu colours.
        Global.g_theme = 4;
        MainActivity main = Lib.launch();
        android.content.res.Resources r = main.getResources();
        assertEquals(r.getColor(R.color.navigation_black), ((ColorDrawable) main.findViewById(R.id.tool_bar).getBackground()).getColor());
        assertEquals(r.getColor(R.color.bg_black), ((ColorDrawable) main.findViewById(R.id.DrawerLayout).getBackground()).getColor());
        assertEquals(r.getColor(R.color.menu_black), ((ColorDrawable) main.findViewById(R.id.RecyclerView).getBackground()).getColor());
    }

    @Test
    public void sharedTextIsSavedAsAnInputBookInTheLibrary() throws Exception {
        // Permissions are granted first because the shared text ends up in a file under external
        // storage.
        Host.grantPermissions();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://news.example.org/2024/x")
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        android.app.Activity splash = Host.start(send);
        Intent[] next = {null};
        // The splash screen starts the next activity only after a delay, so the test polls for
        // that intent and then starts it.
        Lib.await(() -> (next[0] = Lib.next(splash)) != null);
        MainActivity main = (MainActivity) Host.start(next[0]);
        Host.run(1000);

        Book b = BookList.sharedInstance().findAll().get(0);
        // The shared text becomes a txt row from source Input, marked newadd. Its file under
        // naturalreader/input is named from the link and holds the text with a period and CRLF
        // appended.
        assertEquals(asList("Input", "newadd", "txt"), asList(b.source, b.synStatus, b.type));
        File f = new File(b.localPath);
        assertTrue(f.getPath().startsWith(new File(Environment.getExternalStorageDirectory(), "naturalreader/input/https:").getPath()));
        assertEquals("https://news.example.org/2024/x.\r\n", new String(Files.readAllBytes(f.toPath())));
        // Filter row 2 shows only Input books, so this row is the only one the grid lists.
        Lib.pick(main, R.id.rlfilterlist, 2);
        // The title keeps the link's first 29 characters, '/' included.
        assertEquals(asList("https:/news.example.org/2024"), Lib.titles((android.widget.GridView) main.findViewById(R.id.gvthumblist)));
    }
}
