/*
 * Validates a hall layout and its galleries and returns two message lists: findings that name
 * problems, and counts that report each gallery's free cells. The full run overload first checks
 * the hub and spawn. It then walks the galleries in id order, checking bounds, links to the hub,
 * entries, floors, cell sizes, anchors, gates, walls and plaques. After that it checks each link's
 * target, its pair and its trigger block. All world access comes in through the passed functions,
 * and the shorter overloads supply default lookups for the checks they omit. Reachability from the
 * hub is computed once by joined and reused for both the findings and the museum counts.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Position;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

/**
 * The hall's findings and counts, returned as messages.
 */
public final class HallCheck {

  private HallCheck() {
  }

  /**
   * What {@link #run} found: problems, and how much room is left.
   */
  public record Report(List<Message> findings, List<Message> counts) {

    /**
     * Both lists are copied into unmodifiable lists, so later changes to the caller's lists do not
     * reach the report; List.copyOf also throws on null elements.
     */
    public Report {
      findings = List.copyOf(findings);
      counts = List.copyOf(counts);
    }
  }

  public static Report run(
      final HallLayout hall,
      final Collection<Gallery> galleries,
      final Predicate<Position> air,
      final IntFunction<Optional<Position>> seasonSpawn,
      final Messages messages) {
    // The floor predicate always holds here, so no-floor findings are never produced through this
    // overload.
    return run(hall, galleries, air, position -> "", "", position -> true, seasonSpawn, messages);
  }

  public static Report run(
      final HallLayout hall,
      final Collection<Gallery> galleries,
      final Predicate<Position> air,
      final Function<Position, String> blockType,
      final String gateBlock,
      final Predicate<Position> floor,
      final IntFunction<Optional<Position>> seasonSpawn,
      final Messages messages) {
    // With no wall faces and no plaque fit for any cell, the walls and plaque checks add nothing
    // through this overload.
    return run(hall, galleries, air, blockType, gateBlock, floor, seasonSpawn, bounds -> List.of(),
        cell -> Optional.empty(), messages);
  }

