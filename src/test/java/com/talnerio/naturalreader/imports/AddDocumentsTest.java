package com.talnerio.naturalreader.imports;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talnerio.naturalreader.DataModule.Book;
import com.talnerio.naturalreader.Host;
import com.talnerio.naturalreader.R;
import com.talnerio.naturalreader.StandIn;
import com.talnerio.naturalreader.Utils.Fileutils;
import com.talnerio.naturalreader.activities.InputActivity;
import com.talnerio.naturalreader.activities.SdFileManager;
import com.talnerio.naturalreader.activities.WebpageActivity;
import com.talnerio.naturalreader.adapter.SelectHistoryAdapter;
import com.talnerio.naturalreader.qr.MipcaActivityCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add New's own rows: typed text, web pages, files on the phone, QR codes, camera and gallery pictures. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddDocumentsTest extends ImportCase {

    @Test
    public void typedTextBecomesAnInputBook() throws Exception {
        openAddNew();
        // the first row starts below the action bar, not under it
        android.view.View bar = addNew.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Compares window coordinates: with the bar at y 0 and 56 pixels high, the row's top must
        // be at y 56 or lower.
        int[] barAt = new int[2], rowAt = new int[2];
        bar.getLocationInWindow(barAt);
        addNew.findViewById(R.id.input_area).getLocationInWindow(rowAt);
        assertTrue(rowAt[1] >= barAt[1] + bar.getHeight());
        Intent it = tap(R.id.input_area);
        InputActivity input = (InputActivity) Host.start(it);
        // The count is taken first so a save with empty text can be shown to add nothing and keep
        // the screen open.
        int n = books().size();
        input.findViewById(R.id.save_input_btn).performClick();
        assertFalse(input.isFinishing());
        assertEquals(n, books().size());
        ((EditText) input.findViewById(R.id.input_et)).setText("Hello from the keyboard");
        input.findViewById(R.id.save_input_btn).performClick();
        // Only the result code is passed back, with no data intent; Add New must finish on that
        // alone.
        shadowOf(addNew).receiveResult(it, shadowOf(input).getResultCode(), null);
        assertTrue(addNew.isFinishing());
        // Index 0 holds the book just added, so the newest book is expected first in the list.
        Book b = books().get(0);
        assertEquals("Input", b.source);
        // The stored text gains a period and CRLF: "Hello from the keyboard" is saved as "Hello
        // from the keyboard.\r\n".
        assertEquals("Hello from the keyboard.\r\n", read(b.localPath));
        assertListedAndOpens(2, "Hello from the keyboard", b.localPath);
    }

    @Test
    public void webPageOpenedFromHistoryBecomesAWebpageBook() throws Exception {
        // The page holds a style block and a script besides the heading and paragraph, so the text
        // check can tell kept content from dropped content.
        File page = write(new File(Fileutils.getSDPath(), "news.html"), "<html><head><style>p{color:red}</style></head>"
                + "<body><h1>Headline</h1><p>The river rose overnight.</p><script>var hidden = 1;</script></body></html>");
        // A file URL keeps the page on local storage, so the visit needs no network.
        String url = "file://" + page.getPath();
        openAddNew();
        Intent it = tap(R.id.webpage_area);
        WebpageActivity web = (WebpageActivity) Host.start(it);
        ((EditText) web.findViewById(R.id.url_et)).setText(url);
        // This visit is what puts the URL into the web history read by the second visit.
        web.findViewById(R.id.go_btn).performClick();
        // a later visit opens the page from the web history
        web = (WebpageActivity) Host.start(it);
        web.findViewById(R.id.history_btn).performClick();
        // The history intent is kept so the history screen's result can later be handed back
        // against it.
        Intent h = shadowOf(web).getNextStartedActivity();
        Activity history = Host.start(h);
        ListView lv = (ListView) history.findViewById(R.id.history_listView);
        assertEquals(url, rows(lv).get(0));
        // a checked row bound again into a fresh view stays selected once
        history.findViewById(R.id.menu_history_area).performClick();
        ListView edit = (ListView) history.findViewById(R.id.edit_history_lv);
        edit.getAdapter().getView(0, null, edit).performClick();
        edit.getAdapter().getView(0, null, edit);
        assertEquals(Arrays.asList(url), ((SelectHistoryAdapter) edit.getAdapter()).getselecturl());
        // Tapping the menu area again comes before the row click on the plain history list;
        // performItemClick passes a null view and id 0, so only position 0 matters.
        history.findViewById(R.id.menu_history_area).performClick();
        lv.performItemClick(null, 0, 0);
        // The history's own result code and intent are passed back as the web screen's result for
        // the history request.
        shadowOf(web).receiveResult(h, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        web.findViewById(R.id.save_web_btn).performClick();
        // Saving finishes the screen asynchronously, so the test polls instead of asserting at
        // once.
        waitFor(web::isFinishing);
        Book b = books().get(0);
        assertEquals("Webpage", b.source);
        String text = read(b.localPath);
        // The failure message shows the extracted text; script content must be dropped while the
        // heading and paragraph are kept.
        assertTrue(text, text.contains("Headline") && text.contains("The river rose overnight.") && !text.contains("hidden"));
        // The library lists this book under the stored file's name, taken from its local path.
        assertListedAndOpens(3, new File(b.localPath).getName(), b.localPath);
    }

    @Test
    public void explorerFileBecomesAnSdBook() throws Exception {
        // A document and a picture share the folder, so the listing can be checked to show only
        // the document.
        File doc = write(new File(Fileutils.getSDPath(), "Stories/tale.txt"), "A short tale.");
        write(new File(Fileutils.getSDPath(), "Stories/photo.jpg"), "not a document");
        openAddNew();
        Intent it = tap(R.id.explorer_area);
        Activity explorer = Host.start(it);
        assertEquals("Explorer", title(explorer));
        ListView lv = (ListView) explorer.findViewById(R.id.file_lv);
        // Folders are listed with a trailing slash, so the row text is "Stories/".
        lv.performItemClick(null, rows(lv).indexOf("Stories/"), 0);
        // Inside the folder the parent row comes first, and photo.jpg is absent from the list.
        assertEquals(Arrays.asList("../", "tale.txt"), rows(lv));
        // Position 1 is tale.txt, after the "../" row.
        lv.performItemClick(null, 1, 0);
        shadowOf(addNew).receiveResult(it, shadowOf(explorer).getResultCode(), null);
        // Extra main-looper time lets the import posted after the result finish before the checks.
        Host.run(200);
        assertTrue(addNew.isFinishing());
        assertEquals("SD", books().get(0).source);
        // The book's local path is the original file's path on the SD card, with no copy made.
        assertListedAndOpens(0, "tale.txt", doc.getPath());
    }

    /** Taps Sync and shows the camera a blank frame, then the QR code of the address, as the camera would. */
    private void scan(String address) throws Exception {
        Intent it = tap(R.id.sync_area);
        // The capture screen is built straight from the Sync intent so its camera field can be
        // read afterwards.
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, it).setup().get();
        // The preview is taken as the first child of the content view.
        SurfaceView preview = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Each surface callback is told the surface exists, as a real preview would, so the
        // capture screen gets its camera.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Parameters p = camera.getParameters();
        // Fixing the preview at 320 by 240 makes the frame sizes below match what the decoder
        // expects.
        p.setPreviewSize(320, 240);
        camera.setParameters(p);
        // An NV21 frame holds 320*240 = 76800 luminance bytes plus half that again for chroma,
        // 115200 in all; an all-zero frame holds no code, so capture stays open.
        shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        assertFalse(capture.isFinishing());
        // A 240 by 240 code fits inside the frame's 240-row height.
        BitMatrix qr = new QRCodeWriter().encode(address, BarcodeFormat.QR_CODE, 240, 240);
        byte[] nv21 = new byte[320 * 240 * 3 / 2];
        // The value 128 makes the chroma bytes neutral; the luminance part is overwritten next.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++) nv21[y * 320 + x] = (byte) (x < 240 && qr.get(x, y) ? 0 : 255);
        shadowOf(camera).invokePreviewCallback(nv21);
        // Decoding the frame is what finishes the capture screen.
        assertTrue(capture.isFinishing());
        shadowOf(addNew).receiveResult(it, shadowOf(capture).getResultCode(), null);
        // The progress dialog stays up during the download; waiting until it closes covers both
        // the failed and the successful fetch.
        ProgressDialog pd = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> !pd.isShowing());
        Host.run(200);
    }

    @Test
    public void scannedQrAddressIsDownloadedAsASyncBook() throws Exception {
        StandIn.start();
        // Written after StandIn.start, because start removes target/standin/runtime before
        // launching the server.
        write(new File("target/standin/runtime/s3/books/My Story.txt"), "Once upon a time.");
        openAddNew();
        int n = books().size();
        // An object the server does not have: no book is added and Add New stays open.
        scan("https://s3.amazonaws.com/books/Missing.txt");
        assertEquals(n, books().size());
        assertFalse(addNew.isFinishing());
        // The %20 in the address is the space in "My Story.txt".
        scan("https://s3.amazonaws.com/books/My%20Story.txt");
        assertTrue(addNew.isFinishing());
        Book b = books().get(0);
        assertEquals("Once upon a time.", read(b.localPath));
        assertListedAndOpens(7, "My Story.txt", b.localPath);
    }

    @Test
    public void cameraAndGalleryPicturesBecomePictureBooks() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // One 40 by 30 JPEG serves as both the camera shot and the gallery pick.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        openAddNew();
        Intent camera = tap(R.id.camerabtn);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the picture to the file named by the capture intent's output URI, as a camera app
        // would.
        FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        out.write(jpeg.toByteArray());
        out.close();
        // The data intent is null because the picture is already at the output URI.
        shadowOf(addNew).receiveResult(camera, Activity.RESULT_OK, null);
        Book photo = books().get(0);
        assertEquals("pic", photo.type);
        assertEquals(photo.localPath, photo.getImages().get(0).imagePath);
        assertTrue(new File(photo.localPath).length() > 0);

        Intent gallery = tap(R.id.gallerybtn);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registering the bytes for this content URI lets the app read the picked picture through
        // its content resolver.
        shadowOf(addNew.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(addNew).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Book picture = books().get(0);
        // A larger _id shows that the gallery pick made a second book and did not replace the
        // camera one.
        assertTrue(picture._id > photo._id);
        assertListedAndOpens(0, new File(picture.localPath).getName(), picture.localPath);

        // the picture picker's camera choice with cropping
        addNew.showPicturePicker(addNew, true);
        // Item 0 of the picker dialog is the camera choice; it must start an image capture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(addNew).getNextStartedActivity().getAction());
    }
}
