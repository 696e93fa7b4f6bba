package by.rendanor.piano;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
