/*
 * Holds rst, htmlurl and fileurl strings for one parsed reply.
 */
package com.talnerio.naturalreader.Bean;

public class wordCls {
    public String rst;
    public String htmlurl;
    public String fileurl;
}
