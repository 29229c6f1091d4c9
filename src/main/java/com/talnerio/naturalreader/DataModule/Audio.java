/*
 * Plain data holder for one stored audio row, which Book.getAudios fills column by column; failNum
 * starts at zero.
 */
package com.talnerio.naturalreader.DataModule;

import java.util.Date;

public class Audio {
    public Integer _id;
    public Integer bookID;
    public Integer pageIndex;
    public String audioPath;
    public String txtPath;
    public String status;
    public Date cTime;
    public String text;
    public Integer failNum = 0;//失败的次数
}
