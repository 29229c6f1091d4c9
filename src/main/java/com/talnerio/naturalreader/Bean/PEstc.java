/*
 * Plain record of an int _id with sourceword and disword strings.
 */
package com.talnerio.naturalreader.Bean;

public class PEstc {
    public int _id;
    public String sourceword;
    public String disword;
}
