package com.talnerio.naturalreader.Bean;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * *  desc 阅读历史中历史记录数据类，包含每一本阅读文档的各种信息。
 */
public class DocumentDataModel implements Serializable {

    public String DocumentID;           //本条数据的ID标识
    public String FilePath;             //文档在此平台的存储路径
    public String Title;                //文档在此平台的标题
    public String CreateTime;
    public String OpenTime;             //最后一次打开该文档的时间
    public Boolean Opened;              //文档是否已经打开
    public Integer ProgressByRead;      //文档已阅读的进度
    public String Source;               //文档导入来源
    public String thumbPath;            //文档图片封面在设备上存放的路径
    /**
     * Bitmap is not Serializable, so the cover is left out when the record is serialized.
     */
    public transient Bitmap coverimage;           //书本首页的封面资源
    public boolean grideview_select;    //文档管理界面中书本的选择情况
    public int FileSize;                //文档的大小
    public String format;               //文档的导入格式


    public boolean delete_state;        //文档管理界面中是否进行某本文档的删除操作
}
