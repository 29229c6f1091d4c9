/*
 * Wraps a list of Page objects under the single field pList.
 */
package com.talnerio.naturalreader.Bean;

import java.util.List;

public class PageSentenceJSON {
    public List<Page> pList;
}
