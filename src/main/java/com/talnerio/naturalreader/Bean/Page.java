/*
 * Holds one page of reading text as its sentence list, plus derived text, length, page number and
 * index. The (pageIndex, sens) constructor concatenates the sentences into mText and sums their
 * lengths. The setters each change one field without recomputing the others, so callers keep them
 * consistent.
 */
package com.talnerio.naturalreader.Bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * *  desc 分页显示类，用于对阅读文档翻页显示
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;
    private int mContentLen = 0;                                //每一页的文档内容长度
    private String mText = "";                                  //每一页的文档内容
    private int mPageNum = 1;                                   //每一页的文档所对应页码
    private int mPageIndex = 0;                                 //每一页的文档所对应下标
    private List<String> mSentences;
    private int mstartPos=0;

    public Page() {
    }

    public Page(int pageIndex, List<String> sens) {
        mPageIndex = pageIndex;
        // Page numbers are one-based while indices are zero-based: index 0 gives page 1.
        mPageNum = pageIndex + 1;
        mSentences = sens;
        for (String sen : sens) {
            mText += sen;
            mContentLen += sen.length();
        }
    }

    public int getmContentLen() {
        return mContentLen;
    }

    public void setmContentLen(int mContentLen) {
        this.mContentLen = mContentLen;
    }

    /**
     * Only the length is derived here. mText stays empty and the page stays at number 1, index 0,
     * so ["Hi. ", "Bye."] gives mContentLen 8 and no text.
     */
    public Page(List<String> sens) {
        mSentences = sens;
        for (String sen : sens) {
            mContentLen += sen.length();
        }
    }
    public int getmstartPos() {
        return mstartPos;
    }

    public void setmstartPos(int mstartP) {
        this.mstartPos = mstartP;
    }
    public int getmPageIndex() {
        return mPageIndex;
    }

    public String getmText() {
        return mText;
    }

    public void setmText(String mText) {
        this.mText = mText;
    }

    public void setmPageIndex(int mPageIndex) {
        this.mPageIndex = mPageIndex;
    }

    /**
     * Never returns null. When no list is set it returns a fresh empty list, and anything added to
     * that list is not kept.
     */
    public List<String> getmSentences() {
        return mSentences == null ? new ArrayList<String>() : mSentences;
    }

    public void setmSentences(List<String> mSentences) {
        this.mSentences = mSentences;
    }

    public int getmPageNum() {
        return mPageNum;
    }

    public void setmPageNum(int mPageNum) {
        this.mPageNum = mPageNum;
    }

    /**
     * Unlike getmSentences, this throws NullPointerException when no list is set, such as after
     * the no-arg constructor.
     */
    public String[] getSentences() {
        return mSentences.toArray(new String[mSentences.size()]);
    }

}
