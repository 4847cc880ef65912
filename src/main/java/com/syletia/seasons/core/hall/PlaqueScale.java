/*
 * Changes the scale and facing of a cell's plaque anchor, and a gallery's plaque scale setting,
 * either through admin commands or when a sneaking admin scrolls the wand while looking at a
 * plaque. Each command checks its input, resolves the cell or gallery through HallService, builds
 * a new Gallery in which only the plaque anchor or the settings differ, and passes the result of
 * hall.save to CellEdits.saved with a reply. Scale edits also pass a redraw callback. The scroll
 * path in decide finds the nearest plaque in view with a ray cast, saves and redraws directly, and
 * denies the scroll.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.util.Locale;
import java.util.Optional;

/**
 * Plaque sizing and facing for the Hall. Scroll-resize is the in-world path
 * (an admin sneaking with a wand while looking at a plaque); the commands cover
 * the same edits by cell or gallery name.
 */
public final class PlaqueScale {

    /** Per-scroll-tick step. */
    static final double STEP = 0.1;

    /** In-world look-at reach for the scroll path, in blocks. */
    private static final double REACH = 6.0;
    /** Approximate eye height above a player's block position. */
    private static final double EYE = 1.62;

    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final CellEdits edits;

    public PlaqueScale(Platform platform, ConfigHolder config, HallService hall, CellEdits edits) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.edits = edits;
    }

    /** {@code hof cell plaque <cell> scale|facing}, {@code hof gallery plaque <gallery> scale}. */
    public CommandNode root() {
        // The same permission string also gates the scroll path in decide, so the commands and the
        // wand need the same permission.
        String admin = "seasons.admin.hof";
        return CommandNode.literal("hof")
                .then(CommandNode.literal("cell").permission(admin)
                        .then(CommandNode.literal("plaque")
                                .then(CommandNode.argument("cell", ArgumentType.id())
                                        .then(CommandNode.literal("scale")
                                                .then(CommandNode.argument("size", ArgumentType.word())
                                                        .executes(this::cellScale)))
                                        .then(CommandNode.literal("facing")
                                                .then(CommandNode.argument("facing", ArgumentType.word())
                                                        .suggests((s, t) -> FACINGS)
                                                        .executes(this::cellFacing))))))
                .then(CommandNode.literal("gallery").permission(admin)
                        .then(CommandNode.literal("plaque")
                                .then(CommandNode.argument("gallery", ArgumentType.word())
                                        .then(CommandNode.literal("scale")
                                                .then(CommandNode.argument("size", ArgumentType.word())
                                                        .executes(this::galleryScale))))))
                .build();
    }

    /**
     * Accepts 0.25 to 4.0 inclusive and rounds to two decimals, so "1.234" becomes 1.23.
     * Out-of-range input, unparsable input and "NaN" (every comparison with NaN is false) all get
     * the bad-scale reply, so callers only need to return on empty.
     */
    private Optional<Double> size(CommandSource source, Arguments a) {
        try {
            double size = Double.parseDouble(a.string("size"));
            if (size >= 0.25 && size <= 4.0) return Optional.of(Math.round(size * 100) / 100.0);
        } catch (NumberFormatException ignored) {}
        source.reply(messages().get("hof.plaque-size.bad-scale"));
        return Optional.empty();
    }

    void cellScale(CommandSource source, Arguments a) {
        Optional<Double> size = size(source, a);
        if (size.isEmpty()) return;
        String name = a.string("cell");
        // Any outcome of resolve other than Found is reported as an unknown cell.
        if (!(hall.resolve(name) instanceof HallService.Resolved.Found found)) {
            source.reply(messages().get("hof.no-cell", "cell", name));
            return;
        }
        HallService.CellRef ref = found.ref();
        Optional<Anchor> plaque = ref.cell().anchor(AnchorType.PLAQUE);
        if (plaque.isEmpty()) {
            source.reply(messages().get("hof.plaque-size.none", "cell", ref.key()));
            return;
        }
        // The size is stored on the cell's own plaque anchor. The gallery-wide default is set in
        // galleryScale instead.
        Gallery next = withScale(ref, plaque.get(), size.get());
        edits.saved(source, hall.save(next),
                messages().get("hof.plaque-size.scaled", "cell", ref.key(), "size", text(size.get())),
                () -> redraw(next));
    }

    /**
     * These are only tab suggestions. "auto" is not a PlaqueFit.Facing value and is handled
     * separately in cellFacing.
     */
    private static final java.util.List<String> FACINGS =
            java.util.List.of("north", "south", "west", "east", "up", "auto");

    void cellFacing(CommandSource source, Arguments a) {
        String word = a.string("facing");
        Optional<PlaqueFit.Facing> facing = PlaqueFit.Facing.of(word);
        // For "auto", facing stays empty and that empty Optional is written to the anchor. Any
        // other word that Facing.of rejects is refused.
        if (facing.isEmpty() && !word.equals("auto")) {
            source.reply(messages().get("hof.plaque-facing.bad"));
            return;
        }
        String name = a.string("cell");
        if (!(hall.resolve(name) instanceof HallService.Resolved.Found found)) {
            source.reply(messages().get("hof.no-cell", "cell", name));
            return;
        }
        HallService.CellRef ref = found.ref();
        Optional<Anchor> plaque = ref.cell().anchor(AnchorType.PLAQUE);
        if (plaque.isEmpty()) {
            source.reply(messages().get("hof.plaque-size.none", "cell", ref.key()));
            return;
        }
        // Only the anchor equal to the plaque is replaced and the other anchors keep their order.
        // No redraw callback is passed here, unlike the scale commands.
        java.util.List<Anchor> anchors = new java.util.ArrayList<>();
        for (Anchor anchor : ref.cell().anchors())
            anchors.add(anchor.equals(plaque.get()) ? anchor.withFacing(facing) : anchor);
        Gallery next = ref.gallery().withCell(ref.cell().withAnchors(anchors));
        edits.saved(source, hall.save(next), facing.isPresent()
                ? messages().get("hof.plaque-facing.set", "cell", ref.key(), "facing", word)
                : messages().get("hof.plaque-facing.auto", "cell", ref.key()));
    }

    void galleryScale(CommandSource source, Arguments a) {
        Optional<Double> size = size(source, a);
        if (size.isEmpty()) return;
        String id = a.string("gallery");
        Optional<Gallery> gallery = hall.gallery(id);
        if (gallery.isEmpty()) {
            source.reply(messages().get("hof.no-gallery", "gallery", id));
            return;
        }
        // Only the gallery settings change here, not any cell's anchor. A later redraw reads each
        // plaque's scale through gallery.plaqueScale.
        Gallery next = gallery.get().withSettings(
                gallery.get().settings().withPlaqueScale(Optional.of(size.get())));
        edits.saved(source, hall.save(next),
                messages().get("hof.plaque-size.gallery-scaled", "gallery", id, "size", text(size.get())),
                () -> redraw(next));
    }

    /**
     * An admin sneaking and scrolling the wand while looking at a plaque resizes
     * it by {@link #STEP} per tick; the scroll itself is denied.
     */
    public Optional<Decision> decide(Intent intent) {
        if (!(intent instanceof Intent.WandScroll scroll)) return Optional.empty();
        PlayerId player = scroll.player();
        if (!scroll.sneaking() || !platform.permissions().has(player, "seasons.admin.hof"))
            return Optional.empty();

        Optional<HallService.CellRef> looked = lookedAt(player);
        if (looked.isEmpty()) return Optional.empty();
        HallService.CellRef ref = looked.get();
        // This cannot throw, because lookedAt only returns cells whose plaque anchor is present.
        Anchor plaque = ref.cell().anchor(AnchorType.PLAQUE).orElseThrow();
        // A slot step back (wrapping modulo 9) grows the plaque; any other change shrinks it.
        int step = Math.floorMod(scroll.to() - scroll.from(), 9) == 8 ? 1 : -1;
        // The step is applied to the plaque's current effective scale, rounded, then clamped. For
        // example, 0.3 shrinking gives 0.2, which is clamped to 0.25, and 3.95 growing gives 4.05,
        // which is clamped to 4.0.
        double size = Math.max(0.25, Math.min(4.0,
                Math.round((ref.gallery().plaqueScale(plaque) + step * STEP) * 100) / 100.0));
        Gallery next = withScale(ref, plaque, size);
        // The wand path saves and redraws at once instead of going through CellEdits, and reports
        // the new size on the action bar.
        hall.save(next);
        redraw(next);
        platform.players().actionBar(player,
                messages().get("hof.plaque-size.bar", "cell", ref.key(), "size", text(size)));
        // The deny carries no message, and the action bar has already told the player the new
        // size.
        return Optional.of(new Decision.Deny(Optional.empty()));
    }

    private Optional<HallService.CellRef> lookedAt(PlayerId player) {
        Position p = platform.players().position(player);
        double yaw = Math.toRadians(p.yaw());
        double pitch = Math.toRadians(p.pitch());
        // Minecraft convention: yaw 0 = +z, pitch negative = looking up.
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        double ex = p.x(), ey = p.y() + EYE, ez = p.z();

        HallService.CellRef best = null;
        double nearest = Double.MAX_VALUE;
        for (Gallery g : hall.galleries()) {
            // Plaques in other dimensions are skipped even if their coordinates fall within reach.
            if (!g.dimension().equals(p.dimension())) continue;
            for (Cell c : g.cells()) {
                Optional<Anchor> plaque = c.anchor(AnchorType.PLAQUE);
                if (plaque.isEmpty()) continue;
                Position at = plaque.get().at();
                // The plaque's hit box: one block wide and deep, 2.5 blocks tall.
                double t = ray(ex, ey, ez, dx, dy, dz,
                        at.blockX(), at.blockY(), at.blockZ(),
                        at.blockX() + 1, at.blockY() + 2.5, at.blockZ() + 1);
                // A miss returns -1 and fails t >= 0. Keeping the smallest t picks the front
                // plaque when the ray passes through several.
                if (t >= 0 && t <= REACH && t < nearest) {
                    nearest = t;
                    best = new HallService.CellRef(g, c);
                }
            }
        }
        return Optional.ofNullable(best);
    }

    /** Ray/AABB slab test; the hit distance, or {@code -1} on a miss. */
    private static double ray(double ox, double oy, double oz, double dx, double dy, double dz,
                              double minX, double minY, double minZ,
                              double maxX, double maxY, double maxZ) {
        // Starting tMin at 0 ignores hits behind the eye. If the eye is inside the box, the result
        // is 0.
        double tMin = 0, tMax = Double.MAX_VALUE;
        double[][] slabs = {{ox, dx, minX, maxX}, {oy, dy, minY, maxY}, {oz, dz, minZ, maxZ}};
        for (double[] s : slabs) {
            // A ray parallel to this axis never crosses its slab planes, so it can only hit if the
            // origin already lies between them.
            if (Math.abs(s[1]) < 1E-9) {
                if (s[0] < s[2] || s[0] > s[3]) return -1;
            } else {
                // With a negative direction, t1 is greater than t2, hence the min and max. For
                // example, origin 0, direction 1 and a slab from 2 to 3 give entry at 2 and exit
                // at 3.
                double t1 = (s[2] - s[0]) / s[1];
                double t2 = (s[3] - s[0]) / s[1];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                // The ray misses when the latest entry comes after the earliest exit across the
                // axes.
                if (tMin > tMax) return -1;
            }
        }
        return tMin;
    }

    /**
     * Anchors are matched by equality, so any anchor equal to the plaque gets the new scale. The
     * cell and gallery are rebuilt through withAnchors and withCell.
     */
    private static Gallery withScale(HallService.CellRef ref, Anchor plaque, double size) {
        java.util.List<Anchor> anchors = new java.util.ArrayList<>();
        for (Anchor anchor : ref.cell().anchors())
            anchors.add(anchor.equals(plaque) ? anchor.withScale(java.util.OptionalDouble.of(size)) : anchor);
        return ref.gallery().withCell(ref.cell().withAnchors(anchors));
    }

    /**
     * Rescales the shown plaque texts within the gallery's bounds to each
     * plaque's current scale.
     */
    private void redraw(Gallery gallery) {
        // Without bounds there is no region to search for displays, so nothing is redrawn.
        if (gallery.bounds().isEmpty()) return;
        Bounds b = gallery.bounds().get();
        for (Displays.Shown shown : platform.displays().tagged(b.min(), b.max())) {
            Optional<DisplayTag> tag = DisplayTag.parse(shown.tag());
            // Only displays whose tag parses with kind "plaque" are rescaled. Each one is matched
            // to its cell by the cell in its tag, and a cell that is missing or has no plaque is
            // skipped.
            if (tag.isEmpty() || !tag.get().kind().equals("plaque")) continue;
            gallery.cell(tag.get().cell()).flatMap(c -> c.anchor(AnchorType.PLAQUE))
                    .ifPresent(plaque ->
                            platform.displays().scaleText(shown.id(), gallery.plaqueScale(plaque)));
        }
    }

    private static String text(double size) {
        // Locale.ROOT keeps a '.' decimal separator. Sizes are stored to two decimals but shown to
        // one, so 1.25 shows as "1.3".
        return String.format(Locale.ROOT, "%.1f", size);
    }

    private Messages messages() {
        // Messages are fetched through the holder on every call rather than kept in a field.
        return config.get().messages();
    }
}
