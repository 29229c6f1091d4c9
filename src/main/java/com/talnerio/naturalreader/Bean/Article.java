package com.talnerio.naturalreader.Bean;

import com.talnerio.naturalreader.sentence.SentenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A text split into sentences (SentenceHelper.getLargeSens) and grouped into pages of about
 * PAGE_CHARS characters; a page ends after the sentence that passes the limit.
 */
public class Article {
    /**
     * The limit is checked after a sentence is added, so a page can pass it: sentences of 1500 and
     * 800 characters make one 2300-character page.
     */
    private static final int PAGE_CHARS = 2000;
    private List<Page> pages = new ArrayList<Page>();

    public Article(String content) {
        String[] sens = SentenceHelper.getLargeSens(content);
        List<String> cur = new ArrayList<String>();
        int len = 0;
        // A null sentence array leaves the article with no pages. The last sentence always closes
        // the final page, however short it is.
        for (int i = 0; sens != null && i < sens.length; i++) {
            cur.add(sens[i]);
            len += sens[i].length();
            if (len >= PAGE_CHARS || i == sens.length - 1) {
                pages.add(new Page(pages.size(), cur));
                cur = new ArrayList<String>();
                len = 0;
            }
        }
    }

    public List<Page> getPages() {
        return pages;
    }
}
