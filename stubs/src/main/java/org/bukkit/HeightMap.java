// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

public enum HeightMap { MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES }
