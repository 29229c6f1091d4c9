/*
 * Keeps app-wide state in static fields shared by every caller: the document list, the filter
 * labels and a sort selection starting at 1. sortitems is an instance field, so it is reached only
 * through the eagerly built singleton.
 */
package com.talnerio.naturalreader.Bean;

import java.util.ArrayList;

public class AppExtend {

    private static AppExtend appextend=new AppExtend();

    public static AppExtend getInstance(){
        return appextend;
    }
    public static ArrayList<DocumentDataModel> documentdatas=new ArrayList<>();

    public static String[] filteritems={"All","Unread","Input","Webpage","Dropbox","OneDrive","Google Drive","Sync"};
    String[] sortitems={"Date","Title","Size"};
    public static int sortselect=1;

}
