// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

public interface WorldBorder {
    void setCenter(double x, double z);
    void setSize(double size);
    double getMaxSize();
}
