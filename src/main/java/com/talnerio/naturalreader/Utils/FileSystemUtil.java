package com.talnerio.naturalreader.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSystemUtil {

    /**
     * Deletes everything inside dir and keeps dir itself.
     */
    public static void cleanDir(File dir) {
        // A null listing, for something that is not a folder or cannot be read, leaves nothing to
        // delete.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteFile(f);
            }
        }
    }

    /**
     * Deletes a file, or a directory with its content.
     */
    public static boolean deleteFile(File file) {
        if (file.isDirectory()) {
            // The contents go first, because File.delete fails on a non-empty directory.
            cleanDir(file);
        }
        // The result covers only this file or folder. Failures on entries inside it are not
        // reported separately.
        return file.delete();
    }

    /**
     * Copies src to dst, making dst's folder if needed; false on failure.
     */
    public static boolean copyFile(File src, File dst) {
        try {
            dst.getParentFile().mkdirs();
            FileInputStream in = new FileInputStream(src);
            FileOutputStream out = new FileOutputStream(dst);
            InputStreamUtils.copy(in, out);
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
