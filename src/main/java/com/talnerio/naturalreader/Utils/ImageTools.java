/*
 * Two static helpers: one writes a bitmap to a PNG file, the other removes a file given its folder
 * and name.
 */
package com.talnerio.naturalreader.Utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves and deletes pictures on external storage.
 */
public class ImageTools {

    /**
     * Writes the bitmap as dirPath/name.png, creating dirPath when missing.
     */
    public static void savePhotoToSDCard(Bitmap photo, String dirPath, String name) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, name + ".png"));
            // PNG is lossless, so the quality value 100 has no effect. Write errors are only
            // printed, so the caller cannot tell whether the file was saved.
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void deletePhotoAtPathAndName(String dirPath, String fileName) {
        File file = new File(dirPath, fileName);
        // Only a regular file is deleted. A missing path or a folder is left alone, and the delete
        // result is not passed back.
        if (file.isFile()) {
            file.delete();
        }
    }
}
