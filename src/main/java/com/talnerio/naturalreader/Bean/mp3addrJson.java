/*
 * Holds an rst string and an mp3 string for one parsed reply.
 */
package com.talnerio.naturalreader.Bean;

public class mp3addrJson {
    public String rst;
    public String mp3;
}
