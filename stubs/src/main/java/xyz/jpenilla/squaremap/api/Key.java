// Stand-in for the squaremap API (another plug-in; no registry serves it here): it holds what Seasons gives it.
package xyz.jpenilla.squaremap.api;

public record Key(String key) {
    public static Key of(String key) {
        return new Key(key);
    }
}
