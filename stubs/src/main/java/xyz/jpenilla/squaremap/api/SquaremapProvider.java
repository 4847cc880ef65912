// Stand-in for the squaremap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package xyz.jpenilla.squaremap.api;

public final class SquaremapProvider {
    private static Squaremap instance;

    private SquaremapProvider() {}

    /** Called by the stand-in server when it reports squaremap installed. */
    public static void register(Squaremap api) {
        instance = api;
    }

    public static Squaremap get() {
        if (instance == null) throw new IllegalStateException("squaremap is not loaded");
        return instance;
    }
}
