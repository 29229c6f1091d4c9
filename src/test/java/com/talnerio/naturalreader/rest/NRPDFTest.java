/*
 * Drives the NRPDF screen under Robolectric with native graphics. writePdf builds a one-page PDF
 * with PDFBox, the screen is started, and the test checks the thumbnails, opening the file and
 * highlighting its text. Only Ebook/1.pdf exists, so the first thumbnail gets a bitmap while the
 * second stays empty.
 */
package com.talnerio.naturalreader.rest;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.activities.NRPDF;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The PDF test screen (N1): thumbnails of /sdcard/Ebook/N.pdf, opening one and highlighting its text. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NRPDFTest {

    /**
     * Creates parent directories, then writes one default-size page with one line of text in
     * 14-point Helvetica, starting 72 points from the left and 700 points from the bottom.
     * ReaderActivityBak2Test reuses it.
     */
    static void writePdf(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (PDDocument d = new PDDocument()) {
            PDPage p = new PDPage();
            d.addPage(p);
            try (PDPageContentStream cs = new PDPageContentStream(d, p)) {
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, 14);
                cs.newLineAtOffset(72, 700);
                cs.showText(text);
                cs.endText();
            }
            d.save(f);
        }
    }

    @Test
    public void opensAnEbookPdfAndHighlightsItsText() throws Exception {
        writePdf(new File(Environment.getExternalStorageDirectory(), "Ebook/1.pdf"), "Words on the first page.");
        NRPDF a = Robolectric.buildActivity(NRPDF.class).setup().get();
        assertTrue(((ImageView) a.findViewById(R.id.nr_ivThumb1)).getDrawable() instanceof BitmapDrawable);
        assertNull(((ImageView) a.findViewById(R.id.nr_ivThumb2)).getDrawable());

        a.findViewById(R.id.nr_btnOpen).performClick();
        // The open is given half a second under Host.run before the frame is drawn.
        Host.run(500);
        Host.screenshot(a, "target/nrpdf.png"); // a frame is drawn, as on the phone
        a.findViewById(R.id.nr_btnHighlight).performClick();
        // Highlighting puts the page's extracted text into the magnify view; trim ignores any
        // white space that extraction adds around it.
        assertEquals("Words on the first page.", ((TextView) a.findViewById(R.id.nr_tvMagnify)).getText().toString().trim());
    }
}
