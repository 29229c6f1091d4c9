/*
 * Adds up the sizes of .mp3 files in a folder tree by recursion, and formats byte counts through
 * NaturalReaderUtil.
 */
package com.talnerio.naturalreader.Utils;

import java.io.File;

public class FileSizeUtil {

    /**
     * Total size in bytes of the .mp3 files in dir and its subfolders.
     */
    public static long getFolderMp3Size(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable folder, which counts as 0. The suffix
        // test is case-sensitive, so names ending .MP3 are not counted.
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    size += getFolderMp3Size(f);
                } else if (f.getName().endsWith(".mp3")) {
                    size += f.length();
                }
            }
        }
        return size;
    }

    public static String getFormatSize(long size) {
        return NaturalReaderUtil.FormetFileSize(size);
    }
}