  /**
   * Checks the hub, the spawn, every gallery and its cells, and every link, then
   * counts the free cells of each gallery.
   */
  public static Report run(
      final HallLayout hall,
      final Collection<Gallery> galleries,
      final Predicate<Position> air,
      final Function<Position, String> blockType,
      final String gateBlock,
      final Predicate<Position> floor,
      final IntFunction<Optional<Position>> seasonSpawn,
      final Function<Bounds, List<CellWalls.Face>> walls,
      final Function<String, Optional<PlaqueFit.Fit>> plaques,
      final Messages messages) {
    final List<Message> found = new ArrayList<>();
    // Sorting by id makes findings and counts come out in the same order however the collection
    // iterates.
    final List<Gallery> sorted = galleries.stream().sorted(Comparator.comparing(Gallery::id)).toList();

    if (hall.hub().isEmpty()) {
      found.add(messages.get("hof.check.no-hub"));
    }
    if (hall.spawn().isEmpty()) {
      found.add(messages.get("hof.check.no-spawn"));
    }

    // Computed once before the loop; it is empty when there is no hub.
    final Set<String> joined = joined(hall, sorted);
    // While the hub itself is missing there is nothing to have joined to.
    for (final Gallery gallery : sorted) {
      final String name = gallery.id();
      // A gallery without bounds gets no-bounds and is never checked for reachability. Museums are
      // left out of the apart finding here and are reported with the counts instead.
      if (gallery.bounds().isEmpty()) {
        found.add(messages.get("hof.check.no-bounds", "gallery", name));
      } else if (hall.hub().isPresent() && !joined.contains(name) && gallery.kind() != Gallery.Kind.MUSEUM) {
        // A gallery that does not touch the hub, directly or through others, is reported.
        found.add(messages.get("hof.check.apart", "gallery", name));
      }
      // Bounds and reachability for legacy galleries are still checked above before this skip.
      if (gallery.kind() == Gallery.Kind.LEGACY) {
        found.add(messages.get("hof.check.legacy", "gallery", name));
        // Legacy galleries get no further checks.
        continue;
      }
      if (gallery.entry().isEmpty()) {
        found.add(messages.get("hof.check.no-entry", "gallery", name));
      }
      // Only a present entry area is checked, and it fails when none of its blocks passes floor. A
      // missing entry is reported separately through gallery.entry().
      gallery.areas().entry()
          .filter(entry -> entry.blocks().stream().noneMatch(floor))
          .ifPresent(entry -> found.add(messages.get("hof.check.no-floor", "what", name)));

      // For example, with cell sizes A, A and B the usual size is A, and the B cell gets a
      // cell-size finding. With no usual size, no size findings are made.
      final Optional<String> usual = usualSize(gallery);
      for (final Cell cell : gallery.cells()) {
        // This gallery:cell key labels every cell finding and is also the key for the plaque
        // lookup.
        final String key = name + ":" + cell.id();
        if (cell.bounds().isEmpty()) {
          found.add(messages.get("hof.check.cell-no-bounds", "cell", key));
        } else if (usual.isPresent() && !cell.bounds().get().size().equals(usual.get())) {
          found.add(messages.get("hof.check.cell-size", "cell", key,
              "size", cell.bounds().get().size(), "gallery", name, "usual", usual.get()));
        }
        // A season cell needs a figure anchor.
        if (gallery.kind() == Gallery.Kind.SEASON && cell.anchor(AnchorType.FIGURE).isEmpty()) {
          found.add(messages.get("hof.check.cell-no-figure", "cell", key));
        }
        final Optional<Bounds> plane = cell.gate();
        // Only open gates are scanned, and only when a gate block is known. The loop stops at the
        // first block whose type equals gateBlock, so each cell gets at most one such finding.
        if (plane.isPresent() && !cell.gateShut() && !gateBlock.isEmpty()) {
          for (final Position at : plane.get().blocks()) {
            if (blockType.apply(at).equals(gateBlock)) {
              found.add(messages.get("hof.check.gate-own-block", "cell", key, "block", gateBlock,
                  "x", Integer.toString(at.blockX()),
                  "y", Integer.toString(at.blockY()),
                  "z", Integer.toString(at.blockZ())));
              break;
            }
          }
        }
        // Two or more faces of the cell showing are reported.
        if (cell.bounds().isPresent()) {
          final List<CellWalls.Face> faces = walls.apply(cell.bounds().get());
          // A single showing face is tolerated; findings start at two.
          if (faces.size() >= 2) {
            found.add(messages.get("hof.check.walls", "cell", key, "faces", CellWalls.names(faces)));
          }
        }
        final Optional<PlaqueFit.Fit> fit = plaques.apply(key);
        if (fit.isPresent()) {
          // No room at all takes precedence. Otherwise a fit whose shown size is below the asked
          // size, for example shown 2 against asked 3, is reported as shrunk.
          if (!fit.get().fits()) {
            found.add(messages.get("hof.check.plaque-no-room", "cell", key));
          } else if (fit.get().shown() < fit.get().asked()) {
            found.add(messages.get("hof.check.plaque-shrunk", "cell", key,
                "size", PlaqueFit.text(fit.get().shown()), "asked", PlaqueFit.text(fit.get().asked())));
          }
        }
        // Same floor rule as the gallery entry, applied to the area of the cell's entry anchor and
        // labelled with the cell key.
        cell.anchor(AnchorType.ENTRY).flatMap(Anchor::area)
            .filter(entry -> entry.blocks().stream().noneMatch(floor))
            .ifPresent(entry -> found.add(messages.get("hof.check.no-floor", "what", key)));
      }
    }

    if (LinkService.frozenChanged(hall)) {
      found.add(messages.get("hof.check.links-frozen-changed"));
    }

    // The else-if chain gives at most one target finding per link. A target that exists and
    // resolves adds nothing.
    for (final HallLayout.Link link : hall.links().values()) {
      // A link with no destination leads nowhere.
      if (link.to().isEmpty()) {
        found.add(messages.get("hof.check.link-nowhere", "link", link.id()));
      } else if (link.to().get() instanceof HallLayout.Target.SeasonSpawn toSeason
          && seasonSpawn.apply(toSeason.season()).isEmpty()) {
        found.add(messages.get("hof.check.link-no-spawn", "link", link.id(),
            "season", Integer.toString(toSeason.season())));
      } else if (link.to().get() instanceof HallLayout.Target.AtPoint toPoint
          && hall.point(toPoint.point()).isEmpty()) {
        found.add(messages.get("hof.check.link-no-point", "link", link.id(),
            "point", toPoint.point()));
      } else if (link.to().get() instanceof HallLayout.Target.ToLink toLink
          && hall.link(toLink.link()).filter(HallLayout.Link::placed).isEmpty()) {
        found.add(messages.get("hof.check.link-no-link", "link", link.id(),
            "other", toLink.link()));
      } else if (link.to().get() instanceof HallLayout.Target.ToGallery toGallery
          && galleries.stream().noneMatch(gallery -> gallery.id().equals(toGallery.gallery()))) {
        found.add(messages.get("hof.check.link-no-gallery", "link", link.id(),
            "gallery", toGallery.gallery()));
      }
      // The paired link exists but has no triggers placed.
      if (link.pair().isPresent() && hall.link(link.pair().get())
          .map(pair -> pair.triggers().isEmpty()).orElse(false)) {
        found.add(messages.get("hof.check.link-pair-unplaced", "link", link.id(),
            "other", link.pair().get()));
      }
      final boolean onBlock = link.triggers().stream().anyMatch(HallLayout.Trigger.OnBlock.class::isInstance);
      // The block is tested for air only when at least one trigger is an OnBlock trigger.
      if (onBlock && air.test(link.block())) {
        final Position at = link.block();
        found.add(messages.get("hof.check.link-air", "link", link.id(),
            "x", Integer.toString(at.blockX()), "y", Integer.toString(at.blockY()), "z", Integer.toString(at.blockZ())));
      }
    }

    final List<Message> counts = new ArrayList<>();
    // Museums apart from the hub are noted with the counts rather than as findings.
    for (final Gallery gallery : sorted) {
      // Same conditions as the apart finding above, limited to museums, so each gallery
      // unreachable from the hub is reported in exactly one of the two lists.
      if (gallery.kind() == Gallery.Kind.MUSEUM && gallery.bounds().isPresent()
          && hall.hub().isPresent() && !joined.contains(gallery.id())) {
        counts.add(messages.get("hof.check.museum-apart", "gallery", gallery.id()));
      }
    }
    for (final Gallery gallery : sorted) {
      final int season = gallery.season();
      // A cell is free when it has no owner for the gallery's own season.
      final long free = gallery.cells().stream().filter(cell -> cell.owner(season).isEmpty()).count();
      // Season galleries and all other kinds, legacy included, use different message keys with the
      // same arguments.
      counts.add(messages.get(gallery.kind() == Gallery.Kind.SEASON ? "hof.check.counts" : "hof.check.counts-museum",
          "gallery", gallery.id(), "season", Integer.toString(season),
          "cells", Integer.toString(gallery.cells().size()), "free", Long.toString(free)));
    }
    return new Report(found, counts);
  }

