// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
