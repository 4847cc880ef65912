// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

public enum Rotation { NONE, CLOCKWISE_45, CLOCKWISE, CLOCKWISE_135, FLIPPED, FLIPPED_45, COUNTER_CLOCKWISE, COUNTER_CLOCKWISE_45 }
