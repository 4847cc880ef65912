/*
 * Reads a captured item's NBT into a map and builds an ArchiveView.ItemView from its id, count,
 * custom name, enchantments and trim; a record that can't be read yields empty instead of an
 * exception. Names go through text, which walks NBT strings, lists and compounds recursively, and
 * parses strings shaped like JSON so it can walk that tree the same way. Both walkers share one
 * StringBuilder and stop descending once depth passes MAX_DEPTH or the output exceeds MAX_LENGTH.
 * describe then trims the finished name to 128 characters.
 */
package com.syletia.seasons.core.snapshot;

import com.syletia.seasons.api.ArchiveView;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.store.nbt.Nbt;
import com.syletia.seasons.lib.gson.JsonElement;
import com.syletia.seasons.lib.gson.JsonObject;
import com.syletia.seasons.lib.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/// Readers for captured item NBT.
///
/// [#describe] turns a captured item into a view summary (custom name, enchantments, armour
/// trim). Custom names may be stored as text compounds or as JSON text strings; [#text]
/// flattens either into plain text.
public final class ItemText {

    private ItemText() {}

    /// Summarises one captured item, or empty if its record isn't a readable item.
    public static Optional<ArchiveView.ItemView> describe(String section, NeutralItem item) {
        Map<String, Object> root;
        // Catching RuntimeException as well as IOException makes any malformed record return empty
        // rather than propagate out of describe.
        try {
            root = Nbt.read(item.nbt());
        } catch (IOException | RuntimeException unreadable) {
            return Optional.empty();
        }
        // A record without a string id is not treated as an item at all.
        if (!(root.get("id") instanceof String id)) return Optional.empty();
        // A missing or non-numeric count defaults to 1, and a stored long or double is narrowed by
        // intValue.
        int count = root.get("count") instanceof Number n ? n.intValue() : 1;
        // A missing or non-map components value becomes an empty map, so every component lookup
        // below simply misses.
        Map<String, Object> components = compound(root.get("components"));

        // The 128 cut is needed because text only stops once the length is already over 128. A
        // single 300-character segment still yields 300 characters, which are cut to 128 here.
        Optional<String> name = Optional.ofNullable(components.get("minecraft:custom_name"))
                .map(ItemText::text)
                .filter(text -> !text.isBlank())
                .map(text -> text.length() > 128 ? text.substring(0, 128) : text);

        // Regular and stored enchantments share one list, with regular ones first.
        var enchantments = new ArrayList<ArchiveView.Enchantment>();
        enchantments(components.get("minecraft:enchantments"), enchantments);
        enchantments(components.get("minecraft:stored_enchantments"), enchantments);

        Map<String, Object> trim = compound(components.get("minecraft:trim"));
        // A trim is reported only when both pattern and material are strings; if either is
        // missing, the item has no trim.
        Optional<ArchiveView.Trim> trimmed = trim.get("pattern") instanceof String pattern
                && trim.get("material") instanceof String material
                ? Optional.of(new ArchiveView.Trim(pattern, material)) : Optional.empty();

        return Optional.of(new ArchiveView.ItemView(section, id, count, name, enchantments, trimmed));
    }

    /// Adds the namespaced enchantment levels of an enchantment component (either the level
    /// map itself or a compound holding it under `levels`) to the list.
    private static void enchantments(@Nullable Object value, List<ArchiveView.Enchantment> into) {
        Map<String, Object> map = compound(value);
        // When a levels map is present it replaces the outer compound; otherwise the value itself
        // is read as the level map.
        if (map.get("levels") instanceof Map<?, ?>) map = compound(map.get("levels"));
        // Keys without a colon and non-numeric values are skipped, so {"minecraft:sharpness": 5,
        // "junk": 1} adds only Enchantment("minecraft:sharpness", 5).
        for (Map.Entry<String, Object> entry : map.entrySet())
            if (entry.getValue() instanceof Number level && entry.getKey().contains(":"))
                into.add(new ArchiveView.Enchantment(entry.getKey(), level.intValue()));
    }

    private static Map<String, Object> compound(@Nullable Object value) {
        // Anything that is not a map, null included, becomes an empty immutable map, so callers
        // never null-check.
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    // --- text flattening -----------------------------------------------------------------

    // Bounds on nesting depth and collected length while flattening a name.
    private static final int MAX_DEPTH = 16;
    private static final int MAX_LENGTH = 128;

    /// Flattens a text component given as a string (NBT string or JSON text) or a compound
    /// (`text`/`extra`) into display text.
    static String text(Object component) {
        var out = new StringBuilder();
        // Depth starts at 0, and each nested list, extra entry or JSON level adds one.
        append(component, out, 0);
        return out.toString();
    }

    private static void append(Object component, StringBuilder out, int depth) {
        // Both limits are checked only on entry, so a call that passes them appends its whole
        // segment even if that pushes the length past 128.
        if (depth > MAX_DEPTH || out.length() > MAX_LENGTH) return;
        switch (component) {
            // This guarded case must precede the plain String case. A quoted JSON string such as
            // "\"hi\"" parses to the primitive hi, so the quotes are dropped.
            case String s when looksLikeJson(s) -> {
                try {
                    appendJson(JsonParser.parseString(s), out, depth + 1);
                } catch (RuntimeException notJsonAfterAll) {
                    // A string like "{not json}" only looks like JSON; when parsing throws, it is
                    // shown as is.
                    out.append(s); // not JSON after all — show it raw
                }
            }
            case String s -> out.append(s);
            // List elements are concatenated with no separator.
            case Nbt.NbtList list -> list.values().forEach(v -> append(v, out, depth + 1));
            case Map<?, ?> map -> {
                // A compound's own text is appended before its extra children.
                if (map.get("text") instanceof String s) out.append(s);
                if (map.get("extra") instanceof Nbt.NbtList extra)
                    extra.values().forEach(v -> append(v, out, depth + 1));
            }
            default -> {
                // other tag types carry no text
            }
        }
    }

    /**
     * This is only a shape test on the stripped string. The length check keeps a lone quote
     * character from counting as a quoted string.
     */
    private static boolean looksLikeJson(String s) {
        String t = s.strip();
        return (t.startsWith("{") && t.endsWith("}"))
                || (t.startsWith("[") && t.endsWith("]"))
                || (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\""));
    }

    private static void appendJson(JsonElement element, StringBuilder out, int depth) {
        if (depth > MAX_DEPTH || out.length() > MAX_LENGTH) return;
        // Numbers and booleans append their string form; JSON null is not a primitive, array or
        // object, so it adds nothing.
        if (element.isJsonPrimitive()) out.append(element.getAsString());
        else if (element.isJsonArray())
            element.getAsJsonArray().forEach(e -> appendJson(e, out, depth + 1));
        else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            // Only a primitive text is used; an object or array under text is ignored.
            if (object.has("text") && object.get("text").isJsonPrimitive()) out.append(object.get("text").getAsString());
            if (object.has("extra") && object.get("extra").isJsonArray())
                object.getAsJsonArray("extra").forEach(e -> appendJson(e, out, depth + 1));
        }
    }
}
