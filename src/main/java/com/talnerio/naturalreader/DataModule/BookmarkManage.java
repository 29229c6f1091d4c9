/*
 * Empty serializable singleton. The holder class creates it lazily, and readResolve makes
 * deserialization return the shared instance. It holds no state or operations.
 */
package com.talnerio.naturalreader.DataModule;

import java.io.Serializable;

public class BookmarkManage implements Serializable {
    public static BookmarkManage sharedInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        static final BookmarkManage INSTANCE = new BookmarkManage();
    }

    private BookmarkManage() {

    }
    private Object readResolve() {
        return BookmarkManage.sharedInstance();
    }
}
