/*
 * Runs a two-step admin command that pulls cell bounds in toward their detected walls. The `cell`
 * and `gallery` handlers parse options and plan each cell through plan(). They store one Pending
 * per command source in waiting, replacing any earlier one, and change nothing yet. `confirm`
 * takes that Pending out, rechecks it against the live gallery and saves every new bound at once;
 * `cancel` drops it. previews() shows the same pending boxes until they expire.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandAction;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The "shrink bounds to walls" flow (`hof cell|gallery shrink <id>
 * [n] [--all]`): a preview first, then `confirm` applies it or `cancel`
 * drops it. The maths (which walls, moving them inward) is all
 * {@link CellWalls}/{@link Bounds}.
 */
public final class CellShrink {

  private static final int MAX = 4;

  private final Platform platform;
  private final ConfigHolder config;
  private final HallService hall;
  private final CellEdits edits;
  private final Clock clock;
  /**
   * Keyed by source.player(), so every source without a player shares the Optional.empty() key; a
   * newer preview overwrites the entry, and confirm, cancel or an expired previews() call removes
   * it.
   */
  private final Map<Optional<PlayerId>, Pending> waiting = new HashMap<>();

  public CellShrink(Platform platform, ConfigHolder config, HallService hall, CellEdits edits, Clock clock) {
    this.platform = platform;
    this.config = config;
    this.hall = hall;
    this.edits = edits;
    this.clock = clock;
  }

  /** Both shrink trees, under `hof`. */
  public CommandNode root() {
    // Both branches share the confirm and cancel handlers, so a confirm under `cell` also applies
    // a pending gallery sweep, since waiting holds one entry per source.
    return CommandNode.literal("hof")
        .then(CommandNode.literal("cell")
            .permission("seasons.admin.hof")
            .then(tree("cell", this::cell)))
        .then(CommandNode.literal("gallery")
            .permission("seasons.admin.hof")
            .then(tree("gallery", this::gallery)))
        .build();
  }

  /** `shrink confirm`, `shrink cancel` and `shrink <id> [options]`. */
  private CommandNode.Builder tree(String what, CommandAction run) {
    return CommandNode.literal("shrink")
        .then(CommandNode.literal("confirm").executes(this::confirm))
        .then(CommandNode.literal("cancel").executes(this::cancel))
        .then(CommandNode.argument(what, what.equals("cell") ? ArgumentType.id() : ArgumentType.word())
            .executes(run)
            .then(CommandNode.argument("options", ArgumentType.greedy())
                .suggests((s, t) -> List.of("1", "2", "--all"))
                .executes(run)));
  }

  /** The candidate boxes a pending shrink would leave, for the
   *  {@link com.syletia.seasons.core.port.Displays} hint — with the
   *  same lifetime as the confirm ({@link CellRows#PREVIEW}). */
  public List<Displays.Outline> previews(PlayerId player) {
    Pending pending = waiting.get(Optional.of(player));
    if (pending == null) return List.of();
    // Expiry is exclusive: at exactly the expiry instant the entry counts as stale and is evicted,
    // matching confirm's check.
    if (!clock.instant().isBefore(pending.expires())) {
      waiting.remove(Optional.of(player));
      return List.of();
    }
    List<Displays.Outline> boxes = new ArrayList<>();
    pending.cells().forEach((id, b) ->
        boxes.add(new Displays.Outline(b[1].min(), b[1].max(), "preview", Optional.of(id))));
    return boxes;
  }

  // --- shared: input ------------------------------------------------------

  /** How many blocks to move each wall, and whether to move every face
   *  rather than only the walled ones — parsed from the trailing
   *  `[n] [--all]` words. */
  private record Options(int by, boolean all) {}

  private Optional<Options> options(CommandSource source, Arguments a) {
    int by = 1;
    boolean all = false;
    // Words are read left to right, and `--all` may appear anywhere. With several numbers the last
    // one wins, but any invalid one stops parsing. Example: `3 --all` gives Options(3, true), and
    // no words give Options(1, false).
    for (String word : Words.of(a.optionalString("options").orElse(""))) {
      if (word.equals("--all")) {
        all = true;
      } else {
        try {
          by = Integer.parseInt(word);
        } catch (NumberFormatException e) {
          by = 0;
        }
        // A non-numeric word was set to 0 above, so it fails this range check just like 0,
        // negatives and values above MAX; `5` and `x` both print the usage.
        if (by < 1 || by > MAX) {
          source.reply(messages().get("hof.shrink.usage"));
          return Optional.empty();
        }
      }
    }
    return Optional.of(new Options(by, all));
  }

