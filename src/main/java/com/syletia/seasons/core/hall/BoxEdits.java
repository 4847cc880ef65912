/*
 * Runs wand and command editing of a hall's boxes, with one in-progress edit per player. A pick or
 * `/hof sel edit` finds a box and its owner and stores an Edit holding both the starting and the
 * working bounds. The working bounds are mirrored into the wand selection. Scrolls and the expand,
 * contract and shift commands replace the working bounds through the pure nudge and shift helpers.
 * Apply writes the box back through the owner's hall command or a direct layout save, then rereads
 * the hall and ends the edit only if the box was stored. Cancel drops the edit and puts the
 * original bounds back on the wand.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/// Wand editing of every box — hub, galleries, cells, link-trigger areas,
/// and point areas. One engine: an edit holds a working copy, picks, scrolls
/// and typed nudges move a face, and `/hof sel apply` hands the result to
/// the owner's command.
///
/// Ownership is found from the clicked block (smallest bounds wins), and
/// `/hof sel edit` names a box directly.
public final class BoxEdits {

    /// What a cuboid belongs to.
    sealed interface Owner {
        /// The hall's hub bounds.
        record Hub() implements Owner {}
        /// A gallery's bounds.
        record OfGallery(String id) implements Owner {}
        /// An exhibit cell's bounds, by `"<gallery>:<cell>"` key.
        record OfCell(String key) implements Owner {}
        /// One of a link's `area` triggers, by its index in the link's
        /// trigger list.
        record LinkArea(String link, int index) implements Owner {}
        /// A point's area.
        record OfPoint(String name) implements Owner {}
        /// An arbitrary selection with nothing to apply to.
        record Selected() implements Owner {}
    }

    /// One in-progress edit: who owns the box, where it started (Cancel
    /// restores it), where it is, and which face clicks move.
    private record Edit(Owner owner, Bounds original, Bounds current, String face) {
        /**
         * Keeps owner and original, so Cancel can still restore the starting bounds after any
         * number of moves.
         */
        Edit with(Bounds next, String nextFace) {
            return new Edit(owner, original, next, nextFace);
        }
    }
    private final Platform platform;
    private final ConfigHolder config;
    private final HallService hall;
    private final Wand wand;
    /// Bound late; apply routes into these handlers.
    private @Nullable HallCommands commands;
    /**
     * Holds one open edit per player; a new pick or edit command replaces the previous one without
     * asking.
     */
    private final Map<PlayerId, Edit> editing = new HashMap<>();
    /**
     * Holds an index into the configured step list, not a step size, so a changed list is read
     * through step's clamp; players with no entry use index 0.
     */
    private final Map<PlayerId, Integer> steps = new HashMap<>();
    public BoxEdits(Platform platform, ConfigHolder config, HallService hall,
             Wand wand) {
        this.platform = platform;
        this.config = config;
        this.hall = hall;
        this.wand = wand;
    }
    /**
     * Must run before apply for hub, gallery and cell edits to reach a handler; until then those
     * applies send nothing.
     */
    public void bindCommands(HallCommands next) {
        this.commands = next;
    }

    // ---- world-facing: particles, picks, wheel ----
    /// Is the player editing?
    public boolean editing(PlayerId player) {
        return editing.containsKey(player);
    }
    /// The edited face of the box as a flat outline, tagged with the face.
    public List<Displays.Outline> outlines(PlayerId player) {
        Edit edit = editing.get(player);
        if (edit == null) return List.of();
        Bounds b = edit.current();
        int[] min = { b.minX(), b.minY(), b.minZ() };
        int[] max = { b.maxX(), b.maxY(), b.maxZ() };
        // Collapses the box onto the edited face: on a box spanning x 0..4, face "+x" sets min x
        // to 4 so the outline is the plane x = 4, while "-x" sets max x to 0.
        int axis = axis(edit.face());
        if (edit.face().startsWith("+")) min[axis] = max[axis];
        else max[axis] = min[axis];
        return List.of(new Displays.Outline(
            Position.of(b.dimension(), min[0], min[1], min[2]),
            Position.of(b.dimension(), max[0], max[1], max[2]),
            "face", Optional.of(edit.face())
        ));
    }
    /// Pick a block: the smallest enclosing box becomes the edit. A miss
    /// is a message.
    public void pick(PlayerId player, Position block, String face) {
        // The clicked block decides the owner; the face the click reports only chooses which side
        // moves.
        Optional<Map.Entry<Owner, Bounds>> found = smallest(block);
        if (found.isEmpty()) {
            platform.players().actionBar(player, messages().get("hof.sel.nothing-here"));
            return;
        }
        // Starting and working bounds are the same record. The reported face word is mapped by
        // sign, so "up" or any unknown word ends up as "+y".
        Edit edit = new Edit(found.get().getKey(), found.get().getValue(),
            found.get().getValue(), sign(face));
        editing.put(player, edit);
        wand.setSelection(player, edit.current());
        platform.players().actionBar(player, line(player, edit));
    }
    /// One step: out moves the face away, in pulls it home. Crossing
    /// the faces is refused.
    public void scroll(PlayerId player, boolean out) {
        Edit edit = editing.get(player);
        // Scrolling does nothing when no edit is open.
        if (edit == null) return;
        int step = step(player);
        // Out passes the step as positive, which grows the box; in passes it as negative, which
        // shrinks it toward the opposite face.
        Optional<Bounds> next = nudge(edit.current(), edit.face(), out ? step : -step);
        if (next.isEmpty()) {
            platform.players().actionBar(player, messages().get("hof.sel.crossed"));
            return;
        }
        // Only the bounds change; the face stays the one picked.
        Edit moved = edit.with(next.get(), edit.face());
        editing.put(player, moved);
        wand.setSelection(player, moved.current());
        platform.players().actionBar(player, line(player, moved));
    }
    /// Cycle the configured step sizes.
    public void cycleStep(PlayerId player) {
        java.util.List<Integer> all = config.get().config().wand().nudge().steps();
        // Wraps to index 0 after the last size: with steps [1, 4, 16] and index 2, (2 + 1) % 3 =
        // 0. Math.max keeps the modulus at 1 when the list is empty, and step then reports 1.
        steps.put(player, (steps.getOrDefault(player, 0) + 1) % Math.max(1, all.size()));
        platform.players().actionBar(player, messages().get("hof.sel.step",
            "step", Integer.toString(step(player))));
    }
    /// Current step size.
    private int step(PlayerId player) {
        java.util.List<Integer> all = config.get().config().wand().nudge().steps();
        if (all.isEmpty()) return 1;
        // The clamp covers a list that shrank after a player chose a later index: a stored index
        // of 2 on a two-entry list reads entry 1.
        return all.get(Math.min(steps.getOrDefault(player, 0), all.size() - 1));
    }

    // ---- presentation ----
    /// The editing bar: target, size, face, step.
    public Optional<Message> describe(PlayerId player) {
        // Empty when the player has no open edit.
        return Optional.ofNullable(editing.get(player)).map(e -> line(player, e));
    }

    // ---- the command tree ----
    public CommandNode root() {
        // The sel node carries the permission, so every sub-command below it needs it. Step takes
        // an optional integer from 1 to 64, and both forms run stepCommand, which tells them apart
        // by whether the argument was parsed.
        return CommandNode.literal("hof").then(CommandNode.literal("sel")
            .permission("seasons.admin.hof")
            .then(CommandNode.literal("edit")
                .then(CommandNode.argument("what", ArgumentType.greedy()).executes(this::editCommand)))
            .then(CommandNode.literal("face")
                .then(CommandNode.argument("face", ArgumentType.word()).executes(this::faceCommand)))
            .then(CommandNode.literal("expand")
                .then(CommandNode.argument("rest", ArgumentType.greedy()).executes((s, a) -> change(s, a, "expand"))))
            .then(CommandNode.literal("contract")
                .then(CommandNode.argument("rest", ArgumentType.greedy()).executes((s, a) -> change(s, a, "contract"))))
            .then(CommandNode.literal("shift")
                .then(CommandNode.argument("rest", ArgumentType.greedy()).executes((s, a) -> change(s, a, "shift"))))
            .then(CommandNode.literal("step").executes(this::stepCommand)
                .then(CommandNode.argument("step", ArgumentType.integer(1, 64)).executes(this::stepCommand)))
            .then(CommandNode.literal("apply").executes(this::apply))
            .then(CommandNode.literal("cancel").executes(this::cancel))).build();
    }
    void editCommand(CommandSource source, Arguments arguments) {
        Optional<PlayerId> player = player(source);
        if (player.isEmpty()) return;
        java.util.List<String> words = Words.of(arguments.string("what"));
        // A missing second word becomes the empty string and is passed to the lookups like any
        // other id.
        String second = words.size() > 1 ? words.get(1) : "";
        HallLayout layout = hall.layout();
        // The first word picks the owner kind and the rest name it; an empty command or an unknown
        // kind leaves found empty and falls to the usage reply.
        Optional<Map.Entry<Owner, Bounds>> found = switch (words.isEmpty() ? "" : words.getFirst()) {
            case "hub" -> layout.hub().map(b -> Map.entry(new Owner.Hub(), b));
            case "gallery" -> hall.gallery(second).flatMap(Gallery::bounds)
                .map(b -> Map.entry(new Owner.OfGallery(second), b));
            // Cell names resolve through the hall, and the owner stores the resolved ref's key
            // rather than the typed word.
            case "cell" -> hall.resolve(second) instanceof HallService.Resolved.Found f
                ? f.ref().cell().bounds().map(b -> Map.entry(new Owner.OfCell(f.ref().key()), b))
                : Optional.empty();
            // Link takes an optional 1-based area count. A missing count means the first area, and
            // an unreadable one gives -1, which linkArea never matches, so it falls to the usage
            // reply.
            case "link" -> linkArea(second, words.size() > 2 ? number(words.get(2)) : 1);
            case "point" -> layout.point(second)
                .flatMap(HallLayout.Point::area)
                .map(b -> Map.entry(new Owner.OfPoint(second), b));
            default -> Optional.empty();
        };
        if (found.isEmpty()) {
            source.reply(messages().get("hof.sel.edit-usage"));
            return;
        }
        // Edits opened by command always start on the "+x" face; the face command can change it
        // afterward.
        Edit edit = new Edit(found.get().getKey(), found.get().getValue(), found.get().getValue(), "+x");
        editing.put(player.get(), edit);
        wand.setSelection(player.get(), edit.current());
        source.reply(line(player.get(), edit));
    }
    /// The `n`-th `area` trigger of a link, in list order.
    private Optional<Map.Entry<Owner, Bounds>> linkArea(String id, int n) {
        java.util.Optional<HallLayout.Link> link = hall.layout().link(id);
        if (link.isEmpty()) return Optional.empty();
        // n counts only Area triggers, while the returned index is the position in the full
        // trigger list. For triggers [non-area, Area A, Area B] and n = 2, B is returned with
        // index 2. The ++seen sits after the type test, so non-area triggers are never counted.
        int seen = 0;
        java.util.List<HallLayout.Trigger> triggers = link.get().triggers();
        for (int i = 0; i < triggers.size(); i++)
            if (triggers.get(i) instanceof HallLayout.Trigger.Area(var box) && ++seen == n)
                return Optional.of(Map.entry(new Owner.LinkArea(id, i), box));
        return Optional.empty();
    }
    void faceCommand(CommandSource source, Arguments arguments) {
        Optional<PlayerId> player = player(source);
        if (player.isEmpty()) return;
        Edit edit = editing.get(player.get());
        // The face word is resolved even without an edit, and a missing edit is reported ahead of
        // a bad face.
        Optional<String> face = face(arguments.string("face"), player.get());
        if (edit == null || face.isEmpty()) {
            source.reply(messages().get(edit == null ? "hof.sel.not-editing" : "hof.sel.bad-face"));
            return;
        }
        // Only the face changes; the bounds stay where they were.
        edit = edit.with(edit.current(), face.get());
        editing.put(player.get(), edit);
        source.reply(line(player.get(), edit));
    }
    void stepCommand(CommandSource source, Arguments arguments) {
        Optional<PlayerId> player = player(source);
        if (player.isEmpty()) return;
        if (arguments.values().containsKey("step")) {
            java.util.List<Integer> all = config.get().config().wand().nudge().steps();
            int wanted = arguments.integer("step");
            // The typed size must appear in the configured list, and its position is stored rather
            // than the value: 4 in [1, 4, 16] stores index 1.
            int index = all.indexOf(wanted);
            if (index < 0) {
                source.reply(messages().get("hof.sel.bad-step", "steps", all.toString()));
                return;
            }
            steps.put(player.get(), index);
        } else {
            // cycleStep sends its own action-bar line; the reply below then repeats the new size
            // in chat.
            cycleStep(player.get());
        }
        source.reply(messages().get("hof.sel.step", "step", Integer.toString(step(player.get()))));
    }
    void change(CommandSource source, Arguments arguments, String how) {
        Optional<PlayerId> player = player(source);
        if (player.isEmpty()) return;
        java.util.List<String> words = Words.of(arguments.string("rest"));
        // The rest reads as "<n> [face]". A non-number or a negative n is refused below, while
        // zero passes and leaves the box as it was.
        int n = words.isEmpty() ? -1 : number(words.getFirst());
        Edit edit = editing.get(player.get());
        // Without an open edit the command works on the plain wand selection, so these
        // sub-commands also reshape boxes that no owner holds.
        Optional<Bounds> box = edit != null ? Optional.of(edit.current()) : wand.selection(player.get());
        // A missing box is reported before a bad count.
        if (n < 0 || box.isEmpty()) {
            source.reply(messages().get(box.isEmpty()
                ? "hof.wand.no-selection" : "hof.sel.change-usage"));
            return;
        }
        // A face typed here applies to this change only; an open edit keeps its own face, and a
        // loose selection defaults to where the player looks.
        String defaultFace = edit != null ? edit.face() : "look";
        Optional<String> face = face(words.size() > 1 ? words.get(1) : defaultFace, player.get());
        if (face.isEmpty()) {
            source.reply(messages().get("hof.sel.bad-face"));
            return;
        }
        // Expand grows the chosen face by n and contract pulls it back by n through the same
        // nudge, which refuses a cross: contracting x 0..4 at "+x" by 5 fails. Shift never crosses
        // faces, so its result is always present.
        Optional<Bounds> next = switch (how) {
            case "expand" -> nudge(box.get(), face.get(), n);
            case "contract" -> nudge(box.get(), face.get(), -n);
            default -> Optional.of(shift(box.get(), face.get(), n));
        };
        if (next.isEmpty()) {
            source.reply(messages().get("hof.sel.crossed"));
            return;
        }
        // The wand follows every successful change, whether or not an edit is open.
        wand.setSelection(player.get(), next.get());
        if (edit != null) {
            edit = edit.with(next.get(), edit.face());
            editing.put(player.get(), edit);
            source.reply(line(player.get(), edit));
        } else {
            source.reply(selectionLine(next.get()));
        }
    }

    // ---- end the edit ----
    void apply(CommandSource source, Arguments arguments) {
        Optional<PlayerId> player = player(source);
        if (player.isEmpty()) return;
        Edit edit = editing.get(player.get());
        if (edit == null) {
            source.reply(messages().get("hof.sel.not-editing"));
            return;
        }
        HallCommands to = commands;
        Bounds box = edit.current();
        // The wand selection is reset to the working box before the hand-off.
        wand.setSelection(player.get(), box);
        // Hand the box to the owner's own command form, corners as words.
        String corners = corners(box);
        // Hub, gallery and cell boxes go through the bound HallCommands handlers with the corner
        // string as their argument. Link areas and points are written here straight into the
        // layout.
        switch (edit.owner()) {
            case Owner.Hub hub -> {
                if (to != null) to.hallHub(source, new Arguments(Map.of("corners", corners)));
            }
            case Owner.OfGallery(String id) -> {
                if (to != null) to.galleryBounds(source,
                    new Arguments(Map.of("gallery", id, "corners", corners)));
            }
            case Owner.OfCell(String key) -> {
                if (to != null) to.cellBounds(source,
                    new Arguments(Map.of("cell", key, "corners", corners)));
            }
            case Owner.LinkArea(String id, int index) -> {
                java.util.Optional<HallLayout.Link> link = hall.layout().link(id);
                // The index check guards a trigger list that shrank since the box was picked.
                if (link.isEmpty() || index >= link.get().triggers().size()) {
                    source.reply(messages().get("hof.link.unknown", "link", id));
                    break;
                }
                // Refuse areas too big for a trigger.
                try { GalleryFiles.checkArea(box, "area"); }
                catch (GalleryFiles.Invalid invalid) {
                    source.reply(messages().get("hof.area.too-big",
                        "max", Integer.toString(32)));
                    // Returning here skips the applied check, so the edit stays open for another
                    // try.
                    return;
                }
                // The trigger list is copied before set, so only the copy changes, and only the
                // slot at the stored index is replaced.
                java.util.List<HallLayout.Trigger> triggers =
                    new java.util.ArrayList<>(link.get().triggers());
                triggers.set(index, new HallLayout.Trigger.Area(box));
                edits(source, hall.layout().withLink(
                        link.get().withTriggers(triggers)),
                    messages().get("hof.sel.link-applied",
                        "link", id, "from", CellEdits.corner(box.min()),
                        "to", CellEdits.corner(box.max())));
            }
            case Owner.OfPoint(String name) -> {
                java.util.Optional<HallLayout.Point> existing =
                    hall.layout().point(name);
                if (existing.isEmpty()) {
                    source.reply(messages().get("hof.point.unknown", "point", name));
                    break;
                }
                // The point's position moves to the box's minimum corner, keeping its old yaw and
                // setting pitch to 0, and the box becomes its area.
                edits(source,
                    hall.layout().withPoint(new HallLayout.Point(name,
                        new Position(box.dimension(), box.minX(), box.minY(),
                            box.minZ(), existing.get().at().yaw(), 0),
                        java.util.Optional.of(box))),
                    messages().get("hof.point.added-area",
                        "point", name, "from", CellEdits.corner(box.min()),
                        "to", CellEdits.corner(box.max())));
            }
            case Owner.Selected ignored -> source.reply(selectionLine(box));
        }
        // Ends the edit only when the hall now holds this box, so a refused save leaves it open to
        // adjust and apply again.
        if (applied(edit.owner(), box)) editing.remove(player.get());
    }
    /// Did the owner's handler commit this box? The check reads what the
    /// handler wrote; the edit is over only when the box took.
    private boolean applied(Owner owner, Bounds box) {
        HallLayout layout = hall.layout();
        return switch (owner) {
            // Each case rereads the stored bounds for the owner and compares them with the applied
            // box by equals.
            case Owner.Hub ignored -> layout.hub().filter(box::equals).isPresent();
            case Owner.OfGallery o -> hall.gallery(o.id()).flatMap(Gallery::bounds)
                .filter(box::equals).isPresent();
            case Owner.OfCell c -> hall.resolve(c.key()) instanceof HallService.Resolved.Found f
                && f.ref().cell().bounds().filter(box::equals).isPresent();
            // A link that has vanished counts as done, which closes the edit after the
            // unknown-link reply; otherwise any Area trigger equal to the box counts.
            case Owner.LinkArea l -> layout.link(l.link())
                .map(link -> link.triggers().contains(new HallLayout.Trigger.Area(box))).orElse(true);
            case Owner.OfPoint p -> layout.point(p.name())
                .flatMap(HallLayout.Point::area).filter(box::equals).isPresent();
            case Owner.Selected ignored -> true;
        };
    }
    /// A hall-level save that leaves `reply` on success.
    private void edits(CommandSource source, HallLayout next, Message reply) {
        // When hallLeftOut reports true, nothing is saved and the player gets the left-out
        // message.
        if (hall.hallLeftOut()) {
            source.reply(messages().get("hof.hall.left-out"));
            return;
        }
        // A fresh CellEdits is built for each save to report saveHall's result, with the given
        // reply on success.
        CellEdits cellEdits = new CellEdits(platform, config, hall);
        cellEdits.saved(source, hall.saveHall(next), reply);
    }
    void cancel(CommandSource source, Arguments arguments) {
        Optional<PlayerId> player = player(source);
        if (player.isEmpty()) return;
        // Removing the edit first means a cancel always ends it.
        Edit edit = editing.remove(player.get());
        if (edit == null) {
            source.reply(messages().get("hof.sel.not-editing"));
            return;
        }
        // Nothing is written to the hall before apply, so putting the original bounds back on the
        // wand undoes the whole edit.
        wand.setSelection(player.get(), edit.original());
        source.reply(messages().get("hof.sel.cancelled", "what", what(edit.owner())));
    }

    // ---- pure geometry ----
    /// Move one face by `by` blocks (positive grows the box, as expand).
    /// Empty when the move would cross the opposite face.
    static Optional<Bounds> nudge(Bounds b, String face, int by) {
        int[] min = { b.minX(), b.minY(), b.minZ() };
        int[] max = { b.maxX(), b.maxY(), b.maxZ() };
        int axis = axis(face);
        // "+" faces add to max, and "-" faces subtract from min, so a positive by grows the box
        // either way: face "-y" with minY 10 and by 3 gives minY 7.
        if (face.startsWith("+")) max[axis] += by;
        else min[axis] -= by;
        // Equal min and max is allowed, one block thick: on x 0..4 with face "+x", by -4 gives
        // 0..0, and by -5 gives max -1, which is refused.
        if (min[axis] > max[axis]) return Optional.empty();
        return Optional.of(new Bounds(b.dimension(), min[0], min[1], min[2],
            max[0], max[1], max[2]));
    }
    /// Slide the whole box along `face`'s axis, in the direction the face points.
    static Bounds shift(Bounds b, String face, int by) {
        // The face sign sets the direction: "-x" with by 3 moves both x bounds by -3.
        int sign = face.startsWith("+") ? by : -by;
        int axis = axis(face);
        int dx = axis == 0 ? sign : 0, dy = axis == 1 ? sign : 0, dz = axis == 2 ? sign : 0;
        return new Bounds(b.dimension(), b.minX() + dx, b.minY() + dy,
            b.minZ() + dz, b.maxX() + dx, b.maxY() + dy, b.maxZ() + dz);
    }
    private static int axis(String face) {
        // Reads the second character, so faces must be at least two characters long; anything
        // other than x or y maps to the z axis.
        return switch (face.charAt(1)) { case 'x' -> 0; case 'y' -> 1; default -> 2; };
    }
    /// A face name from a word or from where the player looks.
    private Optional<String> face(String word, PlayerId player) {
        // Yaw and pitch are read for every word, fixed face names included.
        float yaw = platform.players().position(player).yaw();
        float pitch = platform.players().position(player).pitch();
        String facing = horizontal(yaw);
        return Optional.ofNullable(switch (word) {
            // A pitch below -45 picks the top face and one above 45 the bottom face; in between,
            // it picks the horizontal face the player is turned toward.
            case "look" -> pitch < -45 ? "+y" : pitch > 45 ? "-y" : facing;
            case "forward" -> facing;
            case "back" -> opposite(facing);
            // Right and left turn the yaw by a quarter before rounding.
            case "right" -> horizontal(yaw + 90);
            case "left" -> horizontal(yaw - 90);
            case "up" -> "+y";
            case "down" -> "-y";
            case "east" -> "+x";
            case "west" -> "-x";
            case "south" -> "+z";
            case "north" -> "-z";
            case "+x", "-x", "+y", "-y", "+z", "-z" -> word;
            // Unknown words give null, which ofNullable turns into empty for the callers' bad-face
            // reply.
            default -> null;
        });
    }
    private static String horizontal(float yaw) {
        // Minecraft yaw 0 faces +z; quarter-turns round to the nearest face.
        int quarter = Math.floorMod(Math.round(yaw / 90), 4);
        // Examples: yaw 100 gives round(1.11) = 1, "-x"; yaw -90 gives -1, floorMod to 3, "+x";
        // yaw 180 gives 2, "-z".
        return switch (quarter) { case 1 -> "-x"; case 2 -> "-z"; case 3 -> "+x"; default -> "+z"; };
    }
    private static String opposite(String face) {
        // Flips the sign and keeps the axis: "+z" becomes "-z".
        return (face.startsWith("+") ? "-" : "+") + face.charAt(1);
    }
    private static String sign(String face) {
        // Maps compass and vertical words to signed faces. "up" and any unrecognised word fall to
        // "+y".
        return switch (face) {
            case "east" -> "+x"; case "west" -> "-x";
            case "south" -> "+z"; case "north" -> "-z";
            case "down" -> "-y"; default -> "+y";
        };
    }

    // ---- ownership — a hit-test over what the hall knows ----
    /// Which box does this block belong to, by the smallest enclosing
    /// volume? Ties break on the walk order (galleries, cells, hub,
    /// links, points).
    private Optional<Map.Entry<Owner, Bounds>> smallest(Position block) {
        // Every known box is collected into one list in walk order: each gallery followed by its
        // cells, then the hub, the link area triggers and the points.
        java.util.List<Map.Entry<Owner, Bounds>> all = new java.util.ArrayList<>();
        for (Gallery gallery : hall.galleries()) {
            // Cells are keyed "<gallery>:<cell>", the same form OfCell uses and apply hands to
            // cellBounds.
            gallery.bounds().ifPresent(b -> all.add(Map.entry(new Owner.OfGallery(gallery.id()), b)));
            for (Cell cell : gallery.cells())
                cell.bounds().ifPresent(b -> all.add(Map.entry(
                    new Owner.OfCell(gallery.id() + ":" + cell.id()), b)));
        }
        HallLayout layout = hall.layout();
        layout.hub().ifPresent(b -> all.add(Map.entry(new Owner.Hub(), b)));
        for (HallLayout.Link link : layout.links().values())
            for (int i = 0; i < link.triggers().size(); i++)
                if (link.triggers().get(i) instanceof HallLayout.Trigger.Area(var b))
                    all.add(Map.entry(new Owner.LinkArea(link.id(), i), b));
        for (HallLayout.Point point : layout.points().values())
            point.area().ifPresent(b -> all.add(Map.entry(new Owner.OfPoint(point.name()), b)));
        // min keeps the first of equal volumes on a walk-ordered list.
        return all.stream().filter(e -> e.getValue().contains(block))
            .min(java.util.Comparator.comparingLong(e -> volume(e.getValue())));
    }
    private static long volume(Bounds b) {
        // Bounds are inclusive, so each side adds 1, making x 0..4 five wide. The long cast comes
        // before the multiplication so large boxes do not overflow int. For example, a 3×3×3 cell
        // (27) beats its 20×10×20 gallery (4000) in smallest.
        return (long) (b.maxX() - b.minX() + 1) * (b.maxY() - b.minY() + 1) * (b.maxZ() - b.minZ() + 1);
    }

    // ---- wording ----
    private Message line(PlayerId player, Edit edit) {
        Bounds b = edit.current();
        // Step shows the size a scroll would move the face right now.
        return messages().get("hof.sel.editing",
            "what", what(edit.owner()),
            "from", CellEdits.corner(b.min()), "to", CellEdits.corner(b.max()),
            "size", size(b), "face", edit.face(),
            "step", Integer.toString(step(player)));
    }
    private Message selectionLine(Bounds b) {
        return messages().get("hof.sel.now",
            "from", CellEdits.corner(b.min()), "to", CellEdits.corner(b.max()),
            "size", size(b));
    }
    private static String size(Bounds b) {
        // Uses the same inclusive sizes as volume: x 0..4, y 0..0 and z 2..3 read "5 × 1 × 2".
        return (b.maxX() - b.minX() + 1) + " × " + (b.maxY() - b.minY() + 1)
            + " × " + (b.maxZ() - b.minZ() + 1);
    }
    private String what(Owner owner) {
        return switch (owner) {
            case Owner.Hub ignored -> messages().text("hof.sel.what-hub");
            case Owner.OfGallery(String id) -> messages().text("hof.sel.what-gallery", "id", id);
            case Owner.OfCell(String key) -> messages().text("hof.sel.what-cell", "id", key);
            case Owner.LinkArea(String id, int ignored) -> messages().text("hof.sel.what-link", "id", id);
            case Owner.OfPoint(String name) -> messages().text("hof.sel.what-point", "id", name);
            case Owner.Selected ignored -> messages().text("hof.sel.what-selection");
        };
    }
    private static String corners(Bounds b) {
        // Six space-separated numbers, min corner then max corner, in the form passed as the
        // handlers' corners argument.
        return b.minX() + " " + b.minY() + " " + b.minZ()
            + " " + b.maxX() + " " + b.maxY() + " " + b.maxZ();
    }
    private static int number(String word) {
        // Any unparsable word gives -1, and callers treat every negative value as invalid.
        try { return Integer.parseInt(word); } catch (NumberFormatException e) { return -1; }
    }
    private Optional<PlayerId> player(CommandSource source) {
        // Non-player senders are told so here and get an empty result, on which every command
        // handler stops.
        if (source.player().isEmpty()) source.reply(messages().get("hof.player-only"));
        return source.player();
    }
    /**
     * Looked up through the holder on each call rather than kept in a field.
     */
    private Messages messages() { return config.get().messages(); }
}
