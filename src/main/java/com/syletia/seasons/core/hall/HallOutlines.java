/*
 * Draws hall geometry as per-player client outlines, refreshed by a repeating half-second pass
 * over every online player. For each player, `pass` checks the admin permission and whether the
 * wand is held. Admins get `boxes`, built from the layout, galleries, cells, anchors, the wand
 * selection and bound previews; other players get their bound kit outlines. The result is compared
 * with the last list sent, kept in `shown`, and re-sent only when it differs. `start` schedules
 * the passes, `stop` cancels them and blanks every client that still shows something, and `left`
 * forgets a departed player.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Shows hall geometry as client-side outlines: to admins holding the wand or having outlines
 * switched on, and to other players their kit's outlines, if any.
 *
 * <p>Outlines are per-client and refreshed every pass; a player's set is only re-sent when it
 * changed.
 */
public final class HallOutlines {

  /** How often every online player's outlines are recomputed. */
  private static final Duration PASS = Duration.ofMillis(500);

  private final Platform platform;
  private final ConfigHolder config;
  private final HallService hall;
  private final Wand wand;

  /** Admins who switched outlines on: shown even when the wand is not in hand. */
  private final Set<PlayerId> showing = new HashSet<>();

  /**
   * The last non-empty list sent to each player; a missing entry means nothing is currently shown,
   * which is why `pass` reads it with an empty default.
   */
  private final Map<PlayerId, List<Displays.Outline>> shown = new HashMap<>();

  /**
   * Until `bindPreviews` is called, admins get no extra preview outlines.
   */
  private Function<PlayerId, List<Displays.Outline>> previews = player -> List.of();
  private @Nullable ScheduledTask passes;

  public HallOutlines(Platform platform, ConfigHolder config, HallService hall, Wand wand) {
    this.platform = platform;
    this.config = config;
    this.hall = hall;
    this.wand = wand;
  }

  /** Supplies extra preview outlines per player, added to an admin's boxes. */
  public void bindPreviews(Function<PlayerId, List<Displays.Outline>> next) {
    this.previews = next;
  }

  /**
   * Until `bindKit` is called, every non-admin resolves to an empty list and is shown nothing.
   */
  private Function<PlayerId, java.util.Optional<List<Displays.Outline>>> kit =
      player -> java.util.Optional.empty();

  /** Supplies the outlines drawn for non-admin players; empty when there are none. */
  public void bindKit(Function<PlayerId, java.util.Optional<List<Displays.Outline>>> next) {
    this.kit = next;
  }

  public void start() {
    // The handle is kept so `stop` can cancel the repeating task.
    passes = platform.scheduler().runGlobalRepeating(PASS, this::pass);
  }

  public void stop() {
    if (passes != null) {
      passes.cancel();
      passes = null;
    }
    // Clear what lingers client-side, or every box survives the unload.
    for (PlayerId player : List.copyOf(shown.keySet())) {
      platform.displays().outline(player, List.of());
    }
    shown.clear();
  }

  /** Toggles outlines for one admin, independent of holding the wand, and redraws at once. */
  public void show(PlayerId player, boolean on) {
    if (on) {
      showing.add(player);
    } else {
      showing.remove(player);
    }
    // Redraws this player now rather than on the next pass. Switching off while the wand is not
    // held yields an empty list, which differs from the recorded one, so the outlines are cleared
    // at once.
    pass(player);
  }

  /**
   * With the record gone, a returning player's first pass compares against an empty list, so
   * anything non-empty is sent again.
   */
  public void left(PlayerId player) {
    showing.remove(player);
    shown.remove(player);
  }

  /** One pass over every online player. */
  void pass() {
    for (PlayerRef ref : platform.players().online()) {
      pass(ref.id());
    }
  }

