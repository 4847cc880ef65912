// Part of the stand-in server: the verb crash, which arms one of the plug-in's scenario crash points.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class Crash {
    private Crash() {}

    /** {@code crash <name> <point>}: the plug-in halts the server when it reaches that point for the player. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void arm(StandIn server, String name, String point) {
        Object hooks = server.plugins.load("com.syletia.seasons.core.scenario.ScenarioHooks");
        if (hooks == null) {
            Log.line("[server] crash needs the plug-in started with -Dseasons.scenario=true");
            return;
        }
        try {
            ClassLoader loader = hooks.getClass().getClassLoader();
            Class<Enum> points = (Class<Enum>) loader.loadClass("com.syletia.seasons.core.scenario.CrashPoint");
            Class<?> id = loader.loadClass("com.syletia.seasons.core.port.PlayerId");
            hooks.getClass().getMethod("arm", points, id).invoke(hooks, Enum.valueOf(points, point),
                    id.getConstructor(UUID.class).newInstance(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))));
            // The halt comes just after an autosave: the players' data is written as it stands.
            hooks.getClass().getMethod("beforeHalt", Runnable.class).invoke(hooks, (Runnable) server::save);
            Log.line("[server] the server halts when " + name + " reaches " + point);
        } catch (ReflectiveOperationException e) {
            Log.error("crash failed", e);
        }
    }
}
