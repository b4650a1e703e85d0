package io.github.zenrovel.flymeears;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static int enco_case = 0x7f020003;
        public static int enco_bud_left = 0x7f020001;
        public static int enco_bud_right = 0x7f020002;
        public static int enco_art = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}

        public static int enco_generic = 0x7f010000;
    }
}
