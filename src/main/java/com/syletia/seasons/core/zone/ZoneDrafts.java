/*
 * Holds unsaved draft zones by id, remembers which draft each player last touched, and tracks one
 * shape per player being walked out corner by corner. Once start() is called, a repeating global
 * task runs mark() every second. For each online player, mark() draws dots along the walked
 * outline, or along the polygon of their last draft, near where they stand. These are capped by
 * distance and count. remove() and left() clear the per-player maps so that stale pointers are not
 * kept.
 */
package com.syletia.seasons.core.zone;

import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/**
 * Draft zones kept in memory, and the shapes players are walking out,
 * with their outlines marked for them once a second.
 */
public final class ZoneDrafts {
  private static final Duration TICK = Duration.ofSeconds(1);

  /** How far from the player, in blocks, outline marks are shown. */
  private static final int SEEN = 48;

  /** Most marks sent to a player at once. */
  private static final int MAX_MARKS = 400;

  private final Platform platform;
  /**
   * Sorted by id, so all() and ids() come out in id order.
   */
  private final Map<String, Zone> drafts = new TreeMap<>();
  private final Map<PlayerId, Walk> walks = new HashMap<>();
  /** The draft each player last worked on. */
  private final Map<PlayerId, String> last = new HashMap<>();
  private @Nullable ScheduledTask ticker;

  /** A shape being walked out corner by corner. */
  public record Walk(
      String id,
      String dimension,
      List<ZoneShape.Corner> corners,
      OptionalInt minY,
      OptionalInt maxY,
      boolean replace) {
    public Walk {
      corners = List.copyOf(corners);
    }

    Walk with(ZoneShape.Corner corner) {
      List<ZoneShape.Corner> next = new ArrayList<>(corners);
      next.add(corner);
      return new Walk(id, dimension, next, minY, maxY, replace);
    }

    Walk back() {
      // Dropping the last corner of an empty walk leaves it empty and does not fail.
      return new Walk(id, dimension, corners.subList(0, Math.max(0, corners.size() - 1)), minY, maxY, replace);
    }
  }

  public ZoneDrafts(Platform platform) {
    this.platform = platform;
  }

  /** Begin marking outlines for their players. */
  public void start() {
    ticker = platform.scheduler().runGlobalRepeating(TICK, this::mark);
  }

  /** Stop marking outlines. */
  public void stop() {
    if (ticker != null) {
      ticker.cancel();
      ticker = null;
    }
  }

  public List<Zone> all() {
    return List.copyOf(drafts.values());
  }

  public Collection<String> ids() {
    return List.copyOf(drafts.keySet());
  }

  public Optional<Zone> find(String id) {
    return Optional.ofNullable(drafts.get(id));
  }

  void put(Optional<PlayerId> by, Zone zone) {
    drafts.put(zone.id(), zone);
    by.ifPresent(player -> last.put(player, zone.id()));
  }

  boolean remove(String id) {
    // Clears every player's pointer to the removed draft before the draft itself goes.
    last.values().removeIf(id::equals);
    return drafts.remove(id) != null;
  }

  /** The player's last draft, or else the only draft there is. */
  Optional<String> latest(Optional<PlayerId> by) {
    // For example, if a player's last draft was removed, they get the only remaining draft when
    // exactly one exists, and otherwise nothing.
    Optional<String> theirs = by.map(last::get).filter(drafts::containsKey);
    return theirs.isPresent()
        ? theirs
        : drafts.size() == 1 ? drafts.keySet().stream().findFirst() : Optional.empty();
  }

  public Optional<Walk> walk(PlayerId player) {
    return Optional.ofNullable(walks.get(player));
  }

  void begin(PlayerId player, Walk walk) {
    walks.put(player, walk);
  }

