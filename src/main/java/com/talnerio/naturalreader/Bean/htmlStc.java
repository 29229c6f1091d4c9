/*
 * Article extraction result in which every field, page and word counts included, is a String, so
 * numeric values need parsing before use.
 */
package com.talnerio.naturalreader.Bean;

public class htmlStc {
public String content;
public String direction;
public String title;
public String total_pages;
public String word_count;
public String domain;
public String short_url;
public String excerpt;
public String rendered_pages;
public String lead_image_url;
public String url;
}
