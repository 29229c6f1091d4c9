package com.talnerio.naturalreader.DataModule;

import java.util.Date;

/**
 * One image row. failNum starts at 0 so a new record never holds a null count.
 */
public class Image {
    public Integer _id;
    public Integer bookID;  // 原书的id
    public Integer pageIndex; // 所在页数
    public String imagePath; // 图片的存放路径
    public String sourcePath;       // 存放imagepath相对应的 word
    public String audioPath;    // 存放生成的音频数据
    public String pdfPath;      // 存放imagepath 相对应的 pdf 文档
    public String txtPath;      // 存放与该图片相关的文本内容
    public String string; // word
    public Date cTime; //  图片添加时间
    public String urlBookID; // 图片 网址
    public Integer failNum = 0; //初始化为0
    public String status; // 存放处理状态
    public String synStatus; // 存放合成状态

}
