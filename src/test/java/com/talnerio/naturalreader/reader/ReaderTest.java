package com.talnerio.naturalreader.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.speech.tts.Voice;
import android.text.Html;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.talnerio.naturalreader.Bean.AppExtend;
import com.talnerio.naturalreader.Bean.Global;
import com.talnerio.naturalreader.DataModule.AudioConvertService;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.DataModule.BookList;
import com.talnerio.naturalreader.DataModule.TTSLocalManage;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.activities.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Reading documents aloud in ReaderActivity, opened from the library as the user does. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    static final List<String> TEXT = Arrays.asList("It was a bright cold day in April.", "The clocks were striking thirteen.", "Winston slipped quickly through the doors.");

    static File dir() {
        File d = new File(Fileutils.getSDPath() + "/naturalreader/document");
        d.mkdirs();
        return d;
    }

    static File txt() throws Exception {
        File f = new File(dir(), "book.txt");
        FileOutputStream out = new FileOutputStream(f);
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
            int half = s.indexOf(' ', s.length() / 2);
            body.append("<w:p><w:r><w:t>").append(s, 0, half).append("</w:t></w:r><w:r><w:t xml:space=\"preserve\">").append(s.substring(half)).append("</w:t></w:r></w:p>");
        }
        zip.write(body.append("<w:p/></w:body></w:document>").toString().getBytes("UTF-8"));
        zip.close();
        return f;
    }

    static File epub() throws Exception {
        File f = new File(dir(), "book.epub");
        nl.siegmann.epublib.domain.Book book = new nl.siegmann.epublib.domain.Book();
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
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        if (prompt != null && prompt.isShowing()) {
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Host.run(100);
            grid.performItemClick(null, pos, 0);
        }
        Intent it = shadowOf(main).getNextStartedActivity();
        ReaderActivity reader = (ReaderActivity) Host.start(it);
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (service.getComponent().getClassName().equals(AudioConvertService.class.getName()))
                Robolectric.buildService(AudioConvertService.class, service).create();
        Host.run(3000);
        return reader;
    }

    /** Plays the page's script: every non-blank p of the HTML that the reader loaded, sent to the reader's "Android" interface. */
    static List<String> playPage(ReaderActivity reader) throws Exception {
        WebView web = (WebView) reader.findViewById(R.id.webView);
        String html = new String(java.nio.file.Files.readAllBytes(new File(shadowOf(web).getLastLoadedUrl().substring(7)).toPath()), "UTF-8");
        List<String> paras = new ArrayList<>();
        Matcher m = Pattern.compile("<p[^>]*>(.*?)</p>", Pattern.DOTALL).matcher(html);
        while (m.find()) {
            String t = Html.fromHtml(m.group(1)).toString().trim();
            if (t.length() > 0) paras.add(t);
        }
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        Method all = bridge.getClass().getMethod("js_getAllPText", String[].class);
        all.invoke(bridge, (Object) paras.toArray(new String[0]));
        Host.run(500);
        return paras;
    }

    /** Taps the voice button, picks the first voice of the phone's engine in the list and comes back. */
    static void pickLocalVoice(ReaderActivity reader) throws Exception {
        reader.findViewById(R.id.voice_reader_area).performClick();
        Intent it = shadowOf(reader).getNextStartedActivity();
        Activity speakers = Host.start(it);
        ListView list = (ListView) speakers.findViewById(R.id.speaker_listView);
        int i = 0;
        while (!Boolean.TRUE.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("isSpeakerItem")) || (int) ((Map<?, ?>) list.getAdapter().getItem(i)).get("voiceIndex") < 0) i++;
        list.getAdapter().getView(i, null, list).findViewById(R.id.layout_speaker_list_item).performClick();
        speakers.onBackPressed();
        shadowOf(reader).receiveResult(it, shadowOf(speakers).getResultCode(), shadowOf(speakers).getResultIntent());
        assertEquals(0, Global.getTTSEngineType(Global.g_curLocalVoiceIndex));
    }

    static List<String> spoken() {
        return shadowOf(TTSLocalManage.sharedInstance().tts).getSpokenTextList();
    }

    @Test
    public void opensTxtDocxAndEpubAndReadsTheirParagraphsInOrder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(new Voice("en-us-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
        File[] files = {txt(), docx(), epub()};
        for (File f : files) addBook(f);
        Activity main = Host.launch(2);
        for (File f : files) {
            ReaderActivity reader = open(main, f.getName());
            assertEquals(f.getName(), TEXT, playPage(reader));
            if (f == files[0]) pickLocalVoice(reader);
            int before = spoken().size();
            reader.findViewById(R.id.play_reader_area).performClick();
            Host.run(3000);
            assertEquals(f.getName(), TEXT, spoken().subList(before, spoken().size()));
            reader.findViewById(R.id.back_reader_area).performClick();
            Host.run(1000);
            assertEquals(true, reader.isFinishing());
        }
    }
}
