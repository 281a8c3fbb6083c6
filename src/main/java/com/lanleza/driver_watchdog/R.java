package com.lanleza.driver_watchdog;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int alert_icon=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int lanleza_icon=0x7f020002;
    }
    public static final class id {
        public static final int cancelButton=0x7f060001;
        public static final int closeButton=0x7f060002;
        public static final int restartButton=0x7f060003;
        public static final int textView1=0x7f060000;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int alert=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int app_not_running=0x7f040006;
        public static final int close=0x7f040005;
        public static final int hello_world=0x7f040002;
        public static final int iq_taxi=0x7f040000;
        public static final int restart=0x7f040003;
        public static final int snooze=0x7f040004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
        /**
 A style that we apply on the dialog.
         */
        public static final int Dialog=0x7f050002;
        public static final int MyOwnDialogTitle=0x7f050003;
    }
}
