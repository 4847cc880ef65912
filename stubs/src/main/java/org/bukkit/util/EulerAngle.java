// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.util;

/** Angles in radians. */
public record EulerAngle(double getX, double getY, double getZ) {}
