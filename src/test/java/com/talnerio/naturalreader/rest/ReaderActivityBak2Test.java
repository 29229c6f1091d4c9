/*
 * Opens files in ReaderActivityBak2 the way the library would and plays the page script's part by
 * hand. open registers a Book, creates the conversion service and the activity, waits for
 * email.html and fires onPageFinished. answer then calls the Android JavaScript interface in the
 * page's order. Each step is checked through the last javascript: URL the web view loaded. The
 * tests cover a paged text file with its scroll bar and tap-to-speak, a PDF, an RTF converted
 * after StandIn.start(), the voice speed dialog and the more sheet's upload entry.
 */
package com.talnerio.naturalreader.rest;

import android.app.Dialog;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.AudioConvertService;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.NrSettings;
import com.talnerio.naturalreader.DataModule.ObservableWebView;
import com.talnerio.naturalreader.DataModule.TTSLocalManage;
import com.talnerio.naturalreader.DataModule.WebReaderManage;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.StandIn;
import com.talnerio.naturalreader.VerticalSeekBar;
import com.talnerio.naturalreader.activities.LoginActivity;
import com.talnerio.naturalreader.activities.ReaderActivityBak2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older reader (RB-1, RB-2, W1, W3): opens a book through text extraction and reads it in the paged web view. */
@RunWith(RobolectricTestRunner.class)
public class ReaderActivityBak2Test {

    /** Opens the book as the app's library would, and lets the page load email.html; returns the web view. */
    static ReaderActivityBak2 reader;

