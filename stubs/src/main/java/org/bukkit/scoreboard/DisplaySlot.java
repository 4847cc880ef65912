// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.scoreboard;

public enum DisplaySlot { PLAYER_LIST, SIDEBAR, BELOW_NAME }
