/*
 * Builds sample documents (text, a zipped Word XML body, EPUB, HTML and a camera photo), adds them
 * to the book list and drives the library and reader screens through Robolectric shadows. No real
 * browser runs the page, so playPage takes the paragraphs from the HTML the reader produced and
 * passes them to the WebView's "Android" JavaScript interface. After that, play, taps and lists
 * are checked against the texts given to the shadowed speech engine and the javascript: URLs
 * loaded into the WebView. The usual order is addBook, Host.launch, open and playPage, with
 * pickLocalVoice when the current voice is not the phone's engine. Screens the reader starts are
 * driven with startFrom and closed with returnTo, and SpeakingTts with press lets a test act while
 * a text is still being spoken.
 */
package com.talnerio.naturalreader.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.Html;
import android.webkit.WebView;
import android.widget.GridView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnerio.naturalreader.Bean.AppExtend;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.Bean.OnlineVoiceItem;
import com.talnerio.naturalreader.DataModule.AudioConvertService;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.DataModule.NrSettings;
import com.talnerio.naturalreader.DataModule.TTSLocalManage;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.StandIn;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.activities.ReaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading documents aloud in ReaderActivity, opened from the library as the user does. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Three sentences, each written as its own paragraph in every format, so a correct reading
     * returns this list in order.
     */
    static final List<String> TEXT = Arrays.asList("It was a bright cold day in April.", "The clocks were striking thirteen.", "Winston slipped quickly through the doors.");

    static File dir() {
        // Each sample writer calls this, so the folder under the SD path is created on demand.
        File d = new File(Fileutils.getSDPath() + "/naturalreader/document");
        d.mkdirs();
        return d;
    }

    static File txt() throws Exception {
        File f = new File(dir(), "book.txt");
        FileOutputStream out = new FileOutputStream(f);
        // Mixes a blank line, CRLF and LF as separators, and the reader must still yield exactly
        // three paragraphs.
        out.write((TEXT.get(0) + "\n\n" + TEXT.get(1) + "\r\n" + TEXT.get(2) + "\n").getBytes("UTF-8"));
        out.close();
        return f;
    }

    static File docx() throws Exception {
        File f = new File(dir(), "book.docx");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
        zip.putNextEntry(new ZipEntry("word/document.xml"));
        StringBuilder body = new StringBuilder("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>");
        for (String s : TEXT) {
            // Splits each sentence at the first space at or after its middle, so each paragraph is
            // two runs that must be joined. For "It was a bright cold day in April.", the length
            // is 34, the search starts at 17 and finds the space at 20, giving "It was a bright
            // cold" and " day in April.". xml:space keeps the second run's leading space.
            int half = s.indexOf(' ', s.length() / 2);
            body.append("<w:p><w:r><w:t>").append(s, 0, half).append("</w:t></w:r><w:r><w:t xml:space=\"preserve\">").append(s.substring(half)).append("</w:t></w:r></w:p>");
        }
        // Ends with an empty paragraph; playPage drops blank paragraphs, so it does not count.
        zip.write(body.append("<w:p/></w:body></w:document>").toString().getBytes("UTF-8"));
        zip.close();
        return f;
    }

    static File epub() throws Exception {
        File f = new File(dir(), "book.epub");
        nl.siegmann.epublib.domain.Book book = new nl.siegmann.epublib.domain.Book();
        // Two sections, the first with two sentences and the second with one, which the chapter
        // list later shows as two rows.
        book.addSection("One", new Resource(("<html><body><p>" + TEXT.get(0) + "</p><p>" + TEXT.get(1) + "</p></body></html>").getBytes("UTF-8"), "c1.html"));
        book.addSection("Two", new Resource(("<html><body><p>" + TEXT.get(2) + "</p></body></html>").getBytes("UTF-8"), "c2.html"));
        new EpubWriter().write(book, new FileOutputStream(f));
        return f;
    }

    /** Adds the file to the library as an import does. */
    static void addBook(File f) {
        BookList.sharedInstance().createDBHelper(RuntimeEnvironment.getApplication());
        BookList.sharedInstance().getBooks();
        Book b = new Book();
        b.localPath = b.sourcePath = f.getPath();
        // The type is taken from the file's extension through Fileutils.getExtensionName.
        b.type = Fileutils.getExtensionName(f.getPath());
        b.source = "Local";
        b.synStatus = "local";
        b.currentSentence = b.currentSpine = 0;
        BookList.sharedInstance().addABook(b);
    }

    /** Taps the book in the library (passing the TTS engine prompt), starts the reader and its service as the system would. */
    static ReaderActivity open(Activity main, String title) throws Exception {
        GridView grid = (GridView) main.findViewById(R.id.gvthumblist);
        int pos = 0;
        while (!AppExtend.documentdatas.get(pos).Title.equals(title)) pos++;
        grid.performItemClick(null, pos, 0);
        // Unlike the PDF tests, this checks whether the engine prompt is actually showing instead
        // of reading a global flag.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (prompt != null && prompt.isShowing()) {
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Host.run(100);
            grid.performItemClick(null, pos, 0);
        }
        Intent it = shadowOf(main).getNextStartedActivity();
        ReaderActivity reader = (ReaderActivity) Host.start(it);
        Intent service;
        // Drains every recorded service start; only AudioConvertService is created by hand, and
        // the rest are dropped.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (service.getComponent().getClassName().equals(AudioConvertService.class.getName()))
                Robolectric.buildService(AudioConvertService.class, service).create();
        // Gives the reader 3 s of app time to load the document.
        Host.run(3000);
        return reader;
    }

    /** Plays the page's script: every non-blank p of the HTML that the reader loaded, sent to the reader's "Android" interface. */
    static List<String> playPage(ReaderActivity reader) throws Exception {
        WebView web = (WebView) reader.findViewById(R.id.webView);
        File page = new File(Global.g_book.htmlpath);
        // htmlpath may be a folder, in which case the first plain file that listFiles returns is
        // read; that order is not fixed by the platform.
        if (page.isDirectory()) page = page.listFiles(File::isFile)[0];
        String html = new String(java.nio.file.Files.readAllBytes(page.toPath()), "UTF-8");
        List<String> paras = new ArrayList<>();
        // A non-greedy, DOTALL match takes each p element, including ones nested in other tags;
        // headings such as h3 are not matched.
        Matcher m = Pattern.compile("<p[^>]*>(.*?)</p>", Pattern.DOTALL).matcher(html);
        while (m.find()) {
            // Html.fromHtml turns inner tags and entities into plain text, and empty paragraphs
            // are skipped.
            String t = Html.fromHtml(m.group(1)).toString().trim();
            if (t.length() > 0) paras.add(t);
        }
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        Method all = bridge.getClass().getMethod("js_getAllPText", String[].class);
        // Casting the array to Object makes invoke pass it as the single String[] argument instead
        // of spreading it over several parameters.
        all.invoke(bridge, (Object) paras.toArray(new String[0]));
        Host.run(500);
        return paras;
    }

    /** Taps the voice button, picks the first voice of the phone's engine in the list and comes back. */
    static void pickLocalVoice(ReaderActivity reader) throws Exception {
        reader.findViewById(R.id.voice_reader_area).performClick();
        Activity speakers = startFrom(reader);
        ListView list = (ListView) speakers.findViewById(R.id.speaker_listView);
        int i = 0;
        while (!Boolean.TRUE.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("isSpeakerItem")) || (int) ((Map<?, ?>) list.getAdapter().getItem(i)).get("voiceIndex") < 0) i++;
        // The click is sent to the row view's inner layout, which carries the listener, not
        // through the list.
        list.getAdapter().getView(i, null, list).findViewById(R.id.layout_speaker_list_item).performClick();
        speakers.onBackPressed();
        returnTo(reader, speakers);
        // Checks that the chosen local voice gives engine type 0, the value the tests test for
        // before skipping this step.
        assertEquals(0, Global.getTTSEngineType(Global.g_curLocalVoiceIndex));
    }

    static List<String> spoken() {
        return shadowOf(TTSLocalManage.sharedInstance().tts).getSpokenTextList();
    }

    /** The phone: storage mounted with the app's folders (FileManager keeps the first test's folders), a speech engine with one offline voice. */
    @Before
    public void phone() {
        // Storage must read as mounted for the app's folders to be used; FileManager keeps the
        // folders made in the first test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileManager.init(RuntimeEnvironment.getApplication()).ensureCacheDir();
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Language availability and a voice are both registered, so the shadowed engine reports US
        // English as usable.
        ShadowTextToSpeech.addVoice(new Voice("en-us-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
    }

    /** Starts the screen that the reader asked for, then hands its result back to the reader once it has finished. */
    static Activity startFrom(ReaderActivity reader) throws Exception {
        // peek leaves the intent queued, so returnTo can take it with getNextStartedActivity and
        // pass it to receiveResult.
        return Host.start(shadowOf(reader).peekNextStartedActivity());
    }

    static void returnTo(ReaderActivity reader, Activity screen) {
        Host.run(200);
        assertTrue(screen.isFinishing());
        // Passes the screen's result code and data back as the reader's activity result, and fails
        // first if the screen has not finished.
        shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivity(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Gives the reader 3 s to act on the result.
        Host.run(3000);
    }

    /** Opens the epub with the phone's voice, past the first-run hints, and plays the page. */
    static ReaderActivity openEpub() throws Exception {
        File f = epub();
        addBook(f);
        ReaderActivity reader = open(Host.launch(2), f.getName());
        // The page is played before the voice is picked, so the reader already has its paragraphs
        // when the voice changes.
        playPage(reader);
        pickLocalVoice(reader);
        return reader;
    }

    @Test
    public void opensTheSampleTxtDocxAndEpubAndReadsTheirParagraphsInOrder() throws Exception {
        File html = new File(dir(), "book.html");
        // The first sentence is also an h3 heading and the third p sits inside a div; since only p
        // elements count, the list still matches TEXT.
        java.nio.file.Files.write(html.toPath(), ("<html><body><h3>" + TEXT.get(0) + "</h3><p>" + TEXT.get(0) + "</p><p>" + TEXT.get(1) + "</p><div><p>" + TEXT.get(2) + "</p></div></body></html>").getBytes("UTF-8"));
        File[] files = {txt(), docx(), epub(), html};
        for (File f : files) addBook(f);
        File bad = new File(dir(), "bad.doc");
        // An empty .doc file, used to check that opening it fails.
        new FileOutputStream(bad).close();
        addBook(bad);
        Activity main = Host.launch(2);
        // The first title is not added by this test; its page is checked only for five paragraphs
        // and its first spoken text.
        for (String title : new String[]{"Welcome to NaturalReader text-to-speech software.txt",    "book.txt", "book.docx", "book.epub", "book.html"}) {
            ReaderActivity reader = open(main, title);
            List<String> paras = playPage(reader);
            if (title.startsWith("book")) assertEquals(title, TEXT, paras);
            else assertEquals(5, paras.size());
            // The voice is picked only when the current one is not the phone's engine, since the
            // shadow records only that engine's texts.
            if (Global.getTTSEngineType(Global.g_curLocalVoiceIndex) != 0) pickLocalVoice(reader);
            int before = spoken().size();
            reader.findViewById(R.id.play_reader_area).performClick();
            Host.run(3000);
            // Only the texts spoken since play was pressed; there must be one per paragraph.
            List<String> said = spoken().subList(before, spoken().size());
            assertEquals(title, paras.size(), said.size());
            if (title.startsWith("book")) assertEquals(title, TEXT, said);
            else assertEquals("Welcome to Reader.", said.get(0));
            // Back must finish the reader so the next title can be opened from the same library
            // screen.
            reader.findViewById(R.id.back_reader_area).performClick();
            Host.run(1000);
            assertTrue(reader.isFinishing());
        }
        assertTrue(open(main, "bad.doc").isFinishing());
        // The failure shows as a toast, and the reader closes itself.
        assertEquals("Open file failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hintsTapSpeedFontMagnifyAndTopBar() throws Exception {
        ReaderActivity reader = openEpub();
        Dialog hint = ShadowDialog.getLatestDialog();
        // Two hint dialogs come up in turn; dismissing both stores hint 2 as seen.
        hint.findViewById(R.id.gotit_functions_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gotit_tap_button).performClick();
        assertTrue(ConfigManager.getConfigManager(reader).getHint2());

        WebView web = (WebView) reader.findViewById(R.id.webView);
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        int before = spoken().size();
        // A paragraph click with index 2 speaks from the third paragraph; since it is the last
        // one, only it is spoken, and it also fills the magnify line.
        bridge.getClass().getMethod("js_paraClick", int.class).invoke(bridge, 2);
        Host.run(2000);
        assertEquals(TEXT.subList(2, 3), spoken().subList(before, spoken().size()));
        assertEquals(TEXT.get(2), ((TextView) reader.findViewById(R.id.tv_reader_magnify)).getText().toString());

        View magnify = reader.findViewById(R.id.magnify_reader_layout);
        reader.findViewById(R.id.magnify_reader_area).performClick();
        assertEquals(View.VISIBLE, magnify.getVisibility());
        reader.findViewById(R.id.close_magnify_btn).performClick();
        assertEquals(View.INVISIBLE, magnify.getVisibility());

        int speed = Global.g_speed;
        reader.findViewById(R.id.speed_reader_area).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One step up raises the stored speed by exactly 1, and the dialog's counter shows the new
        // value.
        dialog.findViewById(R.id.up_speed_area).performClick();
        assertEquals(speed + 1, (int) NrSettings.sharedInstance().speed);
        assertEquals(String.valueOf(speed + 1), ((TextView) dialog.findViewById(R.id.speed_count_textView)).getText().toString());
        dialog.dismiss();

        // Reads the size one step above the current font size. The expected script gives it in px
        // and 1.3 times it in pt, cut to an int, so 20 gives '20px' and '26pt'.
        int size = Integer.valueOf(Global.g_TextSize[NrSettings.sharedInstance().fontSize + 1]);
        reader.findViewById(R.id.layout_font_up).performClick();
        Host.run(200);
        assertEquals("javascript:setFont('sans','" + size + "px','" + (int) (size * 1.3) + "pt');", shadowOf(web).getLastLoadedUrl());

        reader.findViewById(R.id.top_reader_area).performClick();
        Host.run(200);
        // The top bar loads a script that asks the page for the top of paragraph 0.
        assertEquals("javascript:getAbsoluteTop(0);", shadowOf(web).getLastLoadedUrl());
    }

    static ListView list(Activity markers, int button) {
        // Button 0 leaves the screen on its first tab, which shows the chapters.
        if (button != 0) markers.findViewById(button).performClick();
        Host.run(200);
        return (ListView) markers.findViewById(R.id.chapter_listView);
    }

    static void tapRow(ListView lv, int i) {
        // Builds the row's view and clicks the list at that position, as a tap on the row would.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
    }

    @Test
    public void bookmarksAndTheChapterBookmarkAndPageListsJumpWhereChosen() throws Exception {
        ReaderActivity reader = openEpub();
        reader.findViewById(R.id.marker_reader_area).performClick();
        Activity markers = startFrom(reader);
        list(markers, R.id.markers_bookmarks_btn);
        // No bookmark exists yet, so the empty-list layout is shown.
        assertEquals(View.VISIBLE, markers.findViewById(R.id.noitem_layout).getVisibility());
        markers.onBackPressed();
        returnTo(reader, markers);

        WebView web = (WebView) reader.findViewById(R.id.webView);
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        // Makes paragraph 1 the current one, so the bookmark is made at the second sentence.
        bridge.getClass().getMethod("js_paraClick", int.class).invoke(bridge, 1);
        reader.findViewById(R.id.bookmark_reader_area).performClick();
        assertEquals("Bookmark added.", ShadowToast.getTextOfLatestToast());
        reader.findViewById(R.id.bookmark_reader_area).performClick();
        // A second press at the same place is refused as a duplicate.
        assertEquals("Bookmark already exists.", ShadowToast.getTextOfLatestToast());
        // Lets the reading started by the paragraph click finish before the next step.
        Host.run(2000);

        reader.findViewById(R.id.marker_reader_area).performClick();
        markers = startFrom(reader);
        ListView chapters = list(markers, 0);
        assertEquals(2, chapters.getAdapter().getCount());
        tapRow(chapters, 1);
        returnTo(reader, markers);
        // Row 1 is the second section; choosing it scrolls the page to that chapter's element.
        assertEquals("javascript:document.getElementById('chapter2').scrollIntoView();", shadowOf(web).getLastLoadedUrl());

        reader.findViewById(R.id.marker_reader_area).performClick();
        markers = startFrom(reader);
        ListView bookmarks = list(markers, R.id.markers_bookmarks_btn);
        // The row text joins a number and the bookmarked sentence.
        assertEquals("1. " + TEXT.get(1), ((Map<?, ?>) bookmarks.getAdapter().getItem(0)).get("sentence"));
        int before = spoken().size();
        tapRow(bookmarks, 0);
        returnTo(reader, markers);
        // Reading restarts at the bookmarked sentence and runs to the end.
        assertEquals(TEXT.subList(1, 3), spoken().subList(before, spoken().size()));

        reader.findViewById(R.id.marker_reader_area).performClick();
        markers = startFrom(reader);
        ListView pages = list(markers, R.id.markers_pages_btn);
        // One row for each paragraph of the page.
        assertEquals(3, pages.getAdapter().getCount());
        before = spoken().size();
        tapRow(pages, 2);
        returnTo(reader, markers);
        assertEquals(TEXT, spoken().subList(before, spoken().size()));
    }

    /** Robolectric's engine never says it is speaking, so stop() would not stop it; a phone's engine is speaking from speak() until stop(). */
    @Implements(TextToSpeech.class)
    public static class SpeakingTts extends ShadowTextToSpeech {
        @Implementation
        protected boolean isSpeaking() {
            // Speaking is reported until stop() is called, so the reader's stop and pause paths
            // act as on a phone.
            return !isStopped();
        }
    }

    /** Presses the button, then runs the app task by task until the engine is handed the next text, which is then still being said. */
    static void press(ReaderActivity reader, int button) throws Exception {
        // n is one more than the texts so far, so the loop waits for exactly the next text.
        int n = spoken().size() + 1;
        reader.findViewById(button).performClick();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Ends when that text arrives or after 1000 quiet 5 ms steps (5 s of app time); a timeout
        // does not fail here.
        for (int i = 0; spoken().size() < n && i < 1000; ) {
            if (!looper.isIdle()) looper.runOneTask();
            else {
                Thread.sleep(5);
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                i++;
            }
        }
    }

    @Test
    @Config(shadows = SpeakingTts.class)
    public void playPauseResumeAndNextPreviousSentence() throws Exception {
        ReaderActivity reader = openEpub();
        int from = spoken().size();
        // The first play speaks sentence 1, and the plain click right after pauses it
        // mid-sentence, so nothing further is said.
        press(reader, R.id.play_reader_area);
        reader.findViewById(R.id.play_reader_area).performClick();
        Host.run(2000);
        assertEquals(TEXT.subList(0, 1), spoken().subList(from, spoken().size()));
        // Play resumes by saying sentence 1 again from its start, and next moves on to sentence 2
        // before the pause.
        press(reader, R.id.play_reader_area);
        press(reader, R.id.next_reader_area);
        reader.findViewById(R.id.play_reader_area).performClick();
        Host.run(2000);
        assertEquals(Arrays.asList(TEXT.get(0), TEXT.get(0), TEXT.get(1)), spoken().subList(from, spoken().size()));
        // Resuming again repeats sentence 2; previous then goes back to sentence 1, and reading
        // continues through 2 and 3. That gives 1, 1, 2, 2, 1, 2, 3 in all.
        press(reader, R.id.play_reader_area);
        assertTrue(reader.findViewById(R.id.prev_reader_area).isEnabled());
        press(reader, R.id.prev_reader_area);
        Host.run(3000);
        assertEquals(Arrays.asList(TEXT.get(0), TEXT.get(0), TEXT.get(1), TEXT.get(1), TEXT.get(0), TEXT.get(1), TEXT.get(2)), spoken().subList(from, spoken().size()));
    }

    @Test
    public void moreOpensTheReadingSheetWhosePageColourReachesThePage() throws Exception {
        addBook(txt());
        ReaderActivity reader = open(Host.launch(2), "book.txt");
        reader.findViewById(R.id.more_reader_area).performClick();
        // The option tapped on the reading sheet is checked by the colour that reaches the page.
        ShadowDialog.getLatestDialog().findViewById(R.id.imageView29).performClick();
        Host.run(200);
        // The mask drops the alpha and formats the colour as #RRGGBB, so 0xFF112233 gives #112233.
        // That string must be the last argument of setColor.
        String back = String.format("#%06X", 0xFFFFFF & reader.getResources().getColor(R.color.bg_black));
        String url = shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("javascript:setColor(") && url.endsWith(",'" + back + "');"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoFromTheCameraBecomesAPictureBookWhoseWordsAreSpoken() throws Exception {
        StandIn.start();
        Activity main = Host.launch(2);
        shadowOf(main).clickMenuItem(R.id.add);
        Activity addNew = Host.start(shadowOf(main).getNextStartedActivity());
        addNew.findViewById(R.id.camerabtn).performClick();
        // The camera is only asked for; the test writes the photo itself to the file named in
        // EXTRA_OUTPUT.
        Intent camera = shadowOf(addNew).getNextStartedActivity();
        BufferedImage photo = new BufferedImage(800, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = photo.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 800, 120);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        // Black sans-serif text on white, large enough for the text to be read from the image.
        g.drawString("Read this picture aloud", 20, 80);
        ImageIO.write(photo, "jpg", new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // RESULT_OK with no data, as when the picture has been saved to EXTRA_OUTPUT; this adds a
        // book with one image.
        shadowOf(addNew).receiveResult(camera, Activity.RESULT_OK, null);
        Book book = BookList.sharedInstance().getBooks().get(0);
        assertEquals(1, book.getImages().size());

        ReaderActivity reader = open(Host.launch(2), new File(book.localPath).getName());
        // Polls in 100 ms steps, up to 300 times, until the reader has set Global.g_book.htmlpath,
        // since playPage reads that path.
        for (int i = 0; i < 300 && Global.g_book.htmlpath == null; i++) Host.run(100);
        List<String> paras = playPage(reader);
        if (Global.getTTSEngineType(Global.g_curLocalVoiceIndex) != 0) pickLocalVoice(reader);
        int before = spoken().size();
        reader.findViewById(R.id.play_reader_area).performClick();
        Host.run(3000);
        // The words read from the photo must match the drawn string exactly, as one paragraph.
        assertEquals(Arrays.asList("Read this picture aloud"), paras);
        assertEquals(paras, spoken().subList(before, spoken().size()));
    }

    @Test
    public void localVoicesOfLanguagesWithoutAnOnlineGroupGetTheirOwnGroup() {
        Locale da = new Locale("da", "DK"), sv = new Locale("sv", "SE");
        // Danish and Japanese each get a new group at positions 8 and 9, headed by their display
        // names in input order, while Swedish joins the existing group at 6.
        List<OnlineVoiceItem> items = Global.getAllVoiceList(Arrays.asList(da, Locale.JAPAN, sv));
        assertEquals(Arrays.asList(da.getDisplayName(), Locale.JAPAN.getDisplayName()), Arrays.asList(items.get(8).voices.get(0), items.get(9).voices.get(0)));
        assertTrue(items.get(6).voices.contains(sv.getDisplayName()));
    }
}
