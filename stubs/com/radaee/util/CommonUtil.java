// Stand-in for the radaee PDF SDK's util helpers: PNG thumbnail cache in the app's cache folder.
package com.radaee.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CommonUtil {
    public static String getThumbName(String path) {
        return "thumb_" + Integer.toHexString(path.hashCode()) + ".png";
    }

    public static Bitmap loadThumb(Context context, String name) {
        return BitmapFactory.decodeFile(new File(context.getCacheDir(), name).getPath());
    }

    public static void saveThumb(Context context, String name, Bitmap bmp) {
        if (name == null) return;
        try {
            FileOutputStream out = new FileOutputStream(new File(context.getCacheDir(), name));
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
        }
    }
}
