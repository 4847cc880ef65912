// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Unlike Bukkit's Transformation, it offers no getScale and no value equality: equal
 * transformations compare unequal.
 */
public final class Transformation {
    private final Vector3f translation, scale;
    private final Quaternionf left, right;

    public Transformation(Vector3f translation, Quaternionf left, Vector3f scale, Quaternionf right) {
        this.translation = new Vector3f(translation);
        this.left = new Quaternionf(left);
        this.scale = new Vector3f(scale);
        this.right = new Quaternionf(right);
    }

    public Transformation(Vector3f translation, AxisAngle4f left, Vector3f scale, AxisAngle4f right) {
        this(translation, new Quaternionf(left), scale, new Quaternionf(right));
    }

    public Vector3f getTranslation() { return new Vector3f(translation); }
    public Quaternionf getLeftRotation() { return new Quaternionf(left); }
    public Quaternionf getRightRotation() { return new Quaternionf(right); }
}
