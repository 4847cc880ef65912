// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.configuration.file;

public final class YamlConfigurationOptions {
    String header;
    boolean copyDefaults;

    public YamlConfigurationOptions header(String header) { this.header = header; return this; }
    public YamlConfigurationOptions copyDefaults(boolean copy) { copyDefaults = copy; return this; }
}
