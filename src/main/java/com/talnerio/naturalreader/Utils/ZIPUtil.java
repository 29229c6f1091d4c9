/*
 * Unpacks a zip archive onto disk by reading its entries one after another and writing each one
 * under the output folder.
 */
package com.talnerio.naturalreader.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZIPUtil {

    /**
     * Extracts every entry of the zip file into outDir, keeping the entry paths.
     */
    public static void UnZipFolder(String zipPath, String outDir) throws Exception {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipPath));
        ZipEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            // Entry names are resolved relative to outDir, so an entry named docs/a.txt lands in
            // outDir/docs/a.txt.
            File file = new File(outDir, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            // Parent folders are made here too, because an archive may list a file without its
            // folder entry, or before it.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // Until getNextEntry is called again, the zip stream yields only the current entry's
            // bytes.
            InputStreamUtils.copy(in, out);
            out.close();
        }
        in.close();
    }
}
