// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
    long getSeed();
    int getMinHeight();
    int getMaxHeight();
}
