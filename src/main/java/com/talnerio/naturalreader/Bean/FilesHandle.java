/*
 * Carries an rst string and an articleid string as public, mutable fields.
 */
package com.talnerio.naturalreader.Bean;

public class FilesHandle {
    public String rst;
    public String articleid;
}
