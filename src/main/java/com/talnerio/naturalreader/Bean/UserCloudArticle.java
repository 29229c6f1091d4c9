/*
 * Holds a parsed reply made of rst and user strings plus three lists of article records.
 */
package com.talnerio.naturalreader.Bean;

import java.util.List;

public class UserCloudArticle {
    public String rst;
    public String user;

    public List<article> list;
    public List<article> sample;
    public List<article> queue;

    /**
     * An inner, non-static class, so each article instance is tied to an enclosing
     * UserCloudArticle. Every field, counts and sizes included, is a String.
     */
    public class  article{
        public String artid;
        public String addr;
        public String artname;
        public String spcount;
        public String spindex;
        public String audiosize;
        public String createtime;
        public String doctype;
    }

}
