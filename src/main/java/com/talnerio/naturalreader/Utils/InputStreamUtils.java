/*
 * Helpers built on one buffered copy loop: streams are copied to files or byte arrays, byte arrays
 * are written to files, and file or asset sizes are measured in KB.
 */
package com.talnerio.naturalreader.Utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream, byte and file-size helpers.
 */
public class InputStreamUtils {

    /**
     * Reads 8192-byte chunks until end of stream and writes only the bytes actually read. Neither
     * stream is closed here, so callers close both.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Writes the stream to the file and closes it; a null stream writes nothing.
     */
    public static void inputstreamtofile(InputStream in, File file) {
        if (in == null) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            copy(in, out);
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole stream into memory and leaves the stream open.
     */
    public static byte[] InputStreamTOByte(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * Replaces any existing file at that path.
     */
    public static void createFileWithByte(byte[] bytes, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    /**
     * Size in KB of a file, or of an asset given as "file:///android_asset/&lt;name&gt;"; 0 if it
     * cannot be opened.
     */
    public static int getfilesize(Context context, String path) {
        int size = 0;
        try {
            InputStream f;
            if (path.startsWith("file:///android_asset/")) {
                f = context.getAssets().open(path.substring(22));
            } else {
                f = new FileInputStream(path);
            }
            // Integer division rounds down to whole KB, so a 1500-byte result gives 1 and anything
            // under 1024 bytes gives 0.
            size = f.available() / 1024;
            f.close();
        } catch (IOException e) {
        }
        return size;
    }
}
