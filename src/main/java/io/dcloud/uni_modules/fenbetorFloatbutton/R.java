package io.dcloud.uni_modules.fenbetorFloatbutton;

public final class R {

    private R() {

    }

    public static final class anim {

        public static int fade_in = 2130772008;

        public static int fade_out = 2130772009;

        private anim() {

        }
    }

    public static final class color {

        public static int colorAccent = 2131099691;

        public static int colorPrimary = 2131099692;

        public static int colorPrimaryDark = 2131099693;

        private color() {

        }
    }

    public static final class drawable {

        public static int ic_float_bg = 2131230942;

        public static int ic_float_box = 2131230943;

        private drawable() {

        }
    }

    public static final class style {

        public static int redjtranslucentTheme = 2131820928;

        private style() {

        }
    }
}
