/*
 * Holds rst, title and fileurl strings for one parsed reply.
 */
package com.talnerio.naturalreader.Bean;

public class filejsstc {
    public String rst;
    public String title;
    public String fileurl;
}
