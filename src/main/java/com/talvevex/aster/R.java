package com.talvevex.aster;

public final class R {
    private R() {}

    public static final class color {
        public static int acento = 0x7f020000;
        public static int fondo  = 0x7f020005;

        private color() {}
    }
    public static final class drawable {
        public static int ic_caminata = 0x7f040006;
        public static int ic_fondo    = 0x7f040007;
        public static int ic_frente   = 0x7f040008;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }
    public static final class style {
        public static int Tema_Aster = 0x7f0a0000;

        private style() {}
    }
    public static final class xml {
        public static int actualizaciones = 0x7f0c0000;

        private xml() {}
    }
}
