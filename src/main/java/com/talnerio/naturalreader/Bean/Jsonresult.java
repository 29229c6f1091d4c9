/*
 * Holds only the rst string of a parsed reply.
 */
package com.talnerio.naturalreader.Bean;

public class Jsonresult {
    public String rst;
}
