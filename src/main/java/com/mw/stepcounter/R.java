package com.mw.stepcounter;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_name = 0x7f0700ad;
        public static int ic_stat_name2 = 0x7f0700ae;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0001;
    }

}
