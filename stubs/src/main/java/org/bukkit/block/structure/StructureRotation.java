// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.block.structure;

public enum StructureRotation { NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90 }
