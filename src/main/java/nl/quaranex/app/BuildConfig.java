package nl.quaranex.app;

/**
 * Bouwinstellingen; dit is een debug-build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
