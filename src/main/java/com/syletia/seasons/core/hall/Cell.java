/*
 * Stores one hall-of-fame cell as an immutable record whose with-methods return a new cell with
 * one part replaced. The anchor list's order matters: withAnchor appends new anchors and evicts
 * the earliest of a type once its maximum is reached, and gate pairs up the two gate anchors.
 * Owners are mapped by season number, with at most one player per season.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * One cell of the hall of fame: its bounds, the anchors placed in it, its
 * owner for each season, pose, gate state, card lines and board season.
 */
public record Cell(String id, Optional<Bounds> bounds, List<Anchor> anchors,
                   Map<Integer, PlayerId> owners, boolean imported,
                   Optional<String> pose, boolean gateShut, boolean placeholder,
                   List<String> card, OptionalInt board) {
  /** The known poses. */
  public static final List<String> POSES = List.of(
      "standing", "crouching", "swimming", "fall-flying", "sleeping");

  /**
   * Copies make the cell unmodifiable; List.copyOf and Map.copyOf throw NullPointerException on
   * null elements, keys or values.
   */
  public Cell {
    anchors = List.copyOf(anchors);
    owners = Map.copyOf(owners);
    card = List.copyOf(card);
  }

  /** A cell that is no placeholder, with no card and no board. */
  public Cell(String id, Optional<Bounds> bounds, List<Anchor> anchors,
              Map<Integer, PlayerId> owners, boolean imported,
              Optional<String> pose, boolean gateShut) {
    // Fills placeholder with false, card with an empty list and board with empty.
    this(id, bounds, anchors, owners, imported, pose, gateShut, false,
        List.of(), OptionalInt.empty());
  }

  /** An empty cell with no bounds, anchors or owners. */
  public static Cell create(String id) {
    // The new cell is not imported, has no pose, and its gate is not shut.
    return new Cell(id, Optional.empty(), List.of(), Map.of(), false,
        Optional.empty(), false);
  }

  /**
   * Empty when no owner is recorded for that season.
   */
  public Optional<PlayerId> owner(int season) {
    return Optional.ofNullable(owners.get(season));
  }

  /**
   * Kept in stored order, oldest first.
   */
  public List<Anchor> anchors(AnchorType type) {
    return anchors.stream().filter(a -> a.type() == type).toList();
  }

  /**
   * Gives the first in stored order.
   */
  public Optional<Anchor> anchor(AnchorType type) {
    return anchors.stream().filter(a -> a.type() == type).findFirst();
  }

  /**
   * The box between this cell's two gate anchors, or empty unless there are
   * exactly two.
   */
  public Optional<Bounds> gate() {
    List<Anchor> corners = anchors(AnchorType.GATE);
    if (corners.size() != 2) return Optional.empty();
    Position a = corners.get(0).at();
    Position b = corners.get(1).at();
    // The dimension comes from the first corner alone.
    return Optional.of(Bounds.between(a.dimension(),
        a.blockX(), a.blockY(), a.blockZ(),
        b.blockX(), b.blockY(), b.blockZ()));
  }

  /** Whether a position lies inside this cell's bounds. A cell with no
   * bounds yet contains nothing. */
  public boolean contains(Position position) {
    return bounds.map(b -> b.contains(position)).orElse(false);
  }

  public Cell withBounds(Bounds next) {
    return new Cell(id, Optional.of(next), anchors, owners, imported, pose,
        gateShut, placeholder, card, board);
  }

  /** Adds an anchor, replacing one of its type on the same spot, and the
   * oldest of its type once the type's maximum is reached. */
  public Cell withAnchor(Anchor anchor) {
    // First removes any anchor of the same type on the same block, so placing twice on one spot
    // replaces rather than duplicates.
    List<Anchor> next = new ArrayList<>(anchors);
    next.removeIf(a -> a.isAt(anchor.at()) && a.type() == anchor.type());
    List<Anchor> same = next.stream()
        .filter(a -> a.type() == anchor.type()).toList();
    // Counted after that removal; with a maximum of 2 and two anchors already present, the first
    // is dropped, leaving two after the add.
    if (same.size() >= anchor.type().max()) {
      next.remove(same.getFirst());
    }
    // Appended at the end, so the new anchor is the newest of its type.
    next.add(anchor);
    return new Cell(id, bounds, next, owners, imported, pose, gateShut,
        placeholder, card, board);
  }

  public Cell withoutAnchors(AnchorType type) {
    List<Anchor> next = new ArrayList<>(anchors);
    next.removeIf(a -> a.type() == type);
    return new Cell(id, bounds, next, owners, imported, pose, gateShut,
        placeholder, card, board);
  }

  /**
   * The constructor copies next, so the caller may keep changing its own list.
   */
  public Cell withAnchors(List<Anchor> next) {
    return new Cell(id, bounds, next, owners, imported, pose, gateShut,
        placeholder, card, board);
  }

  public Cell withOwner(int season, Optional<PlayerId> owner) {
    // An empty owner removes that season's entry instead of storing a null.
    Map<Integer, PlayerId> next = new HashMap<>(owners);
    owner.ifPresentOrElse(o -> next.put(season, o),
        () -> next.remove(season));
    return new Cell(id, bounds, anchors, next, imported, pose, gateShut,
        placeholder, card, board);
  }

  public Cell withPose(Optional<String> next) {
    return new Cell(id, bounds, anchors, owners, imported, next, gateShut,
        placeholder, card, board);
  }

  public Cell withGateShut(boolean shut) {
    return new Cell(id, bounds, anchors, owners, imported, pose, shut,
        placeholder, card, board);
  }

  public Cell withImported(boolean value) {
    return new Cell(id, bounds, anchors, owners, value, pose, gateShut,
        placeholder, card, board);
  }

  public Cell withPlaceholder(boolean value) {
    return new Cell(id, bounds, anchors, owners, imported, pose, gateShut,
        value, card, board);
  }

  public Cell withCard(List<String> lines) {
    return new Cell(id, bounds, anchors, owners, imported, pose, gateShut,
        placeholder, lines, board);
  }

  public Cell withBoard(OptionalInt season) {
    return new Cell(id, bounds, anchors, owners, imported, pose, gateShut,
        placeholder, card, season);
  }
}
