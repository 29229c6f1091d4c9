/*
 * Holds one row of a document list: title, path, info text, date, size, cover and an icon resource
 * id. The full constructor derives the icon from a type extension through the private
 * geticon(String), chosen over the public no-argument getter by arity. The no-arg constructor
 * leaves every field at its default, so callers fill it in through the setters.
 */
package com.talnerio.naturalreader.Bean;

import com.talnerio.naturalreader.R;

import java.io.Serializable;

public class DocListBean implements Serializable {

    private String mtitle;
    private String mPath;
    private String minfo;
    private int micon;
    private String mdate;
    private int mfilesize;
    private String mcover;

    public int getfilesize() { return mfilesize;    }

    public void setfilesize(int filesize) {
        mfilesize = filesize;
    }

    public String getcover() {
        return mcover;
    }

    public void setcover(String mcover) {
        this.mcover = mcover;
    }

    private String type;

    public String getdate() {
        return mdate;
    }

    public void setdate(String mdate) {
        this.mdate = mdate;
    }

    public DocListBean(){}

    public String gettitle() {
        return mtitle;
    }

    public void settitle(String mtitle) {
        this.mtitle = mtitle;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String mPath) {
        this.mPath = mPath;
    }

    public String getinfo() {
        return minfo;
    }

    public void setinfo(String info) {
        minfo = info;
    }

    public int geticon() {
        return micon;
    }

    public void seticon(int micon) {
        this.micon = micon;
    }

    /**
     * Matches the extension case-insensitively: "PDF" lowers to "pdf" and picks R.mipmap.pdf.
     * "doc" and "docx" share the word icon, and any unlisted value falls back to the same icon as
     * "txt". A null extname throws NullPointerException at toLowerCase, so the full constructor
     * needs a non-null typeext.
     */
    private int geticon(String extname){
        int res;
        switch(extname.toLowerCase()){
            case "doc":
            case "docx":
                res= R.mipmap.word;
                break;
            case "pdf":
                res=R.mipmap.pdf;
                break;
            case "rtf":
                res=R.mipmap.rtf;
                break;
            case "epub":
                res=R.mipmap.epub;
                break;
            case "txt":
                res=R.mipmap.text;
                break;
            case "webpage":
                res=R.mipmap.web;
                break;
            case "cloud":
                res=R.mipmap.cloud;
                break;
            default:
                res=R.mipmap.text;
        }
        return res;
    }

    public DocListBean(String mtitle, String mPath, String minfo,String typeext, String date, int filesize, String cover) {
        this.mtitle = mtitle;
        this.mPath = mPath;
        this.minfo = minfo;
        // The icon is fixed once here from typeext. seticon can still replace it later.
        this.micon = geticon(typeext);
        this.mdate =date;
        this.mfilesize = filesize;
        this.mcover=cover;
    }
}
