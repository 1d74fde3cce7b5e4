package id.gits.Hospital.Singapore;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