  /** Redraw one player: re-send their box only when it changed, so holding still costs nothing. */
  private void pass(PlayerId player) {
    boolean admin = platform.permissions().has(player, "seasons.admin.hof");
    // Only admins count as holding, so a non-admin with the wand gets neither the action bar nor
    // the hall boxes.
    boolean holding = admin && platform.inventories().holdsWand(player);
    // While the wand is held, the action bar names the mode and the cell in focus.
    if (holding) {
      platform.players().actionBar(player, bar(player));
    }
    // Admins see the hall while holding the wand or with outlines switched on; other players
    // see their kit's outlines, wand or not.
    List<Displays.Outline> boxes =
        admin
            ? (holding || showing.contains(player)) ? boxes(player) : List.of()
            : kit.apply(player).orElse(List.of());
    List<Displays.Outline> before = shown.getOrDefault(player, List.of());
    if (!boxes.equals(before)) {
      platform.displays().outline(player, boxes);
      // Dropping empty results keeps `shown` limited to players with something drawn; the default
      // empty list still matches an empty result, so nothing is re-sent.
      if (boxes.isEmpty()) {
        shown.remove(player);
      } else {
        shown.put(player, boxes);
      }
    }
  }

  /** The action bar text: place mode and the cell in focus, or the selection. */
  private Message bar(PlayerId player) {
    var messages = config.get().messages();
    String mode =
        messages.text(wand.placeMode(player) ? "hof.wand.mode-place" : "hof.wand.mode-block");
    // With a cell in focus, the readout is that cell's key plus its anchor summary; otherwise it
    // falls back to the selection text.
    String what =
        wand.wandCell(player)
            .<String>map(
                ref ->
                    messages.text("hof.wand.bar-cell", "cell", ref.key()) + has(ref, messages))
            .orElseGet(() -> messages.text("hof.wand.bar-selection"));
    return messages.get("hof.wand.bar", "mode", mode, "what", what);
  }

  /**
   * The anchor readout of a cell: a tick or cross for single anchors, a count for the ones a
   * cell may have several of.
   */
  private static String has(HallService.CellRef ref, Messages messages) {
    // Single anchors show present or absent, while archive and trophy show a count. For example, a
    // cell with two archive anchors and no figure reads figure ✗ and archive 2.
    Cell cell = ref.cell();
    java.util.function.Function<AnchorType, String> one =
        type -> cell.anchor(type).isPresent() ? "✓" : "✗";
    java.util.function.Function<AnchorType, String> many =
        type -> Long.toString(cell.anchors().stream().filter(a -> a.type() == type).count());
    return messages.text(
        "hof.wand.bar-anchors",
        "figure", one.apply(AnchorType.FIGURE),
        "plaque", one.apply(AnchorType.PLAQUE),
        "archive", many.apply(AnchorType.ARCHIVE),
        "trophy", many.apply(AnchorType.TROPHY),
        "entry", one.apply(AnchorType.ENTRY));
  }

