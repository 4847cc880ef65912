// Part of the stand-in server: console verbs that show what the plug-in gave the other plug-ins' stand-ins.
package standin;

import de.bluecolored.bluemap.api.BlueMapAPI;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ContextCalculator;
import net.pl3x.map.core.Pl3xMap;
import net.pl3x.map.core.markers.layer.SimpleLayer;
import org.bukkit.OfflinePlayer;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.SquaremapProvider;

/** {@code maps}, {@code papi <name> <text>}, {@code contexts <name>} and {@code metrics}. */
final class ReachVerbs {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private ReachVerbs() {}

    /** One line per marker set (BlueMap) or layer (squaremap, Pl3xMap) with its markers; markers that share a label are counted. */
    static void maps(StandIn server) {
        List<String> lines = new ArrayList<>();
        if (server.with.contains("BlueMap")) BlueMapAPI.getInstance().ifPresent(api -> api.getMaps().forEach(map -> map.getMarkerSets().forEach((id, set) ->
                lines.add("BlueMap " + map.getId() + " " + id + " '" + set.getLabel() + "'" + few(set.getMarkers().entrySet().stream()
                        .map(m -> Map.entry(m.getValue().getLabel(), m.getKey() + "=" + m.getValue())).toList())))));
        if (server.with.contains("squaremap")) SquaremapProvider.get().worlds().forEach((world, map) ->
                map.layerRegistry().entries().forEach((key, layer) -> lines.add("squaremap " + world.value() + " " + key.key()
                        + few(((SimpleLayerProvider) layer).markers().entrySet().stream().map(m -> Map.entry(m.getValue().options().tooltip(),
                        m.getKey().key() + "=" + m.getValue() + " '" + m.getValue().options().tooltip() + "'")).toList()))));
        if (server.with.contains("Pl3xMap")) Pl3xMap.api().getWorldRegistry().entries().forEach((name, world) ->
                world.getLayerRegistry().entries().forEach((key, layer) -> lines.add("Pl3xMap " + name + " " + key
                        + few(((SimpleLayer) layer).markers().stream().map(m -> Map.entry(String.valueOf(m.getOptions().tooltip()),
                        m + " '" + m.getOptions().tooltip() + "'")).toList()))));
        if (lines.isEmpty()) lines.add("no marker sets or layers");
        lines.stream().sorted().forEach(line -> Log.line("[server] " + line));
    }

    /** Label and description of each marker: the description, or the label and a count where several share it. */
    private static String few(List<Map.Entry<String, String>> markers) {
        Map<String, List<String>> byLabel = new LinkedHashMap<>();
        markers.forEach(m -> byLabel.computeIfAbsent(m.getKey(), _ -> new ArrayList<>()).add(m.getValue()));
        return ": " + byLabel.values().stream().map(same -> same.size() == 1 ? same.getFirst() : same.size() + " x " + same.getFirst())
                .sorted().toList();
    }

    /** Replaces each {@code %<expansion>_<params>%} as PlaceholderAPI would, for the named (known) player. */
    static void papi(StandIn server, String name, String text) {
        var player = (OfflinePlayer) server.getOfflinePlayerIfCached(name);
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            var expansion = PlaceholderExpansion.REGISTERED.get(m.group(1));
            // An identifier with no registered expansion, or an expansion that answers null,
            // leaves the placeholder text as it was.
            String answer = expansion == null ? null : expansion.onRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(answer == null ? m.group() : answer));
        }
        Log.line("[server] papi " + name + ": " + m.appendTail(out));
    }

    /** The contexts LuckPerms' registered calculators give the player, and how often they were refreshed. */
    @SuppressWarnings("unchecked")
    static void contexts(StandIn server, SPlayer player) {
        if (!server.with.contains("LuckPerms")) {
            Log.line("[server] LuckPerms is not installed (--with LuckPerms)");
            return;
        }
        LuckPermsStandIn luckPerms = Obj.of(LuckPermsProvider.get());
        Map<String, Set<String>> got = new TreeMap<>();
        for (var calculator : luckPerms.calculators) {
            ((ContextCalculator<Object>) calculator).calculate(player.self, (k, v) -> got.computeIfAbsent(k, _ -> new TreeSet<>()).add(v));
        }
        Log.line("[server] " + player.name + "'s contexts " + got + ", refreshed "
                + luckPerms.signalled.stream().filter(s -> s == player.self).count() + " times");
    }

    /** What bStats would send for each chart the plug-in added, and whether sending is on. */
    static void metrics(StandIn server) {
        try {
            for (var plugin : server.plugins.all) {
                // bStats keeps these fields private, so get reads them by reflection up the class
                // hierarchy; a missing field, or null anywhere along the chain, ends the verb with
                // the no-metrics line.
                Object base = get(get(get(plugin, "metrics"), "metrics"), "metricsBase");
                List<String> charts = new ArrayList<>();
                BiConsumer<String, Throwable> log = (text, e) -> Log.error(text, e);
                for (Object chart : (Set<?>) get(base, "customCharts")) {
                    charts.add(String.valueOf(chart.getClass().getMethod("getRequestJsonObject", BiConsumer.class, boolean.class)
                            .invoke(chart, log, true)));
                }
                Log.line("[server] bStats for " + plugin.getName() + ": sending " + ((boolean) get(base, "enabled") ? "on" : "off")
                        + "; " + charts.stream().sorted().toList());
            }
        } catch (ReflectiveOperationException | NullPointerException e) {
            Log.line("[server] no bStats metrics found: " + e);
        }
    }

    private static Object get(Object of, String name) throws ReflectiveOperationException {
        for (Class<?> c = of.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(of);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
