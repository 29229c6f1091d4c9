/*
 * Builds small PDFs with PDFBox in the Ebook folder of external storage, adds them to the
 * library's book list, launches the app and opens each book in the reader. The tests then check
 * the page label, the highlight rectangles left on the opened document and the texts handed to the
 * shadowed speech engine. Each test runs freshApp before and after it, then calls makePdf and
 * addBook, then launch and open. listen drives the main looper one task at a time so the order of
 * speech and highlight changes can be seen. The static marks list is shared state and holds only
 * the highlight states from the most recent listen call.
 */
package com.talnerio.naturalreader.pdf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.Voice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.radaee.pdf.Document;
import com.radaee.util.PDFThumbView;
import com.talnerio.naturalreader.Bean.AppExtend;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.AudioConvertService;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.ConfigManager;
import com.talnerio.naturalreader.DataModule.TTSLocalManage;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.FileManager;
import com.talnerio.naturalreader.activities.PDFReader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading a PDF in ReaderActivity: PDFReader over the radaee stand-in, opened from the library. */
@RunWith(RobolectricTestRunner.class)
public class PdfReaderTest {
    // per page: a header above the text band (y 770), then one sentence per line (y 700, 680)
    static final String[][] PAGES = {
            {"Header one", "Alpha one is the first line.", "Alpha two is the second line."},
            {"Header two", "Bravo one starts page two.", "Bravo two ends page two."},
            {"Header three", "Charlie one is alone on page three."}};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each row of pages becomes one page: the first string sits at y 770 and the others at 720 -
     * 20 * i. Index 1 therefore lands at 700 and index 2 at 680, the values the highlight checks
     * expect. A non-null password encrypts the file with that user password. Reusing a name
     * overwrites the same path, which the cache test relies on.
     */
    static File makePdf(String name, String[][] pages, String password) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "Ebook/" + name);
        // Creates the Ebook folder on first use; when the folder already exists, the false result
        // of mkdirs is ignored.
        f.getParentFile().mkdirs();
        PDDocument d = new PDDocument();
        for (String[] lines : pages) {
            PDPage p = new PDPage();
            d.addPage(p);
            PDPageContentStream cs = new PDPageContentStream(d, p);
            cs.setFont(PDType1Font.HELVETICA, 12);
            for (int i = 0; i < lines.length; i++) {
                cs.beginText();
                cs.newLineAtOffset(72, i == 0 ? 770 : 720 - 20 * i);
                cs.showText(lines[i]);
                cs.endText();
            }
            cs.close();
        }
        // The lock test expects no cover for a file protected this way.
        if (password != null) d.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
        d.save(f);
        d.close();
        return f;
    }

    /** The book list and the folders are set up once per process, but each test has a new app: redo them. */
    @Before
    @After
    public void freshApp() throws Exception {
        // Runs both before and after each test, so whatever Host.freshProcess resets is reset at
        // both ends of the test.
        Host.freshProcess();
        FileManager.init(app).ensureCacheDir();
        // the device has an offline US English voice
        ShadowTextToSpeech.addVoice(new Voice("en-us", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new HashSet<String>()));
    }

    /** Adds the file to the library as the SD-card import does. */
    void addBook(File f) {
        Book book = new Book();
        book.localPath = f.getPath();
        book.sourcePath = f.getPath();
        book.type = "pdf";
        book.source = "SD";
        // Reading starts at sentence 0 of page 0; the gap test later changes currentSpine on the
        // stored book to start on another page.
        book.currentSentence = 0;
        book.currentSpine = 0;
        book.synStatus = "newadd";
        // The list is tied to this test's application and its books are loaded before the new one
        // is added.
        BookList.sharedInstance().createDBHelper(app);
        BookList.sharedInstance().getBooks();
        BookList.sharedInstance().addABook(book);
    }

    /** Starts the app to its library, the device voice being the one chosen before. */
    Activity launch() throws Exception {
        // Stored before Host.launch, so the setting is already in place when the app starts.
        ConfigManager.getConfigManager(app).setPatch625(true);
        return Host.launch(2);
    }

    /** Taps the book in the library and waits for the reader to load it. */
    Activity open(Activity main, String title) throws Exception {
        GridView grid = (GridView) main.findViewById(R.id.gvthumblist);
        int pos = titles(grid).indexOf(title);
        grid.performItemClick(null, pos, pos);
        // Without that engine, a prompt comes up first; its negative button closes it, and the tap
        // is repeated so that the reader starts.
        if (!Global.g_isGoogleEngineInstall) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Host.run(100);
            grid.performItemClick(null, pos, pos);
        }
        Activity ra = Host.start(shadowOf(main).getNextStartedActivity());
        // Robolectric only records started services, so the reader's AudioConvertService is
        // created here by hand from the recorded intent.
        Robolectric.buildService(AudioConvertService.class, shadowOf(app).getNextStartedService()).create();
        // Polls in 100 ms steps, at most 300 times (30 s of app time), until the page layout is
        // visible or the reader is finishing, as a damaged file makes it. It then lets 500 ms more
        // pass.
        for (int t = 0; t < 300 && !ra.isFinishing() && ra.findViewById(R.id.page_reader_layout).getVisibility() != View.VISIBLE; t++) Host.run(100);
        Host.run(500);
        return ra;
    }

    static android.graphics.Bitmap cover(Activity main, String title) {
        // Assumes AppExtend.documentdatas is in the same order as the grid's adapter. The result
        // is null when no cover was made, as for locked or damaged files.
        return AppExtend.documentdatas.get(titles((GridView) main.findViewById(R.id.gvthumblist)).indexOf(title)).coverimage;
    }

    static List<String> titles(GridView grid) {
        List<String> out = new ArrayList<>();
        // Builds each row's view to read the title it would show, so the list follows adapter
        // order; indexOf on it gives -1 for an absent title.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) out.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tvtitle)).getText().toString());
        return out;
    }

    /** "page:bottom" of each highlighted line in the document, in PDF units. */
    static String highlights(Activity ra) {
        // Reads the document the reader has open, not a new copy, so the highlights are the ones
        // the reader set.
        Document doc = ((PDFReader) ra.findViewById(R.id.reader_PDFReader)).PDFGetDoc();
        String s = "";
        for (int i = 0; i < doc.GetPageCount(); i++) {
            float[] r = doc.GetPage(i).GetHighlights();
            // Each highlight is four floats, and the second one is rounded as the line's bottom.
            // For example, the first body line of page 0 gives "0:700". No highlights give an
            // empty string.
            for (int k = 0; k < r.length; k += 4) s += " " + i + ":" + Math.round(r[k + 1]);
        }
        return s.trim();
    }

    static ShadowTextToSpeech tts() {
        // The shadow of the engine that TTSLocalManage holds, whose spoken list the tests read.
        return shadowOf(TTSLocalManage.sharedInstance().tts);
    }

    static String label(Activity ra) {
        return ((TextView) ra.findViewById(R.id.page_textView)).getText().toString();
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The down and the up share one downTime and are 50 ms apart at the same point, so the
        // view receives a short tap there.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Filled by listen with each new highlight string in the order seen; the state present when
     * listen began is not included.
     */
    static final List<String> marks = new ArrayList<>();

    /** Runs the app task by task until it falls quiet; returns the texts spoken meanwhile and leaves in marks each new highlight state seen. */
    static List<String> listen(Activity ra) throws Exception {
        List<String> spoken = tts().getSpokenTextList();
        // from marks where this call's texts begin; heard is the count at the last check.
        int from = spoken.size(), heard = from;
        String last = highlights(ra);
        marks.clear();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // one task at a time, the clock moving 5 ms per real 5 ms of quiet: up to 20 s for the first text, then 1 s of quiet
        for (int wait = 0; wait < (heard == from ? 4000 : 200); ) {
            if (!looper.isIdle()) looper.runOneTask();
            else {
                Thread.sleep(5);
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                wait++;
            }
            String h = highlights(ra);
            // last is updated in the same step, so one state is recorded once, however long it
            // lasts.
            if (!h.equals(last)) marks.add(last = h);
            // Any new text resets the quiet counter, so the loop ends 200 quiet steps (1 s) after
            // the last text.
            if (tts().getSpokenTextList().size() > heard) wait = 0;
            heard = tts().getSpokenTextList().size();
        }
        List<String> out = new ArrayList<>();
        // Only the texts spoken during this call are returned, each trimmed.
        for (String t : tts().getSpokenTextList().subList(from, heard)) out.add(t.trim());
        return out;
    }

    @Test
    public void readsThePdfSentenceBySentenceWithTheHighlightOnItsPage() throws Exception {
        addBook(makePdf("three.pdf", PAGES, null));
        Activity main = launch();
        // A readable, unprotected PDF gets a cover in the library.
        assertNotNull(cover(main, "three.pdf"));
        Activity ra = open(main, "three.pdf");
        assertEquals("1/3", label(ra));
        // On opening, the reader is on page one of three with the first body line highlighted, not
        // the header at 770.
        assertEquals("0:700", highlights(ra));

        ra.findViewById(R.id.play_reader_area).performClick();
        // All five body lines are read across three pages, and the headers are skipped.
        assertEquals(Arrays.asList(PAGES[0][1], PAGES[0][2], PAGES[1][1], PAGES[1][2], PAGES[2][1]), listen(ra));
        // The starting "0:700" is not in marks; each later line moves the highlight once,
        // including across page breaks.
        assertEquals(Arrays.asList("0:680", "1:700", "1:680", "2:700"), marks);
    }

    @Test
    public void previousWhilePausedOnAPageWithoutTextStaysThere() throws Exception {
        // Page two holds only its header and so has no sentence to read; the stored book is then
        // set to that page (currentSpine 1) before launch.
        addBook(makePdf("gap.pdf", new String[][]{PAGES[0], {"Header two"}, PAGES[2]}, null));
        Book b = BookList.sharedInstance().getBooks().get(0);
        b.currentSpine = 1;
        BookList.sharedInstance().updateABook(b);
        Activity ra = open(launch(), "gap.pdf");
        // Previous pressed before any playback leaves the reader on page 2 of 3.
        ra.findViewById(R.id.prev_reader_area).performClick();
        assertEquals("2/3", label(ra));
    }

    @Test
    public void thumbnailGoesToItsPageAndTapReadsTheSentenceThere() throws Exception {
        addBook(makePdf("three.pdf", PAGES, null));
        Activity ra = open(launch(), "three.pdf");
        // Tapping the page area shows the thumbnail strip.
        ra.findViewById(R.id.page_reader_area).performClick();
        PDFThumbView thumbs = (PDFThumbView) ra.findViewById(R.id.reader_PDFThumb);
        assertTrue(thumbs.isShown());
        // A thumbnail's width is derived from the strip's height and the 612 by 792 point page
        // size that PDFBox gives a new PDPage by default. For example, a height of 200 gives 184 *
        // 612 / 792 = 142, plus 8, which is 150, so the tap at x 225 is half way through the
        // second thumbnail.
        int w = (thumbs.getHeight() - 16) * 612 / 792 + 8;
        tap(thumbs, w * 3 / 2, thumbs.getHeight() / 2);
        Host.run(500);
        PDFReader reader = (PDFReader) ra.findViewById(R.id.reader_PDFReader);
        // The view is scrolled so that page 1's top is the view's top, which lets the next tap use
        // coordinates measured from that page.
        assertEquals(reader.GetPDFView().vGetPage(1).GetY(), reader.GetPDFView().vGetY());
        assertEquals("2/3", label(ra));

        float scale = reader.GetPDFView().vGetPage(1).GetScale();
        // PDF y runs up from the page bottom while view y runs down, so y 683 on a 792 point page
        // becomes (792 - 683) * scale in the view. That point is just above the 680 baseline of
        // page two's last line, and x 100 is inside text that starts at 72. With a scale of 2, the
        // tap lands at (200, 218).
        tap(reader, 100 * scale, (792 - 683) * scale);
        assertEquals(PAGES[1][2], listen(ra).get(0));
        // The tapped sentence is read first, and its line is the first highlight seen.
        assertEquals("1:680", marks.get(0));
    }

    @Test
    public void reopeningReadsTheSentencesFromTheJsonCache() throws Exception {
        File pdf = makePdf("three.pdf", PAGES, null);
        addBook(pdf);
        open(launch(), "three.pdf");
        // Copied, because the manager's list may be replaced when the book is opened again.
        List<String> first = new ArrayList<>(TTSLocalManage.sharedInstance().sentences);
        assertEquals(5, first.size());
        // The first open writes the sentence cache to the path in Global.g_book.htmlpath.
        assertTrue(new File(Global.g_book.htmlpath).exists());
        // the file changes, the cached sentences stay
        makePdf("three.pdf", new String[][]{{"Header", "Other one."}, {"Header", "Other two."}, {"Header", "Other three."}}, null);
        open(launch(), "three.pdf");
        assertEquals(first, TTSLocalManage.sharedInstance().sentences);
    }

    @Test
    public void lockedOrDamagedPdfsGetNoCoverAndDamagedOnesCloseTheReader() throws Exception {
        addBook(makePdf("locked.pdf", PAGES, "secret"));
        File bad = new File(Environment.getExternalStorageDirectory(), "Ebook/bad.pdf");
        // Plain text under a .pdf name, which the PDF parser cannot open.
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a pdf".getBytes());
        }
        addBook(bad);
        Activity main = launch();
        assertNull(cover(main, "locked.pdf"));
        assertNull(cover(main, "bad.pdf"));
        // The wait in open also ends as soon as the reader is finishing, so this returns without
        // the 30 s poll.
        assertTrue(open(main, "bad.pdf").isFinishing());
    }
}
