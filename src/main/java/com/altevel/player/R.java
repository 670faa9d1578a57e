package com.altevel.player;

public final class R {
    private R() {}

    public static final class drawable {
        public static int autumn_leaf_logo = 0x7f050001;

        private drawable() {}
    }

    public static final class layout {
        public static int autumn_texture_player_view = 0x7f090000;

        private layout() {}
    }

    public static final class style {
        public static int Theme_Autumn = 0x7f0c002f;

        private style() {}
    }
}
