package app.cymetec.shared;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_breath = 0x7f010000;
    }

    public static final class raw {
        private raw() {}
        public static int guide = 0x7f020000;
    }
}
