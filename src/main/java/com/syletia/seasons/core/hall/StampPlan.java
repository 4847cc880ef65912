/*
 * Describes a row of template copies, given as an origin, a quarter-turn rotation, a step between
 * copies and one cell name per copy, plus the gallery, template, source, dimension and actor.
 * `copies` expands each cell into world positions by turning every template offset about that
 * copy's origin: its bounds, block positions, facing anchors and marker blocks. `write` and `read`
 * convert the plan to and from key=value text, with `read` rejecting any other format version.
 * Every failure while reading comes back as one IllegalArgumentException starting "A damaged stamp
 * plan".
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.TemplateScan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A batch of template copies laid along a row, one per cell, in a form that can be written
 * to a file and read back.
 *
 * <p>A plan written in another {@link #FORMAT_VERSION} is rejected, never half-read.
 */
public record StampPlan(
        String gallery,
        String template,
        Template.Source source,
        String dimension,
        int originX,
        int originY,
        int originZ,
        int rotation,
        int stepX,
        int stepY,
        int stepZ,
        List<String> cells,
        String actor) {

    /**
     * Written as the first key; `read` refuses any other value before reading the rest.
     */
    public static final int FORMAT_VERSION = 1;

    public StampPlan {
        cells = List.copyOf(cells);
        // Only 0, 90, 180 and 270 pass; 45, -90 and 360 all throw, so `turn` and `yaw` only ever
        // see these four.
        if (rotation % 90 != 0 || rotation < 0 || rotation >= 360) {
            throw new IllegalArgumentException("A rotation is 0, 90, 180 or 270");
        }
    }

    /** One cell's copy, computed in full from the template and the copy's origin. */
    public record Copy(
            String cell, Position origin, Bounds bounds, List<Anchor> anchors, List<Position> sets, List<Position> markers) {

        /**
         * Lists are copied so a Copy stays as computed even if the builder lists change
         * afterwards.
         */
        public Copy {
            anchors = List.copyOf(anchors);
            sets = List.copyOf(sets);
            markers = List.copyOf(markers);
        }
    }

    /** The template's width along the row under the rotation, as a step along X. */
    public static int[] defaultStep(TemplateScan scan, int rotation) {
        // At 90 or 270 the template's Z size lies along world X; for example an 8-deep template at
        // 90 gives a step of {8, 0, 0}.
        int along = rotation == 90 || rotation == 270 ? scan.sizeZ() : scan.sizeX();
        return new int[] {along, 0, 0};
    }

    /** Where a horizontal offset lands under a rotation in quarter turns. */
    public static int[] turn(int x, int z, int rotation) {
        // Turns about the copy origin; for example (2, 5) at 90 becomes (-5, 2), and 0 leaves it
        // as it is.
        return switch (rotation) {
            case 90 -> new int[] {-z, x};
            case 180 -> new int[] {-x, -z};
            case 270 -> new int[] {z, -x};
            default -> new int[] {x, z};
        };
    }

    /** The facing that goes with a rotation. */
    public static float yaw(int rotation) {
        // 270 is given as -90; 0, 90 and 180 keep their value.
        return rotation == 270 ? -90f : (float) rotation;
    }

    /** Every cell's copy, each origin shifted by the step from the one before. */
    public List<Copy> copies(Template template) {
        TemplateScan scan = template.scan();
        List<Template.Marker> markers = template.markers();
        List<Copy> out = new ArrayList<>();
        // Copy i sits at origin plus i steps; for example origin (100, 64, 0) with step (8, 0, 0)
        // puts cell 2 at (116, 64, 0).
        for (int i = 0; i < cells.size(); i++) {
            int ox = originX + stepX * i;
            int oy = originY + stepY * i;
            int oz = originZ + stepZ * i;
            Position origin = Position.of(dimension, ox, oy, oz);
            Position a = at(ox, oy, oz, 0, 0, 0);
            // The far corner turns with the same rotation as the blocks, so the bounds follow the
            // turned footprint.
            Position b = at(ox, oy, oz, scan.sizeX() - 1, scan.sizeY() - 1, scan.sizeZ() - 1);
            Bounds bounds = Bounds.between(dimension, a.blockX(), a.blockY(), a.blockZ(), b.blockX(), b.blockY(), b.blockZ());
            List<Position> sets = new ArrayList<>();
            for (TemplateScan.Block block : scan.blocks()) {
                sets.add(at(ox, oy, oz, block.x(), block.y(), block.z()));
            }
            List<Anchor> anchors = new ArrayList<>();
            List<Position> markerBlocks = new ArrayList<>();
            float yaw = yaw(rotation);
            for (Template.Marker marker : markers) {
                Position spot = at(ox, oy, oz, marker.x(), marker.y(), marker.z());
                // Each anchor keeps the turned spot with this copy's facing and a pitch of zero.
                anchors.add(Anchor.of(marker.type(), new Position(dimension, spot.x(), spot.y(), spot.z(), yaw, 0f)));
                // A marker's block has its own offset, kept apart from the anchor spot.
                markerBlocks.add(at(ox, oy, oz, marker.markerX(), marker.markerY(), marker.markerZ()));
            }
            out.add(new Copy(cells.get(i), origin, bounds, anchors, sets, markerBlocks));
        }
        return out;
    }

    /** A template offset within a placed copy, as a world position. */
    private Position at(int ox, int oy, int oz, int x, int y, int z) {
        int[] turned = turn(x, z, rotation);
        return Position.of(dimension, ox + turned[0], oy + y, oz + turned[1]);
    }

    private static final Pattern COMMA = Pattern.compile(",");

    /** The plan in its file form, one key per line. */
    public String write() {
        // A LinkedHashMap keeps the key order, so files always list format-version first and end
        // with a newline.
        java.util.Map<String, String> lines = new java.util.LinkedHashMap<>();
        lines.put("format-version", Integer.toString(FORMAT_VERSION));
        lines.put("gallery", gallery);
        lines.put("template", template);
        lines.put("source", source.name());
        lines.put("dimension", dimension);
        lines.put("origin", originX + "," + originY + "," + originZ);
        lines.put("rotation", Integer.toString(rotation));
        lines.put("step", stepX + "," + stepY + "," + stepZ);
        lines.put("cells", String.join(",", cells));
        lines.put("actor", actor);
        return lines.entrySet().stream()
                        .map(entry -> entry.getKey() + "=" + entry.getValue())
                        .collect(Collectors.joining("\n"))
                + "\n";
    }

    /** Read a written plan — or say exactly why it can't be. */
    public static StampPlan read(String text) {
        java.util.Map<String, String> lines = new java.util.LinkedHashMap<>();
        // Each value runs from the first '=' to the end, so values may hold '='; lines without '='
        // or starting with it are skipped, unknown keys are ignored, and a repeated key keeps its
        // last value.
        for (String line : text.lines().toList()) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                lines.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }
        // Bad numbers, an unknown source name and a rotation the constructor rejects all land in
        // the catch below.
        try {
            int format = Integer.parseInt(required(lines, "format-version"));
            if (format != FORMAT_VERSION) {
                throw new IllegalArgumentException("format-version " + format + " isn't one this reads");
            }
            int[] origin = ints(required(lines, "origin"));
            int[] step = ints(required(lines, "step"));
            // Cells split on commas with trailing empty entries dropped, and an absent actor
            // becomes "console".
            return new StampPlan(
                    required(lines, "gallery"),
                    required(lines, "template"),
                    Template.Source.valueOf(required(lines, "source")),
                    required(lines, "dimension"),
                    origin[0],
                    origin[1],
                    origin[2],
                    Integer.parseInt(required(lines, "rotation")),
                    step[0],
                    step[1],
                    step[2],
                    List.of(COMMA.split(required(lines, "cells"))),
                    lines.getOrDefault("actor", "console"));
        } catch (RuntimeException e) {
            // The cause's message is kept; for example a missing gallery reads "A damaged stamp
            // plan: no gallery".
            throw new IllegalArgumentException("A damaged stamp plan: " + e.getMessage(), e);
        }
    }

    private static String required(java.util.Map<String, String> lines, String key) {
        String value = lines.get(key);
        // An empty value counts as missing, so "gallery=" fails as "no gallery".
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("no " + key);
        }
        return value;
    }

    private static int[] ints(String text) {
        // The -1 limit keeps trailing empty parts, so "1,2," has three parts and fails on parsing
        // instead of looking like two numbers; spaces around each number are trimmed.
        String[] parts = COMMA.split(text, -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("a position needs three numbers");
        }
        return new int[] {
            Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim())
        };
    }
}
