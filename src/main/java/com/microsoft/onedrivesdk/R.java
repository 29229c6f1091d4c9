package com.microsoft.onedrivesdk;

public final class R {

    public static final class string {
        /**
         *  Application Info 
         */
        public static final int app_name = 0x7f07001e;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f090019;
        public static final int activity_vertical_margin = 0x7f09004c;
    }

    public static final class style {
        /**
         *  Base application theme. 
         */
        public static final int AppBaseTheme = 0x7f0a0005;
        /**
         *  Application theme. 
         */
        public static final int AppTheme = 0x7f0a0085;
    }
}
