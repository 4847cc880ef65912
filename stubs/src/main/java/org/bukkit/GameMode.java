// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
