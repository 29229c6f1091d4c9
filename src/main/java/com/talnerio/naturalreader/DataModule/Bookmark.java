/*
 * Plain record for one bookmark row: book, chapter, page, sentence position, text and creation
 * time.
 */
package com.talnerio.naturalreader.DataModule;

import java.util.Date;

public class Bookmark {
    public Integer _id;
    public Integer bookID;
    public Integer chapterIndex;
    public Integer pageIndex;
    public Integer sentenceIndex;
    public String sentence;
    public Date ctime;
}
