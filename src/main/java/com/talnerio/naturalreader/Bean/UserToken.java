/*
 * Holds an rst string and a usertoken string as public fields.
 */
package com.talnerio.naturalreader.Bean;

public class UserToken {
    public String rst;
    public String usertoken;
}