  /** Everything worth drawing for a player within range, nearest-first and capped. */
  List<Displays.Outline> boxes(PlayerId player) {
    Position at = platform.players().position(player);
    List<Displays.Outline> all = new ArrayList<>();
    HallLayout layout = hall.layout();
    // The hub, spawn and hall exits are drawn only when the player stands in the layout's
    // dimension.
    boolean hub = layout.dimension().equals(at.dimension());
    if (hub) {
      layout.hub().ifPresent(box -> all.add(box(box, "hub", Optional.of("hub"))));
      layout.spawn().ifPresent(spawn -> all.add(block(spawn, "entry", Optional.empty())));
      layout.exits().forEach(exit -> all.add(block(exit, "exit", Optional.empty())));
    }
    for (HallLayout.Link link : layout.links().values()) {
      for (HallLayout.Trigger trigger : link.triggers()) {
        // Triggers in another dimension are skipped. An area trigger becomes a box, while on-block
        // and text triggers become single blocks labeled with the link id.
        if (!trigger.at().dimension().equals(at.dimension())) {
          continue;
        }
        switch (trigger) {
          case HallLayout.Trigger.Area(Bounds bounds) ->
              all.add(box(bounds, "link", Optional.of(link.id())));
          case HallLayout.Trigger.OnBlock onBlock ->
              all.add(block(onBlock.at(), "link",
                  java.util.Optional.of(link.id() + " · " + onBlock.kind().word())));
          case HallLayout.Trigger.Text text ->
              all.add(block(text.at(), "link", java.util.Optional.of(link.id() + " · text")));
        }
      }
      link.landing()
          .filter(landing -> landing.dimension().equals(at.dimension()))
          .ifPresent(landing -> all.add(block(landing, "landing", java.util.Optional.of(link.id() + " lands"))));
    }
    // Points: boxed when they have an area, a single block otherwise.
    for (HallLayout.Point point : layout.points().values()) {
      if (point.at().dimension().equals(at.dimension())) {
        all.add(point.area()
            .map(area -> box(area, "point", Optional.of(point.name())))
            .orElseGet(() -> block(point.at(), "point", Optional.of(point.name()))));
      }
    }
    // The cell in the wand's focus is drawn with its own kind.
    Optional<String> focus = wand.wandCell(player).map(HallService.CellRef::key);
    for (Gallery gallery : hall.galleries()) {
      if (!gallery.dimension().equals(at.dimension())) {
        continue;
      }
      gallery.bounds().ifPresent(box -> all.add(box(box, "gallery", Optional.of(gallery.id()))));
      gallery.entry().ifPresent(entry -> all.add(block(entry, "entry", Optional.empty())));
      gallery.exits().forEach(exit -> all.add(block(exit, "exit", Optional.empty())));
      for (Cell cell : gallery.cells()) {
        String key = gallery.id() + ":" + cell.id();
        // For example, a focus of g1:3 matches cell 3 of gallery g1, which is then drawn with the
        // kind focus instead of cell.
        String kind = focus.filter(key::equals).isPresent() ? "focus" : "cell";
        // A season cell without a figure anchor gets a marker in its label.
        boolean noFigure =
            gallery.kind() == Gallery.Kind.SEASON && cell.anchor(AnchorType.FIGURE).isEmpty();
        cell.bounds().ifPresent(box -> all.add(box(box, kind,
            Optional.of(noFigure ? key + config.get().messages().text("hof.wand.no-figure") : key))));
        cell.gate().ifPresent(gate -> all.add(box(gate, "gate", Optional.empty())));
        anchors(cell, at, all);
      }
    }
    // A complete selection is labeled with its size; a half-made one shows its single corner.
    Optional<Selection> selection = wand.rawSelection(player);
    if (selection.isPresent() && selection.get().dimension().equals(at.dimension())) {
      Optional<Bounds> whole = selection.get().bounds();
      if (whole.isPresent()) {
        Bounds b = whole.get();
        all.add(box(b, "selection", Optional.of(
            (b.maxX() - b.minX() + 1) + " × " + (b.maxY() - b.minY() + 1) + " × " + (b.maxZ() - b.minZ() + 1))));
      } else {
        // A selection without full bounds shows whichever corner exists, checking the first corner
        // before the second.
        selection.get().first().or(selection.get()::second)
            .ifPresent(corner -> all.add(block(corner, "selection", Optional.of("1"))));
      }
    }
    // Previews are added before filtering, so they obey the same range, ordering and cap as the
    // hall geometry.
    all.addAll(previews.apply(player));
    SeasonsConfig.Wand.Outlines settings = config.get().config().wand().outlines();
    int range = settings.range();
    // Outlines beyond the configured range are dropped, the rest are sorted nearest-first, and the
    // list is cut to the configured maximum, so far boxes are the first to go.
    return all.stream()
        .filter(o -> distance(o, at) <= range)
        .sorted(Comparator.comparingDouble(o -> distance(o, at)))
        .limit(settings.max())
        .toList();
  }

