package com.talnerio.naturalreader.Utils;

import android.os.Environment;

/**
 * Path and file-name helpers shared by the screens.
 */
public class Fileutils {

    /**
     * The external storage root, with no trailing "/".
     */
    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * test.pdf -> pdf, test.1.pdf -> pdf; a name without extension is returned unchanged.
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            // A trailing dot counts as no extension, so "test." is returned whole.
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return filename;
    }

    /**
     * /sd/dir/test.pdf -> test.pdf; null gives "".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // A path without '/' is returned whole.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * /sd/dir/test.pdf -> /sd/dir/test; a name without extension is returned unchanged.
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            // Only a dot after the last '/' marks an extension, so "/sd/a.b/test" stays whole.
            // With no '/' at all, any dot counts.
            if (dot > filename.lastIndexOf('/')) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * Title of an "Input" book, saved as &lt;text&gt;_&lt;time&gt;.txt under the input folder: the text
     * part, with any '/' of the text kept.
     */
    public static String getInputFile(String localPath) {
        int dir = localPath.indexOf(FileManager.FILE_INPUT_DIR);
        // Under the input folder, everything after the folder name is kept, so a '/' typed in the
        // text stays in the title. Elsewhere only the last path segment is used.
        String name = getFileNameNoEx(dir > -1 ? localPath.substring(dir + FileManager.FILE_INPUT_DIR.length()) : getFileName(localPath));
        // The cut is at the last '_', so underscores in the text survive: "a_b_<time>" gives
        // "a_b".
        int i = name.lastIndexOf('_');
        return i > -1 ? name.substring(0, i) : name;
    }

    /**
     * Title of a "Sync" book: the name of its downloaded file.
     */
    public static String getsyncName(String localPath) {
        return getFileName(localPath);
    }
}