  /** A corner at {@code at}'s column, onto {@code player}'s walked shape; at most 64. */
  public Optional<Walk> corner(PlayerId player, Position at) {
    Walk walk = walks.get(player);
    // Corners are only taken while the player is in the walk's dimension. Otherwise the walk is
    // left unchanged.
    if (walk == null || !walk.dimension().equals(at.dimension())) return Optional.empty();
    if (walk.corners().size() >= 64) return Optional.empty();
    // Each corner sits at the centre of the block column, e.g. block (10, -3) gives corner (10.5,
    // -2.5).
    Walk next = walk.with(new ZoneShape.Corner(at.blockX() + 0.5, at.blockZ() + 0.5));
    walks.put(player, next);
    return Optional.of(next);
  }

  Optional<Walk> back(PlayerId player) {
    Walk walk = walks.get(player);
    if (walk == null) return Optional.empty();
    Walk next = walk.back();
    walks.put(player, next);
    return Optional.of(next);
  }

  Optional<Walk> finish(PlayerId player) {
    // Finishing takes the walk out of the map, so a later corner() call for this player returns
    // empty until a new walk begins.
    return Optional.ofNullable(walks.remove(player));
  }

  public void left(PlayerId player) {
    walks.remove(player);
    last.remove(player);
  }

  /** Mark for each online player the shape they are walking, or else their last draft. */
  void mark() {
    for (PlayerRef admin : platform.players().online()) {
      PlayerId id = admin.id();
      // A walk in progress wins over the last draft.
      List<ZoneShape.Corner> corners = null;
      Walk walk = walks.get(id);
      Position at = platform.players().position(id);
      // A walk in another dimension falls through to the last draft. A draft is only drawn if it
      // is a polygon in the player's current dimension.
      if (walk != null && walk.dimension().equals(at.dimension())) {
        corners = walk.corners();
      } else {
        Zone draft = Optional.ofNullable(last.get(id))
            .map(drafts::get)
            .orElse(null);
        if (draft != null && draft.dimension().equals(at.dimension())
            && draft.shape() instanceof ZoneShape.Polygon polygon) {
          corners = polygon.corners();
        }
      }
      // Players with nothing to draw, or with no corners yet, are skipped and no marks are sent to
      // them.
      if (corners == null || corners.isEmpty()) continue;
      platform.players().marks(id, marks(corners, at));
    }
  }

  /**
   * Marks one block apart along the closed outline, within {@link #SEEN}
   * blocks of {@code at}, at most {@link #MAX_MARKS} of them.
   */
  static List<Position> marks(List<ZoneShape.Corner> corners, Position at) {
    List<Position> out = new ArrayList<>();
    for (int i = 0; i < corners.size(); i++) {
      ZoneShape.Corner a = corners.get(i);
      // The modulo joins the last corner back to the first, closing the outline.
      ZoneShape.Corner b = corners.get((i + 1) % corners.size());
      double length = Math.hypot(b.x() - a.x(), b.z() - a.z());
      // Two corners in the same place give one mark and no division by zero.
      if (length == 0) {
        add(out, a.x(), a.z(), at);
        continue;
      }
      // the player's position projected onto this side, as distance from a
      double along = ((at.x() - a.x()) * (b.x() - a.x()) + (at.z() - a.z()) * (b.z() - a.z())) / length;
      double from = Math.max(0, Math.floor(along - SEEN));
      double to = Math.min(length, along + SEEN);
      // The loop stops once the cap is reached, so later sides get no marks at all.
      for (double d = from; d <= to && out.size() < MAX_MARKS; d += 1) {
        add(out, a.x() + (b.x() - a.x()) * d / length, a.z() + (b.z() - a.z()) * d / length, at);
      }
    }
    return out;
  }

  private static void add(List<Position> out, double x, double z, Position at) {
    if (Math.hypot(x - at.x(), z - at.z()) <= SEEN && out.size() < MAX_MARKS) {
      // Marks float one block above the player's own height, whatever the ground level is at the
      // mark.
      out.add(Position.of(at.dimension(), x, at.y() + 1, z));
    }
  }
}
