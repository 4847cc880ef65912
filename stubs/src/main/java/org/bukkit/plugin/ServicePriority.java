// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.plugin;

public enum ServicePriority { Lowest, Low, Normal, High, Highest }
