/*
 * Plain holder pairing a numeric id with a history string.
 */
package com.talnerio.naturalreader.DataModule;

public class WebHistory {
    public Integer id;
    public String history;


}
