// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
