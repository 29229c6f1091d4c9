// Stand-in for the radaee PDF SDK over PDFBox: engine start-up (no native library, no key) and its temp folder.
package com.radaee.pdf;

import android.content.Context;

import java.io.File;

public class Global {
    public static String tmp_path;
    public static boolean save_thumb_in_cache = true;

    public static void Init(Context context) {
        File dir = new File(context.getCacheDir(), "pdftmp");
        dir.mkdirs();
        tmp_path = dir.getPath();
    }

    public static void RemoveTmp() {
        File[] files = tmp_path == null ? null : new File(tmp_path).listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
    }
}
