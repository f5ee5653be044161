package de.garlevex.tetrawatertest.resources;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int colorAccent = 0x7f040030;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_stat_ic_notification = 0x7f06008a;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0d0029;
    }
}
