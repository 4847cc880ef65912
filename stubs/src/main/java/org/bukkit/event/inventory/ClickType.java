// Stand-in for the Bukkit event API (no registry serves it here): only what Seasons calls.
package org.bukkit.event.inventory;

public enum ClickType { LEFT, SHIFT_LEFT, CREATIVE }
