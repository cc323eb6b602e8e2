package dev.leo.stellaos;

public final class R {
    private R() {}
    public static final class style {
        public static int Theme_StellaOS = 0x7f090009;
        private style() {}
    }
    public static final class xml {
        public static int update_paths = 0x7f0b0000;
        private xml() {}
    }
}
