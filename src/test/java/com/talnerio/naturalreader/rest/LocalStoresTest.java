/*
 * Exercises two stores kept on the device under Robolectric. One is PdfSentenceManage, which keeps
 * each page's sentences of a PDF book under a book number; the other is FileManager's summary of a
 * short file. The PDF test saves two books and reads one back page by page. It then deletes that
 * book to show that the removal leaves the other book's rows in place.
 */
package com.talnerio.naturalreader.rest;

import com.talnerio.naturalreader.Bean.Page;
import com.talnerio.naturalreader.DataModule.PdfSentenceManage;
import com.talnerio.naturalreader.Utils.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The public calls that keep their data on the phone: the PDF sentence table and file summaries. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {

    @Test
    public void pdfSentencesAreSavedReadBackPerPageInOrderAndDeleted() {
        PdfSentenceManage pdf = PdfSentenceManage.sharedInstance();
        // The database helper is created before any other call on the store.
        pdf.createDBHelper(RuntimeEnvironment.getApplication());
        assertFalse(pdf.isExistPDFBook(7));
        pdf.SavePdftxtToDb(Arrays.asList(new Page(Arrays.asList("One.", "Two.")), new Page(Arrays.asList("Three."))), 7);
        // Book 8 shares the same table, so the delete below can be shown to leave it alone.
        pdf.SavePdftxtToDb(Arrays.asList(new Page(Arrays.asList("Other book."))), 8);
        assertTrue(pdf.isExistPDFBook(7));
        // Requests two pages of book 7; each page comes back with its sentences in the order they
        // were saved.
        List<Page> pages = pdf.getPdfPageFromDB(7, 2);
        assertEquals(Arrays.asList("One.", "Two."), pages.get(0).getmSentences());
        assertEquals(Arrays.asList("Three."), pages.get(1).getmSentences());
        pdf.deletePdf(7);
        assertFalse(pdf.isExistPDFBook(7));
        assertTrue(pdf.isExistPDFBook(8));
    }

    @Test
    public void aShortFileIsSummedUpAsItIs() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "short.txt");
        Files.write(f.toPath(), "Short note.".getBytes("UTF-8"));
        // A file this short comes back unchanged as its own summary.
        assertEquals("Short note.", FileManager.init(RuntimeEnvironment.getApplication()).getSummaryFromFile(f));
    }
}
