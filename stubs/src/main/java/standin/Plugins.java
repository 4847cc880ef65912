// Part of the stand-in server: the plug-in manager (the loaded plug-in and the reported ones) and the services manager.
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/** A plug-in named in {@code --with} is reported installed and enabled; it is only its stand-in API. */
final class Plugins extends Obj {
    final StandIn server;
    final List<JavaPlugin> all = new CopyOnWriteArrayList<>();
    final Services services = new Services();
    private final Map<String, Plugin> reported = new ConcurrentHashMap<>();

    Plugins(StandIn server) {
        this.server = server;
        as(PluginManager.class);
    }

    void add(JavaPlugin plugin) {
        all.add(plugin);
    }

    /**
     * No check that the plug-in is enabled is made here; Bukkit's plug-in manager throws
     * IllegalPluginAccessException when a disabled plug-in registers listeners.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        HandlerList.registerAll(listener, plugin);
    }

    /**
     * Names must match exactly here, whereas Bukkit's manager also looks up a name with its spaces
     * turned into underscores.
     */
    public Plugin getPlugin(String name) {
        for (var plugin : all) if (plugin.getName().equals(name)) return plugin;
        if (!server.with.contains(name)) return null;
        return reported.computeIfAbsent(name, _ -> new Obj() {
            public String getName() {
                return name;
            }

            public boolean isEnabled() {
                return true;
            }
        }.as(Plugin.class));
    }

    /**
     * Only loaded plug-ins are listed here, so a plug-in reported through --with is found by name
     * but left out of this array, unlike a real server, which lists every installed plug-in.
     */
    public Plugin[] getPlugins() {
        return all.toArray(Plugin[]::new);
    }

    public boolean isPluginEnabled(String name) {
        var plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Runs onDisable, then drops the plug-in's listeners, tasks and services. */
    public void disablePlugin(Plugin plugin) {
        // No PluginDisableEvent is called here, unlike Bukkit, which calls one when it disables a
        // plug-in.
        if (plugin instanceof JavaPlugin java && java.isEnabled()) {
            Log.line("[INFO] [StandIn] Disabling " + plugin.getName());
            try {
                java.setEnabled(false);
            } catch (Throwable e) {
                Log.error("Error occurred while disabling " + plugin.getName(), e);
            }
        }
        HandlerList.unregisterAll(plugin);
        server.ticks.cancelAll(plugin);
        services.unregisterAll(plugin);
    }

    public void callEvent(Event event) {
        event.callEvent();
    }

    /** The provider of the service named so, for the console (the plug-in's classes are not the server's). */
    Object load(String service) {
        return services.entries.stream().filter(e -> e.service.getName().equals(service)).findFirst().map(e -> e.provider).orElse(null);
    }

    static final class Services extends Obj {
        record Entry(Class<?> service, Object provider, Object plugin, ServicePriority priority) {}

        final List<Entry> entries = new CopyOnWriteArrayList<>();

        Services() {
            as(ServicesManager.class);
        }

        /**
         * No ServiceRegisterEvent is called here, unlike Bukkit's services manager.
         */
        public void register(Class<?> service, Object provider, Plugin plugin, ServicePriority priority) {
            entries.add(new Entry(service, provider, plugin, priority));
        }

        /**
         * No ServiceUnregisterEvent is called here, unlike Bukkit's services manager.
         */
        public void unregister(Class<?> service, Object provider) {
            entries.removeIf(e -> e.service == service && e.provider == provider);
        }

        public void unregisterAll(Plugin plugin) {
            entries.removeIf(e -> e.plugin == plugin);
        }

        public Object load(Class<?> service) {
            return entries.stream().filter(e -> e.service == service)
                    .max(java.util.Comparator.comparing(Entry::priority)).map(Entry::provider).orElse(null);
        }
    }
}
