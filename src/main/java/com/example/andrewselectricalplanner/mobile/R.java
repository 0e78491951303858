package com.example.andrewselectricalplanner.mobile;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070098;
        public static int ic_launcher_foreground = 0x7f070099;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f100020;

        private string() {}
    }

    public static final class color {
        public static int purple_200 = 0x7f0502fc;
        public static int purple_500 = 0x7f0502fd;
        public static int purple_700 = 0x7f0502fe;
        public static int teal_200 = 0x7f05030e;
        public static int teal_700 = 0x7f05030f;
        public static int black = 0x7f050021;
        public static int white = 0x7f050314;

        private color() {}
    }

    public static final class style {
        public static int Theme_AndrewsElectricalPlannerMobile = 0x7f11020f;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f130001;
        public static int backup_rules = 0x7f130000;

        private xml() {}
    }
}
