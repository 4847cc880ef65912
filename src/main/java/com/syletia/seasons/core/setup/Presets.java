/*
 * Builds the named presets as ordered maps from dotted config paths to yml-formatted values, and
 * writes such a map into a config file's text one key at a time through YamlEdits. A caller picks
 * a name from NAMES, takes its map from settings and passes it with the file's current text to
 * apply.
 */
package com.syletia.seasons.core.setup;

import com.syletia.seasons.core.config.YamlEdits;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ready-made configurations the setup wizard offers - named sets
 * of config keys and values written into a config file's text:
 *
 * <ul>
 *   <li><b>friendly</b> - sound, riding and reading allowed everywhere,
 *       redstone and crafting in the hub; exchange after homecoming;
 *       ender chests to the vault; pets enabled.</li>
 *   <li><b>strict</b> - none of those interactions; no exchange; ender
 *       chests to the vault; pets enabled.</li>
 *   <li><b>minimal</b> - as strict, but ender chests kept and pets
 *       disabled.</li>
 * </ul>
 *
 * <p>In all three, doors and sitting are allowed everywhere and cell
 * gates are open.
 */
public final class Presets {
    /** The friendly preset's name. */
    public static final String FRIENDLY = "friendly";
    /** The strict preset's name. */
    public static final String STRICT = "strict";
    /** The minimal preset's name. */
    public static final String MINIMAL = "minimal";

    /** The preset names, in the order offered. */
    public static final List<String> NAMES = List.of(FRIENDLY, STRICT, MINIMAL);

    /** Every area, as a yml list. */
    private static final String EVERYWHERE = "[hub, hallways, own-cell, others-cells, locked-cells, museum]";

    private Presets() {}

    /** A preset's settings as {@code path -> value-as-yml}; empty for an unknown name. */
    public static Map<String, String> settings(String name) {
        // A LinkedHashMap keeps the order the keys are put in, which is the order apply sets them.
        var out = new LinkedHashMap<String, String>();
        switch (name) {
            case FRIENDLY -> {
                // Sound, riding and reading are allowed in every area; redstone and crafting only
                // in the hub.
                hall(out, EVERYWHERE, EVERYWHERE, EVERYWHERE, "[hub]", "[hub]");
                out.put("hof.exchange", "after-homecoming");
                out.put("cells.gates", "open");
                items(out, "vault", "true");
            }
            case STRICT -> {
                // An empty yml list allows an interaction in no area; doors and sitting are still
                // set to every area inside hall.
                hall(out, "[]", "[]", "[]", "[]", "[]");
                out.put("hof.exchange", "never");
                out.put("cells.gates", "open");
                items(out, "vault", "true");
            }
            case MINIMAL -> {
                hall(out, "[]", "[]", "[]", "[]", "[]");
                out.put("hof.exchange", "never");
                out.put("cells.gates", "open");
                // Minimal differs from strict only here: ender chests are kept and pets disabled.
                items(out, "keep", "false");
            }
            // An unknown name yields an empty map, for which apply returns the text unchanged.
            default -> {}
        }
        return out;
    }

    /** The hall interaction settings; doors and sitting are always allowed everywhere. */
    private static void hall(Map<String, String> out, String sound, String ride, String read, String redstone, String craft) {
        out.put("hof.interactions.sound", sound);
        out.put("hof.interactions.ride", ride);
        out.put("hof.interactions.read", read);
        out.put("hof.interactions.redstone", redstone);
        out.put("hof.interactions.doors", EVERYWHERE);
        out.put("hof.interactions.sit", EVERYWHERE);
        out.put("hof.interactions.craft", craft);
    }

    /** The ender chest reset and the pet setting. */
    private static void items(Map<String, String> out, String enderChest, String pets) {
        out.put("resets.enderChest", enderChest);
        out.put("pets.enabled", pets);
    }

    /**
     * Sets each of the settings in a config file's text, keeping the
     * rest of the text as it is.
     *
     * @param original the file's current text.
     * @param settings the {@code path -> value-as-yml} map.
     * @return the edited text.
     * @throws IOException when a key can't be set in the file.
     */
    public static String apply(String original, Map<String, String> settings) throws IOException {
        String text = original;
        try {
            for (var setting : settings.entrySet()) {
                // The dotted key becomes path segments, hof.interactions.sound into hof,
                // interactions, sound; each call edits the text returned by the previous one, so
                // later keys see earlier edits.
                text = YamlEdits.set(text, List.of(setting.getKey().split("\\.")), setting.getValue());
            }
            return text;
        } catch (YamlEdits.Refused e) {
            // A refused edit stops at that key and surfaces as an IOException, so no partly edited
            // text is returned.
            throw new IOException(String.valueOf(e.getMessage()), e);
        }
    }
}