  // --- planning: decisions, no mutation ---------------------------------

  /** One cell's planned shrink — or why there is none. */
  private sealed interface Planned {
    record To(Bounds from, Bounds to, List<CellWalls.Face> faces) implements Planned {}
    record No(Message why) implements Planned {}
    record Clear() implements Planned {} // fewer than two walls found
  }

  /**
   * Only reads, never mutates; key is used only in messages. Refusals come in this order: no
   * bounds, unloaded corners (wall mode only), a box too small for the step, then an anchor left
   * outside.
   */
  private Planned plan(String key, Cell cell, Options options) {
    if (cell.bounds().isEmpty()) {
      return new Planned.No(messages().get("hof.check.cell-no-bounds", "cell", key));
    }
    Bounds from = cell.bounds().get();
    List<CellWalls.Face> faces;
    if (options.all()) {
      // --all moves all six faces without reading the world, so this path never returns Clear.
      faces = List.of(CellWalls.Face.values());
    } else {
      // walls() would return an empty list for unloaded corners, which would read as Clear;
      // checking here gives a specific refusal instead.
      if (!platform.world().isLoaded(from.min()) || !platform.world().isLoaded(from.max())) {
        return new Planned.No(messages().get("hof.shrink.not-loaded", "cell", key));
      }
      faces = hall.walls().walls(from);
      // fewer than two walls: nothing to shrink to
      if (faces.size() < 2) return new Planned.Clear();
    }
    Bounds to;
    try {
      Set<CellWalls.Face> set = EnumSet.copyOf(faces);
      to = CellWalls.shrunk(from, set, options.by());
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException raised while building the shrunk box is reported as the cell
      // being too small for this step.
      return new Planned.No(messages().get("hof.shrink.too-small", "cell", key));
    }
    // a shrink that leaves a placed anchor outside the new box would strand it
    for (Anchor anchor : cell.anchors()) {
      // The first anchor that doesn't fit the shrunk box refuses the plan, and its block position
      // appears in the message.
      if (!GalleryRules.fits(to, anchor)) {
        return new Planned.No(messages().get("hof.shrink.anchor-outside",
            "cell", key, "type", anchor.type().id(),
            "x", Integer.toString(anchor.at().blockX()),
            "y", Integer.toString(anchor.at().blockY()),
            "z", Integer.toString(anchor.at().blockZ())));
      }
    }
    return new Planned.To(from, to, faces);
  }

  // --- the two previews --------------------------------------------------

  /** A per-cell form — the id resolves via {@link HallService#resolve}. */
  void cell(CommandSource source, Arguments a) {
    Optional<Options> options = options(source, a);
    if (options.isEmpty()) return;
    String name = a.string("cell");
    if (!(hall.resolve(name) instanceof HallService.Resolved.Found found)) {
      source.reply(messages().get("hof.no-cell", "cell", name));
      return;
    }
    HallService.CellRef ref = found.ref();
    switch (plan(ref.key(), ref.cell(), options.get())) {
      case Planned.No no -> source.reply(no.why());
      case Planned.Clear clear -> source.reply(messages().get("hof.shrink.no-walls", "cell", ref.key()));
      case Planned.To to -> {
        // Keyed by the bare cell id, not the gallery-qualified key, because confirm looks cells up
        // on the gallery by id.
        Map<String, Bounds[]> cells = new LinkedHashMap<>();
        cells.put(ref.cell().id(), new Bounds[] {to.from(), to.to()});
        // one=true makes confirm answer with the per-cell bounds message.
        waiting.put(source.player(), new Pending(ref.gallery().id(), cells, true,
            clock.instant().plus(CellRows.PREVIEW)));
        source.reply(messages().get("hof.shrink.preview", "cell", ref.key(),
            "from", CellEdits.corner(to.to().min()),
            "to", CellEdits.corner(to.to().max()),
            "faces", CellWalls.names(to.faces())));
      }
    }
  }

