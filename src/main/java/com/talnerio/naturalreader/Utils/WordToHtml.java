/*
 * Writes the HTML files the reader loads, from three sources. A .doc goes through POI's HWPF
 * converter. A .docx has its text pulled from word/document.xml with a pull parser. A text file is
 * read line by line. The docx and text paths collect escaped paragraphs with appendParagraph and
 * wrap them with writeHtml, which adds UTF-8 and viewport meta tags; writeFile then saves the
 * result as UTF-8, and EpubtoHTML uses writeHtml the same way. readPDFtoJSON instead serializes
 * PDF pages with Gson to a new file with a random name.
 */
package com.talnerio.naturalreader.Utils;

import android.text.TextUtils;
import android.util.Xml;

import com.google.gson.Gson;
import com.talnerio.naturalreader.Bean.Page;
import com.talnerio.naturalreader.Bean.PageSentenceJSON;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.converter.WordToHtmlConverter;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Turns documents into HTML files whose readable text sits in p elements, one per paragraph, as
 * the reader's injected script expects; also stores the PDF sentence pages as JSON.
 */
public class WordToHtml {

    /**
     * Converts a Word 97-2003 file with POI's HWPF converter; a file POI cannot read (for example
     * a renamed .docx) throws IOException.
     */
    public static void convert2Html(String docPath, String htmlPath)
            throws TransformerException, IOException, ParserConfigurationException {
        // The converter builds its output into an empty DOM document, which is serialized below.
        WordToHtmlConverter converter = new WordToHtmlConverter(
                DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
        try {
            converter.processDocument(new HWPFDocument(new FileInputStream(docPath)));
        } catch (RuntimeException e) {
            // Wrapping runtime failures lets callers handle a bad file through the declared
            // IOException alone.
            throw new IOException(e);
        }
        Transformer serializer = TransformerFactory.newInstance().newTransformer();
        serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // The html method serializes the DOM in HTML syntax rather than XML.
        serializer.setOutputProperty(OutputKeys.METHOD, "html");
        FileOutputStream out = new FileOutputStream(htmlPath);
        serializer.transform(new DOMSource(converter.getDocument()), new StreamResult(out));
        out.close();
    }

    /**
     * Reads word/document.xml from the .docx zip: each w:p becomes a p; w:tab and w:br a space.
     */
    public static void readDOCX(String docxPath, String htmlPath) {
        try {
            ZipFile zip = new ZipFile(docxPath);
            XmlPullParser parser = Xml.newPullParser();
            // A file with no word/document.xml entry fails here. Like any error in this method it
            // is only printed, and no HTML is written.
            parser.setInput(zip.getInputStream(zip.getEntry("word/document.xml")), "UTF-8");
            StringBuilder body = new StringBuilder();
            StringBuilder para = new StringBuilder();
            boolean inText = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Strips the namespace prefix, so w:t becomes t and the checks below do not depend
                // on the prefix. TEXT events have no name and get the empty string.
                String name = parser.getName() == null ? "" : parser.getName().substring(parser.getName().indexOf(':') + 1);
                if (event == XmlPullParser.TEXT && inText) {
                    para.append(parser.getText());
                } else if (event == XmlPullParser.START_TAG) {
                    // Only text directly inside a t element is kept. Other text-bearing tags, such
                    // as instrText, set this to false, so their text is skipped.
                    inText = name.equals("t");
                    if (name.equals("tab") || name.equals("br"))
                        para.append(' ');
                } else if (event == XmlPullParser.END_TAG) {
                    // Any closing tag ends the text run. At the end of each p, the collected text
                    // becomes one paragraph and the buffer is reset; a blank paragraph is dropped
                    // by appendParagraph.
                    inText = false;
                    if (name.equals("p")) {
                        appendParagraph(body, para.toString());
                        para.setLength(0);
                    }
                }
            }
            zip.close();
            writeHtml(htmlPath, "", body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each non-blank line of the text file becomes a p.
     */
    public static void readtxt(String txtPath, String htmlPath) {
        StringBuilder body = new StringBuilder();
        // Relies on FileManager having been set up. AppStatusManager treats an
        // IllegalStateException from getInstance as the sign that it has not been.
        for (String line : FileManager.getInstance().loadFile(txtPath).split("\n"))
            appendParagraph(body, line);
        try {
            writeHtml(htmlPath, "", body);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the pages as PageSentenceJSON under naturalreader/html and returns the file path.
     */
    public static String readPDFtoJSON(List<Page> pages) {
        PageSentenceJSON json = new PageSentenceJSON();
        json.pList = pages;
        // Each call writes a new file named by a random UUID, so repeated conversions do not
        // overwrite earlier JSON. The path is returned even when the write failed.
        String path = Fileutils.getSDPath() + "/naturalreader/html/" + UUID.randomUUID() + ".json";
        try {
            writeFile(path, new Gson().toJson(json));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    private static void appendParagraph(StringBuilder body, String text) {
        // Whitespace-only text is skipped. htmlEncode escapes characters such as <, > and &, so
        // document text appears as text rather than as tags.
        if (text.trim().length() > 0)
            body.append("<p>").append(TextUtils.htmlEncode(text)).append("</p>\n");
    }

    /**
     * head is placed inside the head element as given, without escaping, which lets EpubtoHTML
     * pass a base tag. body is inserted as is.
     */
    static void writeHtml(String path, String head, CharSequence body) throws IOException {
        writeFile(path, "<html><head><meta charset=\"utf-8\"/><meta name=\"viewport\" content=\"width=device-width\"/>"
                + head + "</head><body>\n" + body + "</body></html>");
    }

    static void writeFile(String path, String content) throws IOException {
        // Encodes as UTF-8 to match the charset meta tag written by writeHtml, replacing any
        // existing file.
        Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
        out.write(content);
        out.close();
    }
}
