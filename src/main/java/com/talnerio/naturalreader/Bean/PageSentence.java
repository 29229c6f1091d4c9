/*
 * Two int positions, pageindex and sentenceindex, carried together.
 */
package com.talnerio.naturalreader.Bean;

import java.io.Serializable;

public class PageSentence implements Serializable {
    public int pageindex;
    public int sentenceindex;

}
