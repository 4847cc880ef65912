/*
 * An immutable description of one gallery: its kind, season, bounds, entry and exits with their
 * areas, cells, launch point and per-gallery settings. Lookups such as access or dealAt use the
 * gallery's own setting when present and otherwise fall back to SeasonsConfig. Every change is
 * made by a with-method that builds a new Gallery and leaves the old one untouched. Lists are
 * copied on construction, so instances never share a mutable list.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.config.SeasonsConfig.CellAccess;
import com.syletia.seasons.core.config.SeasonsConfig.CellAssignment;
import com.syletia.seasons.core.config.SeasonsConfig.DealAt;
import com.syletia.seasons.core.config.SeasonsConfig.InProgressFigure;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public record Gallery(
    String id,
    Kind kind,
    int season,
    String dimension,
    Optional<Bounds> bounds,
    Optional<Position> entry,
    List<Position> exits,
    List<Cell> cells,
    Settings settings,
    Optional<Position> launch,
    // The areas around the entry and the exits
    Areas areas) {

  public Gallery {
    // List.copyOf makes unmodifiable copies and throws on a null list or element, so the lists a
    // caller passed in can't change the gallery later.
    exits = List.copyOf(exits);
    cells = List.copyOf(cells);
  }

  public Gallery(
      String id,
      Kind kind,
      int season,
      String dimension,
      Optional<Bounds> bounds,
      Optional<Position> entry,
      List<Position> exits,
      List<Cell> cells,
      Settings settings,
      Optional<Position> launch) {
    // This shorter form, without areas, sets no entry area and no exit areas.
    this(id, kind, season, dimension, bounds, entry, exits, cells, settings, launch, Areas.NONE);
  }

  public enum Kind {
    SEASON,
    MUSEUM,
    LEGACY
  }

  public record Areas(Optional<Bounds> entry, List<Bounds> exits) {
    public static final Areas NONE = new Areas(Optional.empty(), List.of());

    public Areas {
      // The exit areas are copied for the same reason as the gallery's own lists.
      exits = List.copyOf(exits);
    }
  }

  // Per-gallery overrides of the global config; an empty one falls back to
  // the config or a default.
  public record Settings(
      Optional<CellAssignment> assignment,
      Optional<CellAccess> access,
      Optional<FigureRenderer> renderer,
      Optional<Boolean> lockAtEnd,
      Optional<Duration> afterArchive,
      // The plaque size used where no anchor sets its own scale
      Optional<Double> plaqueScale,
      // What the cells show while the season is in progress
      Optional<InProgressFigure> inProgressFigure,
      Optional<DealAt> dealAt,
      Optional<String> order,
      Optional<String> showcase) {

    /**
     * This goes through the six-argument constructor, so all ten fields end up empty.
     */
    public static final Settings NONE =
        new Settings(
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty());

    public Settings(
        Optional<CellAssignment> assignment,
        Optional<CellAccess> access,
        Optional<FigureRenderer> renderer,
        Optional<Boolean> lockAtEnd,
        Optional<Duration> afterArchive,
        Optional<Double> plaqueScale) {
      // The six-argument form leaves the four later fields empty.
      this(
          assignment,
          access,
          renderer,
          lockAtEnd,
          afterArchive,
          plaqueScale,
          Optional.empty(),
          Optional.empty(),
          Optional.empty(),
          Optional.empty());
    }

    public Settings(
        Optional<CellAssignment> assignment,
        Optional<CellAccess> access,
        Optional<FigureRenderer> renderer,
        Optional<Boolean> lockAtEnd,
        Optional<Duration> afterArchive) {
      // The five-argument form also leaves the plaque scale empty.
      this(assignment, access, renderer, lockAtEnd, afterArchive, Optional.empty());
    }

    public Settings withPlaqueScale(Optional<Double> next) {
      return new Settings(
          assignment,
          access,
          renderer,
          lockAtEnd,
          afterArchive,
          next,
          inProgressFigure,
          dealAt,
          order,
          showcase);
    }

    public Settings withShowcase(Optional<String> next) {
      return new Settings(
          assignment,
          access,
          renderer,
          lockAtEnd,
          afterArchive,
          plaqueScale,
          inProgressFigure,
          dealAt,
          order,
          next);
    }
  }

  // An anchor's own scale wins over the gallery's plaque scale, which
  // defaults to 1
  public double plaqueScale(Anchor plaque) {
    // Example: an anchor with scale 0.5 gives 0.5; with no anchor scale and a gallery plaqueScale
    // of 2.0 the result is 2.0; with neither it is 1.0.
    return plaque.scale().isPresent()
        ? plaque.scale().getAsDouble()
        : settings.plaqueScale().orElse(1.0d);
  }

  public static Gallery create(String id, int season, String dimension) {
    // A new gallery is of SEASON kind, with no bounds, entry, exits, cells or launch, with
    // Settings.NONE, and through the shorter constructor it has no areas.
    return new Gallery(
        id, Kind.SEASON, season, dimension, Optional.empty(), Optional.empty(),
        List.of(), List.of(), Settings.NONE, Optional.empty());
  }

  public CellAssignment assignment(SeasonsConfig config) {
    return settings.assignment().orElse(config.cells().assignment());
  }

  public InProgressFigure inProgressFigure(SeasonsConfig config) {
    return settings.inProgressFigure().orElse(config.cells().inProgressFigure());
  }

  public DealAt dealAt(SeasonsConfig config) {
    return settings.dealAt().orElse(config.cells().dealAt());
  }

  public Optional<String> showcase() {
    return settings.showcase();
  }

  public CellAccess access(SeasonsConfig config) {
    return settings.access().orElse(config.cells().access());
  }

  public FigureRenderer renderer() {
    // Unlike the other lookups, this one falls back to a fixed MANNEQUIN rather than to the
    // config.
    return settings.renderer().orElse(FigureRenderer.MANNEQUIN);
  }

  public boolean lockAtEnd(SeasonsConfig config) {
    return settings.lockAtEnd().orElse(config.decorating().lockAtEnd());
  }

  public Duration afterArchive(SeasonsConfig config) {
    return settings.afterArchive().orElse(config.decorating().afterArchive());
  }

  public Optional<Cell> cell(String cellId) {
    return cells.stream().filter(c -> c.id().equals(cellId)).findFirst();
  }

  public Optional<Cell> cellOf(PlayerId player) {
    // Ownership is matched for this gallery's own season, and the first matching cell in list
    // order wins.
    return cells.stream().filter(c -> c.owner(season).equals(Optional.of(player))).findFirst();
  }

  public Optional<Cell> cellAt(Position position) {
    // When cells overlap, the earliest one in the list is returned.
    return cells.stream().filter(c -> c.contains(position)).findFirst();
  }

  public boolean contains(Position position) {
    // A gallery without bounds contains no position, so its ground counts as hub floor in
    // Exchange.
    return bounds.map(b -> b.contains(position)).orElse(false);
  }

  public Gallery withBounds(Bounds next) {
    return new Gallery(
        id, kind, season, dimension, Optional.of(next), entry, exits, cells, settings, launch, areas);
  }

  public Gallery withEntry(Position next) {
    // This form drops any entry area that was set before.
    return withEntry(next, Optional.empty());
  }

  public Gallery withEntry(Position next, Optional<Bounds> area) {
    return new Gallery(
        id, kind, season, dimension, bounds, Optional.of(next), exits, cells,
        settings, launch, new Areas(area, areas.exits()));
  }

  public Gallery withoutEntry() {
    // Both the entry point and its area are cleared, while the exit positions and exit areas are
    // kept.
    return new Gallery(
        id, kind, season, dimension, bounds, Optional.empty(), exits, cells,
        settings, launch, new Areas(Optional.empty(), areas.exits()));
  }

  public Gallery withExitArea(Bounds area) {
    List<Bounds> next = new ArrayList<>(areas.exits());
    // The new area is appended and the exit positions stay as they were.
    next.add(area);
    return new Gallery(
        id, kind, season, dimension, bounds, entry, exits, cells,
        settings, launch, new Areas(areas.entry(), next));
  }

  public Gallery withKind(Kind next) {
    return new Gallery(
        id, next, season, dimension, bounds, entry, exits, cells, settings, launch, areas);
  }

  public Gallery withSeason(int next) {
    return new Gallery(
        id, kind, next, dimension, bounds, entry, exits, cells, settings, launch, areas);
  }

  public Gallery withExit(Position exit) {
    List<Position> next = new ArrayList<>(exits);
    // An exit point is added without an area, and duplicate points are kept.
    next.add(exit);
    return new Gallery(
        id, kind, season, dimension, bounds, entry, next, cells, settings, launch, areas);
  }

  public Gallery withLaunch(Optional<Position> next) {
    return new Gallery(
        id, kind, season, dimension, bounds, entry, exits, cells, settings, next, areas);
  }

  public Gallery withSettings(Settings next) {
    return new Gallery(
        id, kind, season, dimension, bounds, entry, exits, cells, next, launch, areas);
  }

  public Gallery withoutCell(String cellId) {
    List<Cell> next = new ArrayList<>(cells);
    // Every cell with that ID is removed; an unknown ID yields an equal copy.
    next.removeIf(c -> c.id().equals(cellId));
    return new Gallery(
        id, kind, season, dimension, bounds, entry, exits, next, settings, launch, areas);
  }

  public Gallery withCell(Cell cell) {
    List<Cell> next = new ArrayList<>(cells);
    int at = -1;
    // The loop scans every cell, so if several share the ID, the last one is replaced.
    for (int i = 0; i < next.size(); i++) {
      if (next.get(i).id().equals(cell.id())) at = i;
    }
    if (at >= 0) {
      next.set(at, cell);
    } else {
      // A new ID goes to the end of the list, after all existing cells in cellOf and cellAt
      // lookups.
      next.add(cell);
    }
    return new Gallery(
        id, kind, season, dimension, bounds, entry, exits, next, settings, launch, areas);
  }
}
