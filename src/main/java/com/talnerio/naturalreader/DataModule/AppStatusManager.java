package com.talnerio.naturalreader.DataModule;

import com.talnerio.naturalreader.Utils.FileManager;

/**
 * Tells whether this process went through the splash start-up (1) or lost that state (0).
 */
public class AppStatusManager {
    private static final AppStatusManager instance = new AppStatusManager();

    public static AppStatusManager getInstance() {
        return instance;
    }

    /**
     * Status is 1 when FileManager.getInstance returns and 0 when it throws IllegalStateException.
     */
    public int getAppStatus() {
        try {
            FileManager.getInstance();
            return 1;
        } catch (IllegalStateException e) {
            return 0;
        }
    }
}
