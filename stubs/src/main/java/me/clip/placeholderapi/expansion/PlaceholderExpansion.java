// Stand-in for PlaceholderAPI (another plug-in; no registry serves it here): it holds the registered expansions.
package me.clip.placeholderapi.expansion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    /** The registered expansions by identifier, asked by the stand-in server's console. */
    public static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    public boolean register() {
        return REGISTERED.putIfAbsent(getIdentifier(), this) == null;
    }

    public boolean unregister() {
        return REGISTERED.remove(getIdentifier(), this);
    }
}