  /**
   * The cell's anchor geometry: an anchor with an area draws as a box, a point figure as two
   * blocks tall, anything else as a block; anchors within label range carry a label.
   */
  private void anchors(Cell cell, Position at, List<Displays.Outline> all) {
    SeasonsConfig.Wand.Anchors settings = config.get().config().wand().anchors();
    // Anchors are drawn only when the markers setting is on.
    if (!settings.markers()) {
      // Without markers only the entry anchor is drawn.
      cell.anchor(AnchorType.ENTRY).ifPresent(entry -> all.add(block(entry.at(), "entry", Optional.empty())));
      return;
    }
    Map<AnchorType, Integer> counts = new EnumMap<>(AnchorType.class);
    for (Anchor anchor : cell.anchors()) {
      // Gate anchors are skipped here because the cell's gate box already covers them.
      if (anchor.type() == AnchorType.GATE) {
        continue; // the gate volume draws as the gate box
      }
      // The number counts occurrences of each type in anchor order, so the second archive anchor
      // gets n = 2.
      int n = counts.merge(anchor.type(), 1, Integer::sum);
      Position p = anchor.at();
      // Three-dimensional distance from the player to the anchor block, centred in x and z but not
      // in y; it only decides whether a label is attached.
      double reach = Math.hypot(
          Math.hypot(p.x() + 0.5 - at.x(), p.y() - at.y()), p.z() + 0.5 - at.z());
      // An egg anchor is drawn as an egg whatever its type. The default branch covers entry and
      // any other remaining type.
      String kind = anchor.egg().isPresent() ? "egg" : switch (anchor.type()) {
        case FIGURE -> "figure";
        case ARCHIVE -> "archive";
        case PLAQUE -> "plaque";
        case TROPHY -> "trophy";
        default -> "entry";
      };
      Optional<String> label = reach <= settings.labelRange()
          ? Optional.of(label(anchor, n))
          : Optional.empty();
      if (anchor.area().isPresent()) {
        all.add(box(anchor.area().get(), kind, label));
      } else if (anchor.type() == AnchorType.FIGURE) {
        // A point figure is drawn two blocks tall.
        Position foot = com.syletia.seasons.core.port.Position.of(
            p.dimension(), p.blockX(), p.blockY(), p.blockZ());
        all.add(new Displays.Outline(foot,
            com.syletia.seasons.core.port.Position.of(
                p.dimension(), p.blockX(), p.blockY() + 1, p.blockZ()), kind, label));
      } else {
        all.add(block(p, kind, label));
      }
    }
  }

  /**
   * The floating label of an anchor: its egg season when it has one, otherwise by type, with
   * page, scale or occurrence number where they apply.
   */
  private static String label(Anchor anchor, int n) {
    String type = anchor.type().id();
    // An egg season takes precedence over every type-based label.
    return anchor.egg().isPresent()
        ? "egg S" + anchor.egg().getAsInt()
        : switch (anchor.type()) {
            // Pages are shown one-based, so page 0 reads archive p1; without a page, the label is
            // the type id followed by the occurrence number.
            case ARCHIVE -> anchor.page().isPresent()
                ? "archive p" + (anchor.page().getAsInt() + 1)
                : type + " " + n;
            // For example, a scale of 1.5 gives plaque ×1.5.
            case PLAQUE -> anchor.scale().isPresent() ? "plaque ×" + anchor.scale().getAsDouble() : type;
            case TROPHY -> "trophy " + n;
            default -> type;
          };
  }

  private static Displays.Outline box(Bounds b, String kind, Optional<String> label) {
    // The outline spans the bounds from the min corner to the max corner.
    return new Displays.Outline(b.min(), b.max(), kind, label);
  }

  private static Displays.Outline block(Position at, String kind, Optional<String> label) {
    // The position is snapped to block coordinates and used as both corners, giving a one-block
    // outline.
    Position block = com.syletia.seasons.core.port.Position.of(
        at.dimension(), at.blockX(), at.blockY(), at.blockZ());
    return new Displays.Outline(block, block, kind, label);
  }

  /** Distance to the nearest face of the box; a point inside it is distance zero. */
  private static double distance(Displays.Outline o, Position at) {
    // Each axis spans from the min block to one past the max block. For example, a box at x 0..0
    // covers 0 to 1, so a player at x 3.2 gets dx = 2.2, and a player inside the box gets 0.
    double dx = Math.max(0, Math.max(o.min().blockX() - at.x(), at.x() - (o.max().blockX() + 1)));
    double dy = Math.max(0, Math.max(o.min().blockY() - at.y(), at.y() - (o.max().blockY() + 1)));
    double dz = Math.max(0, Math.max(o.min().blockZ() - at.z(), at.z() - (o.max().blockZ() + 1)));
    return Math.sqrt(dx * dx + dy * dy + dz * dz);
  }
}
