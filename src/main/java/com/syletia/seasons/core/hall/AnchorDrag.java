/*
 * Lets admins reposition a cell's anchors, either by carrying one with the wand or by typing a
 * target with a command. The only state is the held map: pickUp puts an entry there with no turn,
 * turn adds to that turn, and outlines previews where the anchor would land. place and moveCommand
 * both end in move, which checks the cell's bounds and the gallery rules before saving through the
 * hall service and reporting the result through CellEdits. A held entry is removed only when move
 * reports that the anchor is done with, so a refused placement leaves the player still holding it.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Positions;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Displays;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Moving a cell's anchors: picked up and put down with the wand, or moved
 * and listed with the {@code hof cell anchor move} and
 * {@code hof cell anchors} commands.
 */
public final class AnchorDrag {
  /** How far away the targeted block may be when showing the outline. */
  private static final int REACH = 8;

  private final Platform platform;
  private final ConfigHolder config;
  /**
   * Resolves cell keys to their gallery and cell, and saves the changed gallery.
   */
  private final HallService hall;
  /**
   * Receives each save result together with the message to show when it succeeds.
   */
  private final CellEdits edits;

  /** What someone holds, the cell it belongs to and the extra turn given
   * to it, in degrees. */
  private record Held(String cell, Anchor anchor, float turn) {
    /**
     * The turn accumulates without any bound; three steps of 45 give 135, and one step of -1 after
     * that gives 90.
     */
    Held turned(float by) {
      return new Held(cell, anchor, turn + by);
    }
  }

  /**
   * Keyed by player, so each player holds at most one anchor and a new pickUp replaces the old
   * one.
   */
  private final Map<PlayerId, Held> held = new HashMap<>();

  public AnchorDrag(Platform platform, ConfigHolder config, HallService hall,
                    CellEdits edits) {
    this.platform = platform;
    this.config = config;
    this.hall = hall;
    this.edits = edits;
  }

  /** Whether this player holds an anchor. */
  public boolean holding(PlayerId player) {
    return held.containsKey(player);
  }

  /** An outline of what this player holds, at the spot it would land.
   * Empty when they hold nothing or look at no block in reach. */
  public List<Displays.Outline> outlines(PlayerId player) {
    Held now = held.get(player);
    if (now == null) return List.of();
    // Looks only as far as REACH blocks; beyond that no outline is shown.
    Optional<Position> looked = platform.players().targetBlock(player, REACH);
    if (looked.isEmpty()) return List.of();
    AnchorType type = now.anchor().type();
    Position spot = spot(looked.get(), type);
    // Marked bad where it would fall outside the cell's bounds.
    boolean fits = hall.resolve(now.cell()) instanceof HallService.Resolved.Found found
        && found.ref().cell().bounds()
        .map(bounds -> bounds.contains(spot)).orElse(false);
    // A figure takes two blocks, everything else one.
    Position top = Position.of(spot.dimension(), spot.blockX(),
        spot.blockY() + (type == AnchorType.FIGURE ? 1 : 0), spot.blockZ());
    // The outline runs from the spot's block corner to top, and is labelled "ghost" or "bad" along
    // with the anchor type id.
    return List.of(new Displays.Outline(
        Position.of(spot.dimension(), spot.blockX(), spot.blockY(), spot.blockZ()),
        top, fits ? "ghost" : "bad", Optional.of(type.id())));
  }

  /** Starts holding an anchor of the given cell. */
  public void pickUp(PlayerId player, HallService.CellRef ref, Anchor anchor) {
    // Starts with a turn of 0 and silently replaces anything the player already held.
    held.put(player, new Held(ref.key(), anchor, 0));
    tell(player, messages().get("hof.drag.holding",
        "cell", ref.key(), "type", anchor.type().id()));
  }

  /** The cell this player holds something of. */
  Optional<String> heldCell(PlayerId player) {
    // Empty when the player holds nothing.
    return Optional.ofNullable(held.get(player)).map(Held::cell);
  }

  /** Lets go of what was held, without putting it down or saying so. */
  void drop(PlayerId player) {
    held.remove(player);
  }

  /** Turns what is held by 45 degrees a step, and shows the new heading on
   * the action bar. */
  public void turn(PlayerId player, int steps) {
    Held now = held.get(player);
    if (now == null) return;
    // steps may be negative; -2 turns back by 90 degrees.
    Held next = now.turned(45f * steps);
    held.put(player, next);
    // The heading shown is the anchor's stored yaw plus the whole accumulated turn, passed through
    // Wand.facing and rounded; a yaw of 90 with a turn of 45 shows Wand.facing(135).
    platform.players().actionBar(player, messages().get("hof.drag.turned",
        "type", now.anchor().type().id(),
        "yaw", Integer.toString(Math.round(Wand.facing(
            now.anchor().at().yaw() + next.turn())))));
  }

  /** Gives up on what is held, leaving it where it was. */
  public void cancel(PlayerId player) {
    // The removed value tells whether anything was held, and only then is the player told.
    Held now = held.remove(player);
    if (now != null) {
      tell(player, messages().get("hof.drag.back",
          "cell", now.cell(), "type", now.anchor().type().id()));
    }
  }

  /** Puts what is held at {@code block} for archives and plaques, and
   * beside the clicked face for everything else. */
  public void place(PlayerId player, Position block, String face) {
    Held now = held.get(player);
    if (now == null) return;
    AnchorType type = now.anchor().type();
    // Follows the same rule that spot uses for outlines, except that the clicked face is used here
    // instead of always "up".
    Position spot = type == AnchorType.ARCHIVE
        || type == AnchorType.PLAQUE ? block : Wand.offset(block, face);
    // Replies from move go to the player's chat through the adapter that source builds.
    if (move(source(player), now.cell(), now.anchor(), spot,
        now.anchor().at().yaw() + now.turn())) {
      // On a refusal the entry stays, so the player can try another spot.
      held.remove(player);
    }
  }

  /** Moves an anchor of the cell to {@code spot}, its area along with it,
   * and saves the gallery. Refuses to put it outside the cell or where it
   * would add rule problems. Returns whether the anchor is done with: true
   * once moved, or when it is no longer in the cell. */
  boolean move(CommandSource source, String key, Anchor anchor, Position spot,
               float yaw) {
    // Only a Found result counts; any other result means the cell cannot be used.
    Optional<HallService.CellRef> ref =
        hall.resolve(key) instanceof HallService.Resolved.Found found
            ? Optional.of(found.ref()) : Optional.empty();
    if (ref.isEmpty()) {
      source.reply(messages().get("hof.no-cell", "cell", key));
      // false keeps a player's held entry, so the move can be retried.
      return false;
    }
    Cell cell = ref.get().cell();
    // indexOf relies on record equality, so if the anchor was changed in any way since it was
    // picked up, it is no longer found.
    int index = cell.anchors().indexOf(anchor);
    if (index < 0) {
      source.reply(messages().get("hof.drag.gone", "cell", key));
      // true because there is nothing left to hold, and place then drops the entry.
      return true;
    }
    // Snaps to block coordinates, keeps only the yaw through Wand.facing, and sets pitch to 0.
    Position at = new Position(spot.dimension(), spot.blockX(),
        spot.blockY(), spot.blockZ(),
        Wand.facing(yaw), 0);
    // Shifting by the block difference moves the area by the same amount, and withAt then sets the
    // exact new position; an anchor at x 10 moved to x 14 gives dx 4, so an area spanning 8..12
    // becomes 12..16.
    Anchor moved = anchor.movedBy(
        at.blockX() - anchor.at().blockX(),
        at.blockY() - anchor.at().blockY(),
        at.blockZ() - anchor.at().blockZ()).withAt(at);
    // A cell without bounds refuses every move.
    if (cell.bounds().isEmpty()
        || !GalleryRules.fits(cell.bounds().get(), moved)) {
      source.reply(messages().get("hof.drag.outside", "cell", key));
      return false;
    }
    // The anchor is replaced in place, so its position in the list, and therefore its #N number,
    // stays the same.
    List<Anchor> anchors = new ArrayList<>(cell.anchors());
    anchors.set(index, moved);
    Gallery next = ref.get().gallery().withCell(cell.withAnchors(anchors));
    // Only problems the gallery already had are allowed.
    if (!GalleryRules.check(next).stream().allMatch(
        GalleryRules.check(ref.get().gallery())::contains)) {
      // Reuses the outside message for rule problems.
      source.reply(messages().get("hof.drag.outside", "cell", key));
      return false;
    }
    // The result of hall.save goes to edits.saved, and true is returned after that hand-off.
    edits.saved(source, hall.save(next),
        messages().get("hof.drag.moved",
            "cell", key, "type", anchor.type().id(),
            "x", Integer.toString(at.blockX()),
            "y", Integer.toString(at.blockY()),
            "z", Integer.toString(at.blockZ())));
    return true;
  }

  /** The spot an outline stands at: the looked-at block for archives and
   * plaques, the block above it for anything else. */
  private Position spot(Position looked, AnchorType type) {
    // Everything except archives and plaques lands one block above the looked-at block.
    if (type == AnchorType.ARCHIVE || type == AnchorType.PLAQUE) return looked;
    return Wand.offset(looked, "up");
  }

  /** The commands for listing and moving anchors. */
  public CommandNode root() {
    // Both subcommands sit under "hof cell" and need the seasons.admin.hof permission; rest is
    // greedy and so takes every remaining word.
    return CommandNode.literal("hof")
        .then(CommandNode.literal("cell")
            .permission("seasons.admin.hof")
            .then(CommandNode.literal("anchors")
                .then(CommandNode.argument("cell", ArgumentType.id())
                    .executes(this::list)))
            .then(CommandNode.literal("anchor")
                .then(CommandNode.literal("move")
                    .then(CommandNode.argument("cell", ArgumentType.id())
                        .then(CommandNode.argument("rest", ArgumentType.greedy())
                            .executes(this::moveCommand)))))).build();
  }

  /**
   * Prints one line per anchor, numbered from one in the cell's order.
   */
  void list(CommandSource source, Arguments arguments) {
    Optional<HallService.CellRef> ref = cell(source, arguments.string("cell"));
    if (ref.isEmpty()) return;
    List<Anchor> anchors = ref.get().cell().anchors();
    if (anchors.isEmpty()) {
      source.reply(messages().get("hof.drag.none", "cell", ref.get().key()));
      return;
    }
    // Archives and trophies are numbered within their type.
    Map<AnchorType, Integer> counts = new HashMap<>();
    for (int i = 0; i < anchors.size(); i++) {
      Anchor anchor = anchors.get(i);
      // n is the count of this type so far, including this anchor; the third archive shows
      // "archive #3" while its line number counts all anchors.
      int n = counts.merge(anchor.type(), 1, Integer::sum);
      boolean many = anchor.type() == AnchorType.ARCHIVE
          || anchor.type() == AnchorType.TROPHY;
      // The facing variant of the message is chosen only when a facing is present; otherwise
      // facing is passed as an empty string.
      source.reply(messages().get(
          anchor.facing().isPresent() ? "hof.drag.line-facing" : "hof.drag.line",
          "facing", anchor.facing().map(PlaqueFit.Facing::id).orElse(""),
          "n", Integer.toString(i + 1),
          "type", anchor.type().id() + (many ? " #" + n : ""),
          "x", Integer.toString(anchor.at().blockX()),
          "y", Integer.toString(anchor.at().blockY()),
          "z", Integer.toString(anchor.at().blockZ())));
    }
  }

  /** {@code anchor move CELL TYPE [#N] PLACE} — moves one anchor to where
   * the rest of the line points. Without a number, the first of the type
   * is moved. */
  void moveCommand(CommandSource source, Arguments arguments) {
    Optional<HallService.CellRef> ref = cell(source, arguments.string("cell"));
    if (ref.isEmpty()) return;
    List<String> words = Words.of(arguments.string("rest"));
    // An empty rest, or a first word that is not a known type, gives the unknown-anchor reply.
    Optional<AnchorType> type = words.isEmpty()
        ? Optional.empty() : AnchorType.of(words.getFirst());
    if (type.isEmpty()) {
      source.reply(messages().get("hof.cell.unknown-anchor"));
      return;
    }
    // skip is how many words come before the place text: the type alone, or the type and "#N".
    int skip = 1;
    int which = 1;
    if (words.size() > 1 && words.get(1).startsWith("#")) {
      // A non-numeric "#abc" becomes -1, which nth rejects, so the reply is no-such with n -1.
      which = number(words.get(1).substring(1));
      skip = 2;
    }
    Optional<Anchor> anchor = nth(ref.get().cell(), type.get(), which);
    if (anchor.isEmpty()) {
      source.reply(messages().get("hof.drag.no-such",
          "cell", ref.get().key(), "type", type.get().id(),
          "n", Integer.toString(which)));
      return;
    }
    // Only a player gives an origin; from any other source the origin stays empty.
    Optional<Position> origin = source.player()
        .map(player -> platform.players().position(player));
    // The place words are read together with the gallery's dimension and the anchor's current yaw.
    Positions.Read read = Positions.typed(
        String.join(" ", words.subList(skip, words.size())), origin,
        ref.get().gallery().dimension(), anchor.get().at().yaw());
    // The yaw passed to move comes from the parsed position; any other read is taken as Failed and
    // its message key is sent.
    if (read instanceof Positions.Read.Block found) {
      move(source, ref.get().key(), anchor.get(), found.block(),
          found.block().yaw());
    } else {
      source.reply(messages().get(
          ((Positions.Read.Failed) read).messageKey()));
    }
  }

  /** The n-th anchor of that type, counting from one, in the order the cell
   * holds them. */
  static Optional<Anchor> nth(Cell cell, AnchorType type, int n) {
    // The filter keeps the cell's order, matching the numbering that list shows.
    List<Anchor> of = cell.anchors().stream()
        .filter(anchor -> anchor.type() == type).toList();
    // Zero, negative or too-large n gives empty; with two archives, n 3 is empty.
    return n >= 1 && n <= of.size() ? Optional.of(of.get(n - 1)) : Optional.empty();
  }

  /**
   * Replies no-cell itself, so callers only need to return on empty.
   */
  private Optional<HallService.CellRef> cell(CommandSource source, String key) {
    if (hall.resolve(key) instanceof HallService.Resolved.Found found) {
      return Optional.of(found.ref());
    }
    source.reply(messages().get("hof.no-cell", "cell", key));
    return Optional.empty();
  }

  /**
   * Returns -1 for anything that is not an integer, and -1 is never a valid #N.
   */
  private static int number(String word) {
    try {
      return Integer.parseInt(word);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * Adapts a player to a CommandSource, so move can serve both the wand and commands.
   */
  private CommandSource source(PlayerId player) {
    return new CommandSource() {
      @Override public Optional<PlayerId> player() {
        return Optional.of(player);
      }

      @Override public void reply(Message message) {
        AnchorDrag.this.tell(player, message);
      }
    };
  }

  private void tell(PlayerId player, Message message) {
    platform.players().sendMessage(player, message);
  }

  /**
   * Read from the config holder on every call instead of being kept.
   */
  private Messages messages() {
    return config.get().messages();
  }
}
