/*
 * Computes a file's MD5 digest by streaming it in 8 KB chunks and returns it as lower-case hex
 * digits.
 */
package com.talnerio.naturalreader.Utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5 {

    /**
     * Lower-case hex MD5 of the file, or "" when it cannot be read.
     */
    public static String md5sum(String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            in.close();
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // %02x pads each byte to two digits, so byte 0x05 gives "05", not "5", and the
                // 16-byte digest always becomes 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // Any failure, including a missing file, gives the empty string.
            return "";
        }
    }
}