  /** Flood from the hub through gallery bounds touching it or each other. */
  static Set<String> joined(final HallLayout hall, final List<Gallery> galleries) {
    final Set<String> reached = new HashSet<>();
    if (hall.hub().isEmpty()) {
      return reached;
    }
    final Deque<Bounds> todo = new ArrayDeque<>();
    todo.add(hall.hub().get());
    while (!todo.isEmpty()) {
      final Bounds from = todo.poll();
      for (final Gallery gallery : galleries) {
        if (gallery.bounds().isPresent() && !reached.contains(gallery.id())
            && gallery.bounds().get().touches(from)) {
          reached.add(gallery.id());
          todo.add(gallery.bounds().get());
        }
      }
    }
    return reached;
  }

  /**
   * The size shared by the most cells, or nothing when fewer than two cells have
   * bounds or no size is shared by more than one cell.
   */
  private static Optional<String> usualSize(final Gallery gallery) {
    // Counts cells per bounds size string; cells without bounds are ignored.
    final Map<String, Integer> counts = new LinkedHashMap<>();
    for (final Cell cell : gallery.cells()) {
      cell.bounds().ifPresent(bounds -> counts.merge(bounds.size(), 1, Integer::sum));
    }
    // With zero or one sized cell there is nothing to compare against.
    if (counts.values().stream().mapToInt(Integer::intValue).sum() < 2) {
      return Optional.empty();
    }
    // For example, sizes A and B give a total of 2 but a top count of 1, so the filter returns
    // empty.
    return counts.entrySet().stream().max(Comparator.comparing(entry -> entry.getValue()))
        .filter(entry -> entry.getValue() > 1)
        .map(Map.Entry::getKey);
  }
}