    /**
     * Writes the content as UTF-8 to a file with that name in external storage, then opens it.
     */
    static ShadowWebView open(String name, String content) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return open(f);
    }

    static ShadowWebView open(File f) throws Exception {
        Host.launch(2);
        String name = f.getName();
        Book book = new Book();
        book.localPath = f.getPath();
        // The type is the text after the last dot, so "bak2.txt" gives "txt"; a name without a dot
        // gives the whole name, because lastIndexOf returns -1.
        book.type = name.substring(name.lastIndexOf('.') + 1);
        // Reading starts at sentence 0 of spine 0. Both the position and Global.g_book are set
        // before the activity is built.
        book.currentSentence = 0;
        book.currentSpine = 0;
        BookList.sharedInstance().addABook(book);
        Global.g_book = book;
        // The conversion service is created before the activity.
        Robolectric.buildService(AudioConvertService.class).create();
        ReaderActivityBak2 a = reader = Robolectric.buildActivity(ReaderActivityBak2.class).setup().get();
        ObservableWebView view = (ObservableWebView) a.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);
        // Waits up to 60 seconds for the web view's first load.
        for (long end = System.currentTimeMillis() + 60000; web.getLastLoadedUrl() == null && System.currentTimeMillis() < end; ) Host.run(100);
        assertEquals("file:///android_asset/email.html", web.getLastLoadedUrl());
        // Robolectric runs no page, so onPageFinished is called by hand to let the activity send
        // its content.
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        Host.run(500);
        return web;
    }

    /** The page script's answers to a new window, in the order email.html gives them; the window ends unlocked. */
    static WebReaderManage.WebAppInterface answer(ShadowWebView web, String last, String positions) {
        WebReaderManage.WebAppInterface page = (WebReaderManage.WebAppInterface) web.getJavascriptInterface("Android");
        // Each call here must produce the next javascript: call. After appendHtmlFinished, the
        // reader asks for text positions of sentences 0 to last. Once the positions arrive, it
        // scrolls to page 0, and moveTo then reports offset 0 back.
        page.appendHtmlFinished();
        Host.run(500);
        assertEquals("javascript:getTextPositionsWithRange(0," + last + ");", web.getLastLoadedUrl());
        page.getTextPositions(positions);
        Host.run(1000);
        assertEquals("javascript:scrollToPage(0);", web.getLastLoadedUrl());
        page.moveTo("0", "");
        Host.run(500);
        return page;
    }

    @Test
    public void readsATextFileInPagesAndSpeaksTheTappedSentence() throws Exception {
        StringBuilder text = new StringBuilder("The first line is here.\nThe second one follows it.\n");
        // Seventy-two lines are enough for the reader to split the text into two pages.
        for (int i = 0; i < 70; i++) text.append("Another line to fill the pages of the book.\n");
        ShadowWebView web = open("bak2.txt", text.toString());
        // The first append opens page 1 with a heading span. Each sentence gets a sen<i> span
        // whose click reports index i.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().startsWith("javascript:append(\"<span id='text0'><span class='cls3'>Page 1</span>"));
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("<span id='sen1' onclick='clickSen(1)'>The second one follows it."));
        assertTrue(web.getLastLoadedUrl().contains("<span id='text1'><span class='cls3'>Page 2</span>"));
        // With two sentences requested, last is 1, and once the window settles the first sentence
        // is highlighted.
        WebReaderManage.WebAppInterface page = answer(web, "1", "x#0#900");
        assertEquals("javascript:highlight(0,0);", web.getLastLoadedUrl());

        VerticalSeekBar bar = WebReaderManage.sharedInstance().seekBar;
        // Scrolling the web view on its own leaves the bar at 0.
        WebReaderManage.sharedInstance().webView.scrollTo(0, 100);
        Host.run(500);
        assertEquals(0, bar.getProgress());
        // A press and release at the bar's full height jump to the last page. A toast shows "2 /
        // 2", the reader scrolls to page 1, and that page's offset of 900 is reported back.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, bar.getHeight(), 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, bar.getHeight(), 0));
        Host.run(100);
        assertEquals("2 / 2", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:scrollToPage(1);", web.getLastLoadedUrl());
        page.moveTo("900", "");
        Host.run(500);

        List<String> spoken = shadowOf(TTSLocalManage.sharedInstance().tts).getSpokenTextList();
        // Only text spoken after the tap counts, so the list size is taken first.
        int before = spoken.size();
        page.clickIndex("1");
        Host.run(1000);
        assertEquals("The second one follows it.", shadowOf(TTSLocalManage.sharedInstance().tts).getSpokenTextList().get(before).trim());
    }

    @Test
    public void readsAPdfThroughItsPageTexts() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "bak2.pdf");
        NRPDFTest.writePdf(f, "Words on the first page.");
        ShadowWebView web = open(f);
        // The PDF's one line becomes sentence 0, so last is 0.
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains("<span id='sen0' onclick='clickSen(0)'>Words on the first page."));
        answer(web, "0", "x#0");
    }

    @Test
    public void opensAnRtfThroughTheConversionServer() throws Exception {
        StandIn.start();
        ShadowWebView web = open("bak2.rtf", "{\\rtf1\\ansi Converted words from rich text.\\par}");
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().contains(">Converted words from rich text."));
        // After conversion, the book points at a txt file under naturalreader/document and keeps
        // the rtf as its source path.
        assertTrue(Global.g_book.localPath.endsWith("/naturalreader/document/bak2.txt"));
        assertTrue(Global.g_book.sourcePath.endsWith("/bak2.rtf"));
        answer(web, "0", "x#0");
    }

    @Test
    public void voiceSettingsSaveTheSpeedPickedForTheLocalVoice() throws Exception {
        answer(open("voice.txt", "Some words.\n"), "0", "x#0");
        int speed = NrSettings.sharedInstance().speed;
        reader.findViewById(R.id.voice_reader_area).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.onlinevoice_speed_layout).performClick();
        Dialog speedDialog = ShadowDialog.getLatestDialog();
        // Two presses of the up control raise the speed by 2. OK returns to the settings dialog,
        // which shows the new value.
        speedDialog.findViewById(R.id.up_speed_area).performClick();
        speedDialog.findViewById(R.id.up_speed_area).performClick();
        speedDialog.findViewById(R.id.ok_speed_btn).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals(String.valueOf(speed + 2), ((TextView) settings.findViewById(R.id.tv_hint_listen_speed)).getText().toString());
        // The listen-now button saves the speed, and loadSettings reads it back.
        settings.findViewById(R.id.listennow_hint_btn).performClick();
        NrSettings.sharedInstance().loadSettings();
        assertEquals(speed + 2, (int) NrSettings.sharedInstance().speed);
    }

    @Test
    public void moreSheetUploadAsksToSignInFirst() throws Exception {
        answer(open("more.txt", "Some words.\n"), "0", "x#0");
        reader.findViewById(R.id.more_reader_area).performClick();
        // The upload entry starts LoginActivity instead of uploading.
        ShadowDialog.getLatestDialog().findViewById(R.id.upload_layout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
    }
}
