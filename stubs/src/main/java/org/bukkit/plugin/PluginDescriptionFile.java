// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.plugin;

public record PluginDescriptionFile(String getName, String getVersion) {}
