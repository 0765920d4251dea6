package app.cymetec.app;

public final class R {
    private R() {}
}
