// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.block.structure;

public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }
