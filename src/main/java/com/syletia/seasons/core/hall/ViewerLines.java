/*
 * Keeps, under each registered standings board, a text line visible only to one viewer that shows
 * that viewer's own rank and value. Boards are registered with standings and dropped with forget
 * or clear. tick runs repeatedly and checks every board against every online player. It stores
 * each spawned entity and its plain text in shown, so an unchanged line is never respawned. forget
 * and clear remove the spawned entities before they drop their records.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.snapshot.Measures;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

final class ViewerLines {
  static final String TAG = "hall-viewer/";
  /**
   * Cap on display spawns per tick, shared by all boards, so many viewers arriving at once are
   * served over several ticks.
   */
  static final int PER_TICK = 3;
  static final double BELOW = 1.15;

  private record Board(Position at, int top, Measures.Board standings,
      BiFunction<Long, Messages, String> number, double scale, boolean fixed) implements BoardView {}

  private record Line(UUID entity, String text) {}

  interface BoardView {
    int top();
    Measures.Board standings();
    BiFunction<Long, Messages, String> number();
  }

  private final Platform platform;
  private final Map<String, Board> boards = new HashMap<>();

  /**
   * Per display name, the line each viewer currently sees. The text is kept plain so tick can
   * compare it with the newly rendered line.
   */
  private final Map<String, Map<PlayerId, Line>> shown = new HashMap<>();

  ViewerLines(Platform platform) {
    this.platform = platform;
  }

  void standings(String display, Position at, int top, Measures.Board standings,
      BiFunction<Long, Messages, String> number, double scale, boolean fixed) {
    boards.put(display, new Board(at, top, standings, number, scale, fixed));
  }

  void forget(String display) {
    boards.remove(display);
    Map<PlayerId, Line> lines = shown.remove(display);
    if (lines != null) lines.values().forEach(line -> platform.displays().remove(line.entity()));
  }

  void clear() {
    for (Map<PlayerId, Line> lines : shown.values()) {
      lines.values().forEach(line -> platform.displays().remove(line.entity()));
    }
    shown.clear();
    boards.clear();
  }

  void tick(Messages messages, int radius) {
    Collection<PlayerRef> online = platform.players().online();
    int budget = PER_TICK;
    for (Map.Entry<String, Board> entry : boards.entrySet()) {
      String display = entry.getKey();
      Board board = entry.getValue();
      Map<PlayerId, Line> lines = shown.computeIfAbsent(display, d -> new HashMap<>());
      // Viewers in range who have a standing this tick. Every other entry in lines is removed
      // after the loop.
      Set<PlayerId> keep = new HashSet<>();
      for (PlayerRef viewer : online) {
        Position where = platform.players().position(viewer.id());
        if (!near(where, board.at(), radius)) continue;
        Optional<Message> text = line(viewer.id(), board, messages);
        if (text.isEmpty()) continue;
        keep.add(viewer.id());
        String plain = Messages.plain(text.get());
        Line was = lines.get(viewer.id());
        if (was != null && was.text().equals(plain)) continue;
        // Once the budget is spent the viewer still goes into keep, so their old line survives and
        // is redrawn on a later tick.
        if (budget <= 0) continue;
        budget--;
        if (was != null) platform.displays().remove(was.entity());
        Position at = board.at();
        // Centred on the block and lowered by BELOW times the scale, capped at 1. blockY 64 at
        // scale 1 gives 65 + 1.5 - 1.15 = 65.35, and scale 0.5 gives 65.925.
        Position under = new Position(at.dimension(), at.blockX() + 0.5,
            (at.blockY() + 1) + 1.5 - BELOW * Math.min(1.0, board.scale()),
            at.blockZ() + 0.5, at.yaw(), 0.0f);
        Optional<UUID> drawn = platform.displays().spawnTextFor(viewer.id(), under, text.get(),
            TAG + display, board.scale(), board.fixed());
        // A failed spawn leaves no record, so the next tick finds no previous line and tries
        // again.
        if (drawn.isPresent()) lines.put(viewer.id(), new Line(drawn.get(), plain));
        else lines.remove(viewer.id());
      }

      lines.entrySet().removeIf(e -> {
        if (keep.contains(e.getKey())) return false;
        platform.displays().remove(e.getValue().entity());
        return true;
      });
    }
  }

  /**
   * Finds the viewer in the full standings list and formats the value with the board's number
   * function. rank is the 1-based position in the shown list, so with top 10 the tenth shown entry
   * gets the top message and the eleventh does not. Empty means the viewer has no standing and
   * gets no line.
   */
  static Optional<Message> line(PlayerId viewer, BoardView board, Messages messages) {
    List<Measures.Standing> standings = board.standings().standings();
    Optional<Measures.Standing> mine = standings.stream()
        .filter(s -> s.id().equals(viewer)).findFirst();
    if (mine.isEmpty()) return Optional.empty();
    String value = board.number().apply(mine.get().value(), messages);
    if (mine.get().hidden()) {
      return Optional.of(messages.get("hof.display.you-hidden", "value", value));
    }
    int rank = board.standings().shown().indexOf(mine.get()) + 1;
    if (rank <= board.top()) {
      return Optional.of(messages.get("hof.display.you-top",
          "rank", Integer.toString(rank), "value", value));
    }
    return Optional.of(messages.get("hof.display.you",
        "rank", Integer.toString(rank), "value", value));
  }

  /**
   * Three-dimensional distance from nested hypot, within one dimension only. dx 3 and dz 4 give 5,
   * then dy 12 gives 13, which is near for radius 13 but not 12.
   */
  private static boolean near(Position viewer, Position at, int radius) {
    return viewer.dimension().equals(at.dimension())
        && Math.hypot(Math.hypot(viewer.x() - at.x(), viewer.z() - at.z()),
            viewer.y() - at.y()) <= radius;
  }
}