  /** The whole `gallery`'s cells at once — the confirm applies the lot. */
  void gallery(CommandSource source, Arguments a) {
    Optional<Options> options = options(source, a);
    if (options.isEmpty()) return;
    String id = a.string("gallery");
    Optional<Gallery> found = hall.gallery(id);
    if (found.isEmpty()) {
      source.reply(messages().get("hof.no-gallery", "gallery", id));
      return;
    }
    Gallery gallery = found.get();
    Map<String, Bounds[]> cells = new LinkedHashMap<>();
    for (Cell cell : gallery.cells()) {
      // cells without bounds are skipped, not refused; any refused plan
      // refuses the whole sweep
      if (cell.bounds().isEmpty()) continue;
      // The gallery:cell key serves only the messages. A Clear cell simply drops out of the sweep.
      switch (plan(id + ":" + cell.id(), cell, options.get())) {
        case Planned.No no -> {
          source.reply(no.why());
          // Returning here leaves waiting untouched, so an earlier pending shrink for this source
          // survives a refused sweep.
          return;
        }
        case Planned.Clear clear -> {} // no walls: left as it is
        case Planned.To to -> cells.put(cell.id(), new Bounds[] {to.from(), to.to()});
      }
    }
    if (cells.isEmpty()) {
      source.reply(messages().get("hof.shrink.no-walls-gallery", "gallery", id));
      return;
    }
    waiting.put(source.player(), new Pending(id, cells, false,
        clock.instant().plus(CellRows.PREVIEW)));
    source.reply(messages().get(cells.size() == 1 ? "hof.shrink.preview-gallery-one" : "hof.shrink.preview-gallery",
        "count", Integer.toString(cells.size()), "gallery", id,
        "cells", String.join(", ", cells.keySet())));
  }

  // --- confirm / cancel ---------------------------------------------------

  void confirm(CommandSource source, Arguments a) {
    // Removing before any check means one confirm uses up the preview, whether it then succeeds,
    // is stale or is refused below.
    Pending pending = waiting.remove(source.player());
    if (pending == null || !clock.instant().isBefore(pending.expires())) {
      // the pending shrink is erased by the first attempt either way —
      // an expired one needs a fresh preview
      source.reply(messages().get("hof.shrink.none"));
      return;
    }
    // recheck against the live gallery: bounds may have changed since the preview
    Optional<Gallery> found = hall.gallery(pending.gallery());
    if (found.isEmpty()) {
      source.reply(messages().get("hof.no-gallery", "gallery", pending.gallery()));
      return;
    }
    Gallery next = found.get();
    for (Map.Entry<String, Bounds[]> entry : pending.cells().entrySet()) {
      Optional<Cell> cell = next.cell(entry.getKey());
      // A vanished cell, or one whose bounds no longer equal the recorded `from`, aborts the whole
      // confirm. Nothing has been saved yet, because next is still only a local value.
      if (cell.isEmpty() || !cell.get().bounds().equals(Optional.of(entry.getValue()[0]))) {
        source.reply(messages().get("hof.shrink.changed", "gallery", pending.gallery()));
        return;
      }
      // Each accepted cell is folded into next, so the single save below applies every cell of a
      // sweep together.
      next = next.withCell(cell.get().withBounds(entry.getValue()[1]));
    }
    // When edits.held reports true for the new gallery, this returns without saving.
    if (edits.held(source, next)) return;
    Message done;
    if (pending.one()) {
      Map.Entry<String, Bounds[]> only = pending.cells().entrySet().iterator().next();
      done = messages().get("hof.cell.bounds", "cell", pending.gallery() + ":" + only.getKey(),
          "from", CellEdits.corner(only.getValue()[1].min()),
          "to", CellEdits.corner(only.getValue()[1].max()));
    } else {
      done = messages().get(pending.cells().size() == 1 ? "hof.shrink.done-gallery-one" : "hof.shrink.done-gallery",
          "count", Integer.toString(pending.cells().size()), "gallery", pending.gallery());
    }
    // The callback given to edits.saved records the audit entry, listing every changed cell, and
    // offers undo.
    edits.saved(source, hall.save(next), done, () -> {
      hall.audited(actor(source), "cell-shrink", pending.gallery(),
          String.join(", ", pending.cells().keySet()));
      source.reply(messages().get("hof.undo.offer"));
    });
  }

  void cancel(CommandSource source, Arguments a) {
    waiting.remove(source.player());
    source.reply(messages().get("hof.shrink.cancelled"));
  }

  private String actor(CommandSource source) {
    // Falls back to `console` both for sources without a player and for players the platform can't
    // find.
    return source.player()
        .flatMap(p -> platform.players().find(p))
        .map(PlayerRef::name)
        .orElse("console");
  }

  private Messages messages() {
    return config.get().messages();
  }

  /** One pending shrink: the gallery it belongs to, the cells to change
   *  (id → `{from, to}`), whether it was the per-cell form — which also
   *  picks the confirm message — and its expiry. */
  private record Pending(String gallery, Map<String, Bounds[]> cells, boolean one, Instant expires) {}
}
