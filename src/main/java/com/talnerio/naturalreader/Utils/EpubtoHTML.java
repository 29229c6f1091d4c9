/*
 * Turns an epub into a single HTML page the reader can load. convertEpub reads the book with
 * epublib and wraps each spine item's body in a numbered div. It writes the image resources to
 * disk, then saves the page through WordToHtml.writeHtml with a base element pointing at the first
 * chapter's folder, so relative image links resolve. getBody is also used by FileContentFetch to
 * get each chapter's text.
 */
package com.talnerio.naturalreader.Utils;

import com.talnerio.naturalreader.Bean.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.service.MediatypeService;

/**
 * Writes an epub as one HTML file: the body of spine item n goes in a div with id chapterN
 * (1-based), which the reader scrolls to; images go under res/ beside it.
 */
public class EpubtoHTML {
    /**
     * DOTALL lets the body span lines, and the greedy group runs up to the last closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static EpubtoHTML instance;

    /**
     * Created lazily without synchronization; the class keeps no state, so a second instance would
     * behave the same.
     */
    public static EpubtoHTML sharedInstance() {
        if (instance == null)
            instance = new EpubtoHTML();
        return instance;
    }

    /**
     * Sets Global.g_epubchapternums to the chapter count.
     */
    public void convertEpub(String epubPath, String outDir) {
        try {
            Book book = new EpubReader().readEpub(new FileInputStream(epubPath));
            Spine spine = book.getSpine();
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < spine.size(); i++)
                body.append("<div id=\"chapter").append(i + 1).append("\">").append(getBody(spine.getResource(i))).append("</div>\n");
            for (Resource r : book.getResources().getAll()) {
                if (MediatypeService.isBitmapImage(r.getMediaType()) || r.getMediaType() == MediatypeService.SVG) {
                    // outDir must end with a separator because the paths are joined by plain
                    // concatenation. Each image keeps its href under res/; for example, href
                    // images/a.jpg is written to outDir + "res/images/a.jpg".
                    File f = new File(outDir + "res/" + r.getHref());
                    f.getParentFile().mkdirs();
                    FileOutputStream out = new FileOutputStream(f);
                    out.write(r.getData());
                    out.close();
                }
            }
            // The base href is the first chapter's folder. For example, href text/ch1.xhtml gives
            // res/text/, so an image link ../images/a.jpg resolves to res/images/a.jpg. An href
            // with no slash, or an empty spine, gives plain res/.
            String first = spine.size() > 0 ? spine.getResource(0).getHref() : "";
            WordToHtml.writeHtml(outDir + "book.html", "<base href=\"res/" + first.substring(0, first.lastIndexOf('/') + 1) + "\"/>", body);
            // Set only after the HTML has been written, so after any exception the count keeps its
            // earlier value.
            Global.g_epubchapternums = String.valueOf(spine.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The inner HTML of a chapter's body.
     */
    public static String getBody(Resource r) throws IOException {
        // Decodes with the resource's declared input encoding. When no body tag matches, the whole
        // decoded text is returned.
        String s = new String(r.getData(), r.getInputEncoding());
        Matcher m = BODY.matcher(s);
        return m.find() ? m.group(1) : s;
    }
}
