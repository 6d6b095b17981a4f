package in.belvador.icelivewallpaper;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
