package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.TemplateScan;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * An <b>NBT-structure stamp</b>: a named structure template with its bytes and
 * the scan of its blocks and entities.
 *
 * <p><b>Anchors</b> are Structure Blocks inside a stamp whose metadata word
 * starts with {@link #PREFIX} and names an {@link AnchorType}.
 *
 * <p>This type and its validator depend only on the pure {@link TemplateScan}.
 * Immutable; {@link #data()} copies.
 */
public final class Template {

    /** Namespace of every anchor's {@code metadata} word. */
    public static final String PREFIX = "seasons:";

    /** Block ids a stamp may not contain. */
    static final Set<String> NOT_ALLOWED = Set.of(
            "minecraft:hopper", "minecraft:dropper", "minecraft:dispenser",
            "minecraft:crafter", "minecraft:ender_chest", "minecraft:lava",
            "minecraft:spawner", "minecraft:trial_spawner", "minecraft:vault");

    /** Entity types a stamp may not contain. */
    static final Set<String> ENTITIES_NOT_ALLOWED = Set.of(
            "minecraft:hopper_minecart", "minecraft:spawner_minecart");

    /** Where a stamp's bytes came from, for the scan/place messages. */
    public enum Source {
        /** A stamp file in the library directory. */
        FILE("hof.stamp.source-file"),
        /** A template saved in the server's structure store. */
        STRUCTURE("hof.stamp.source-structure"),
        /** Shipped with the plugin as a fallback. */
        BUNDLED("hof.stamp.source-bundled");

        private final String message;

        Source(String message) {
            this.message = message;
        }

        /** The message key of this source's name. */
        public String message() {
            return message;
        }
    }

    /** One anchor inside a stamp: its type, its anchor position and the marker block's position. */
    public record Marker(AnchorType type, int x, int y, int z,
                         int markerX, int markerY, int markerZ) {
    }

    private final String name;
    private final Source source;
    private final byte[] data;
    private final TemplateScan scan;

    /** Builds a stamp. @param data is copied; the {@code scan} is its validator's input */
    public Template(String name, Source source, byte[] data, TemplateScan scan) {
        this.name = name;
        this.source = source;
        this.data = data.clone();
        this.scan = scan;
    }

    /** The stamp name. */
    public String name() {
        return name;
    }

    /** Where the bytes came from. */
    public Source source() {
        return source;
    }

    /** A copy of the {@code .nbt} bytes. */
    public byte[] data() {
        return data.clone();
    }

    /** What the stamp is made of. */
    public TemplateScan scan() {
        return scan;
    }

    /**
     * The anchors in the stamp. For an Archive, the anchor position is the
     * block one below its marker block.
     */
    public List<Marker> markers() {
        List<Marker> out = new ArrayList<>();
        for (TemplateScan.Block block : scan.blocks()) {
            Optional<AnchorType> type = block.marker().flatMap(Template::type);
            if (type.isPresent()) {
                int y = type.get() == AnchorType.ARCHIVE ? block.y() - 1 : block.y();
                out.add(new Marker(type.get(), block.x(), y, block.z(), block.x(), block.y(), block.z()));
            }
        }
        return out;
    }

    /**
     * Validates the stamp, or names the first problem. Checks, in order: a
     * well-formed anchor word on every structure block; no forbidden block; no
     * block carrying items; no forbidden entity or entity carrying items; the
     * figure/plaque/entry multiplicities; gates come in pairs; and no Archive
     * floats in air. {@code kind} only gates whether a figure is required.
     */
    public Optional<String> problem(Gallery.Kind kind, Messages messages) {
        Map<String, TemplateScan.Block> at = new HashMap<>();
        for (TemplateScan.Block block : scan.blocks()) {
            at.put(key(block.x(), block.y(), block.z()), block);
        }
        // Separate loops: "not a valid structure block" must outrank
        // "not allowed" when a stamp holds both.
        for (TemplateScan.Block block : scan.blocks()) {
            if (block.structureBlock()) {
                if (block.marker().isEmpty() || !block.marker().get().startsWith(PREFIX)) {
                    return Optional.of(messages.text("hof.stamp.reasons.not-a-marker", xyz(block)));
                }
                if (type(block.marker().get()).isEmpty()) {
                    return Optional.of(messages.text("hof.stamp.reasons.unknown-marker",
                            with(xyz(block), "marker", block.marker().get())));
                }
            }
        }
        for (TemplateScan.Block block : scan.blocks()) {
            if (NOT_ALLOWED.contains(block.type())) {
                return Optional.of(messages.text("hof.stamp.reasons.not-allowed",
                        with(xyz(block), "block", block.type())));
            }
        }
        for (TemplateScan.Block block : scan.blocks()) {
            if (block.items() > 0) {
                return Optional.of(messages.text("hof.stamp.reasons.holds-items",
                        with(xyz(block), "block", block.type())));
            }
        }
        for (TemplateScan.Entity entity : scan.entities()) {
            if (ENTITIES_NOT_ALLOWED.contains(entity.type())) {
                return Optional.of(messages.text("hof.stamp.reasons.entity-not-allowed",
                        "entity", entity.type()));
            }
            if (entity.items() > 0) {
                return Optional.of(messages.text("hof.stamp.reasons.entity-items",
                        "entity", entity.type()));
            }
        }

        Map<AnchorType, Integer> counts = new EnumMap<>(AnchorType.class);
        for (Marker marker : markers()) {
            counts.merge(marker.type(), 1, Integer::sum);
        }
        int figures = counts.getOrDefault(AnchorType.FIGURE, 0);
        if (figures == 0 && kind == Gallery.Kind.SEASON) {
            return Optional.of(messages.text("hof.stamp.reasons.no-figure"));
        }
        if (figures > 1) {
            return Optional.of(messages.text("hof.stamp.reasons.figures", "count", Integer.toString(figures)));
        }
        for (AnchorType type : List.of(AnchorType.PLAQUE, AnchorType.ENTRY)) {
            int count = counts.getOrDefault(type, 0);
            if (count > 1) {
                return Optional.of(messages.text("hof.stamp.reasons.too-many",
                        "count", Integer.toString(count), "type", type.id()));
            }
        }
        // Gates are either absent or a pair.
        int gates = counts.getOrDefault(AnchorType.GATE, 0);
        if (gates != 0 && gates != 2) {
            return Optional.of(messages.text("hof.stamp.reasons.gate",
                    "count", Integer.toString(gates), "s", gates == 1 ? "" : "s"));
        }

        // An Archive needs a solid, non-structure block at its anchor position.
        for (Marker marker : markers()) {
            if (marker.type() != AnchorType.ARCHIVE) {
                continue;
            }
            TemplateScan.Block below = at.get(key(marker.x(), marker.y(), marker.z()));
            if (below == null || isAir(below.type()) || below.structureBlock()) {
                return Optional.of(messages.text("hof.stamp.reasons.floating-archive",
                        "x", Integer.toString(marker.markerX()),
                        "y", Integer.toString(marker.markerY()),
                        "z", Integer.toString(marker.markerZ())));
            }
        }
        return Optional.empty();
    }

    /** The anchor type a structure block's {@code metadata} word names. */
    static Optional<AnchorType> type(String metadata) {
        if (!metadata.startsWith(PREFIX)) {
            return Optional.empty();
        }
        String id = metadata.substring(PREFIX.length());
        for (AnchorType type : AnchorType.values()) {
            if (type.id().equals(id)) {
                return Optional.of(type);
            }
        }
        return Optional.empty();
    }

    static boolean isAir(String type) {
        return type.equals("minecraft:air") || type.equals("minecraft:cave_air")
                || type.equals("minecraft:void_air");
    }

    private static String key(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    private static String[] xyz(TemplateScan.Block block) {
        return new String[]{"x", Integer.toString(block.x()), "y", Integer.toString(block.y()),
                "z", Integer.toString(block.z())};
    }

    private static String[] with(String[] placeholders, String key, String value) {
        String[] all = new String[placeholders.length + 2];
        System.arraycopy(placeholders, 0, all, 0, placeholders.length);
        all[placeholders.length] = key;
        all[placeholders.length + 1] = value;
        return all;
    }
}
