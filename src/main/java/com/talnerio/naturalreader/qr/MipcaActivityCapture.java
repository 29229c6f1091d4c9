/*
 * Shows a full-screen camera preview and decodes one preview frame at a time until a QR code is
 * read. It then stores the code's text in Global.g_url, sets RESULT_OK and finishes. The camera is
 * opened when the preview surface is created and released when it is destroyed, so it lives as
 * long as the surface, not the activity. Leaving without a scan gives no OK result, and g_url
 * stays empty.
 */
package com.talnerio.naturalreader.qr;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talnerio.naturalreader.Bean.Global;

/**
 * Scans a QR code with the camera and leaves its text in Global.g_url.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared so a cancelled scan does not download an earlier result again.
        Global.g_url = "";
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open gives the first back-facing camera or null if there is none. A missing
            // or busy camera, or any setup error, ends in the catch and closes the screen.
            camera = Camera.open();
            // Rotates only what is displayed, for portrait; the bytes passed to onPreviewFrame are
            // not rotated.
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            // Continuous focus is set only where supported; otherwise the default focus mode
            // stays.
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // A one-shot callback delivers a single frame. onPreviewFrame asks for another after
            // each miss, so frames are decoded one by one instead of piling up.
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            Toast.makeText(this, "Sorry, the camera cannot be opened.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Releasing here frees the camera once the surface is gone. Setting the field to null
            // stops a second destroy from releasing it again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Frames come one at a time; a frame without a readable code asks for the next one.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview size is read for each frame, so decode gets the frame's real width and
        // height.
        Camera.Size size = camera.getParameters().getPreviewSize();
        String result = decode(data, size.width, size.height);
        if (result == null) {
            camera.setOneShotPreviewCallback(this);
        } else {
            Global.g_url = result;
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Decodes a QR code from an NV21 preview frame; null when none is found.
     */
    public static String decode(byte[] data, int width, int height) {
        // The crop covers the whole frame (left and top 0, full width and height), and false means
        // no mirroring. Only the luminance plane at the start of the NV21 buffer is used.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // ReaderException covers both "no code found" and checksum or format failures. Each
            // becomes null, so the caller waits for the next frame.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
