// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public interface Display extends Entity {
    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    record Brightness(int getBlockLight, int getSkyLight) {}

    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    void setBillboard(Billboard billboard);
    void setBrightness(Brightness brightness);
    void setGlowColorOverride(Color color);
}
