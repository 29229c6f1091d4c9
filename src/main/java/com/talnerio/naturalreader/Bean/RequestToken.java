/*
 * Holds an rst string and a requesttoken string as public fields.
 */
package com.talnerio.naturalreader.Bean;

public class RequestToken {
    public String rst;
    public String requesttoken;
}
