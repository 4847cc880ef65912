// Part of the stand-in server: the verb hold, which holds a player's archive as a busy transaction would.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class HoldVerb {
    private HoldVerb() {}

    /** {@code hold <name> on|off}: puts the player under the plug-in's archive hold, or takes them off it. */
    static void hold(StandIn server, String name, boolean on) {
        Object hooks = server.plugins.load("com.syletia.seasons.core.scenario.ScenarioHooks");
        if (hooks == null) {
            Log.line("[server] hold needs the plug-in started with -Dseasons.scenario=true");
            return;
        }
        try {
            Class<?> id = hooks.getClass().getClassLoader().loadClass("com.syletia.seasons.core.port.PlayerId");
            hooks.getClass().getMethod(on ? "hold" : "release", id).invoke(hooks,
                    id.getConstructor(UUID.class).newInstance(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8))));
            Log.line("[server] " + name + "'s archive is " + (on ? "held" : "free"));
        } catch (ReflectiveOperationException e) {
            Log.error("hold failed", e);
        }
    }
}
