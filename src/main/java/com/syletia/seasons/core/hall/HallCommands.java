/*
 * Builds the /hof command tree and runs the handlers its nodes point to: visiting and leaving the
 * hall, editing the hall layout, galleries, cells and links, admin teleports, claims and swaps,
 * imports, stamping and undo. Handlers resolve their arguments through shared helpers such as
 * gallery, cell, position, spot and typedBox, which reply to the sender themselves and return an
 * empty Optional on failure, so a handler just returns when one is empty. Edits build a new value
 * with a with-method, save it through HallService, and confirm it through CellEdits.saved once the
 * save future settles. Link commands, outlines, the pre-import step and the three undo handlers
 * are bound after construction and keep defaults until then. Replies to asynchronous reconcile,
 * render and import results are made on the platform's global scheduler.
 */
package com.syletia.seasons.core.hall;

import static com.syletia.seasons.core.command.ArgumentType.greedy;
import static com.syletia.seasons.core.command.ArgumentType.id;
import static com.syletia.seasons.core.command.ArgumentType.integer;
import static com.syletia.seasons.core.command.ArgumentType.word;
import static com.syletia.seasons.core.command.CommandNode.argument;
import static com.syletia.seasons.core.command.CommandNode.literal;

import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandHelp;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Positions;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.config.SeasonsConfig;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerRecord;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/** The /hof command tree and its handlers. */
public final class HallCommands {

  /**
   * Permission nodes the tree checks. The admin node guards the hall, gallery, cell, tp, wand,
   * sel, show, undo, stamp, reconcile, restore and import subtrees, while swap, claim and gate
   * each guard one player command. The link subtree uses its own literal node instead of any of
   * these.
   */
  public static final String PERMISSION_ADMIN = "seasons.admin.hof";
  public static final String PERMISSION_SWAP = "seasons.hof.swap";
  public static final String PERMISSION_CLAIM = "seasons.hof.claim";
  public static final String PERMISSION_GATE = "seasons.hof.gate";

  // The two words every gate command ends in.
  private static final String OPEN = "open";
  private static final String SHUT = "shut";

  /**
   * One or more whitespace characters, so a run of spaces or a tab between words counts as a
   * single gap.
   */
  private static final Pattern WORDS = Pattern.compile("\\s+");

  /** Splits typed argument text into words, ignoring the run of spaces a stray double space makes. */
  private static final class Splitter {

    /**
     * The text is trimmed first so leading spaces give no empty first word, and the filter drops
     * any empty word left. Blank text yields a zero-length array, and '  1  2 ' yields the two
     * words 1 and 2.
     */
    static String[] split(final String text) {
      return WORDS.splitAsStream(text.trim())
          .filter(word -> !word.isEmpty())
          .toArray(String[]::new);
    }
  }

  // Options of /hof import.
  private static final String DRY_RUN = "--dry-run";
  /**
   * Any other word beginning with two dashes aborts an import, and any word without them names a
   * single cell.
   */
  private static final String BACKED_UP = "--backed-up";

  /**
   * The dimension used when the sender is not a player, such as the console, and so has no
   * position to read a dimension from; galleryCreate, hallHub and linkAdd fall back to it.
   */
  private static final String OVERWORLD = "minecraft:overworld";

  // How far a player can reach: the span the server looks along when no position is given.
  private static final int REACH = 6;

  /**
   * Written to here only when a reconcile fails, so the console keeps the cause that the
   * operator's message leaves out.
   */
  private static final Logger LOG = SeasonsLog.get();

  private final Platform platform;
  private final ConfigHolder config;
  private final HallService hall;
  private final HallVisits visits;
  private final HallRenderer renderer;
  private final Reconciler reconciler;
  /**
   * Empty when no importer is available; importCells then tells the operator the archive is
   * unavailable, and both import commands stop before doing anything.
   */
  private final Optional<HallImporter> importer;
  private final PlayerStore players;
  private final CellEdits edits;
  private final Wand wand;
  /**
   * Empty means /hof stamp only replies that stamping is unavailable.
   */
  private final Optional<Stamper> stamper;
  private final CommandHelp help;
  /**
   * Null until bindLinks runs, and while null every link subcommand uses the older grammar handled
   * in this class. Once set, remove always delegates, list delegates when a filter is typed, and
   * add and to delegate only when their text matches the newer grammar.
   */
  private @Nullable LinkCommands linkCommands;

  /**
   * Only stores the collaborators. The bound hooks (link commands, outlines, pre-import step and
   * the undo handlers) keep their field defaults until their bind methods are called, so commands
   * work before binding, just with the fallback behaviour.
   */
  public HallCommands(
      final Platform platform,
      final ConfigHolder config,
      final HallService hall,
      final HallVisits visits,
      final HallRenderer renderer,
      final Reconciler reconciler,
      final Optional<HallImporter> importer,
      final PlayerStore players,
      final CellEdits edits,
      final Wand wand,
      final Optional<Stamper> stamper,
      final CommandHelp help) {
    this.platform = platform;
    this.config = config;
    this.hall = hall;
    this.visits = visits;
    this.renderer = renderer;
    this.reconciler = reconciler;
    this.importer = importer;
    this.players = players;
    this.edits = edits;
    this.wand = wand;
    this.stamper = stamper;
    this.help = help;
  }

  /**
   * Builds a fresh tree on each call. Where a node has both executes and an argument child, the
   * same handler runs with or without the optional argument, and the handler tells the two apart
   * through optionalString or values().containsKey.
   */
  public CommandNode root() {
    // Bare /hof and /hof <target> both run visit; on the bare form the target is absent, and visit
    // hands that empty Optional straight to HallVisits.
    return literal("hof")
        // The visitor's walk into the hall, and its way out again.
        .executes(this::visit)
        .then(
            literal("leave")
                .executes(this::leave)
        )
        .then(
            literal("gate")
                .permission(PERMISSION_GATE)
                .then(
                    argument("state", word())
                        .executes(this::ownerGate)
                )
        )

        .then(
            literal("hall")
                .permission(PERMISSION_ADMIN)
                // The hub's two corners, in either order.
                .then(
                    literal("hub")
                        .executes(this::hallHub)
                        .then(
                            argument("corners", greedy())
                                .executes(this::hallHub)
                        )
                )
                // Both come from the selection when nothing is typed.
                .then(
                    literal("spawn")
                        .executes(this::hallSpawn)
                        .then(
                            argument("at", greedy())
                                .suggests((source, typed) -> blockOrBox(typed))
                                .executes(this::hallSpawn)
                        )
                )
                .then(
                    literal("exit")
                        .executes(this::hallExit)
                        .then(
                            argument("at", greedy())
                                .suggests((source, typed) -> blockOrBox(typed))
                                .executes(this::hallExit)
                        )
                )
                .then(
                    literal("check")
                        .executes(this::hallCheck)
                )
        )

        // Links; the newer grammar goes to the link commands once they are bound.
        .then(
            literal("link")
                .then(
                    literal("add")
                        .permission("seasons.admin.links")
                        .then(
                            argument("link", word())
                                .executes(this::linkAdd)
                                .then(
                                    argument("rest", greedy())
                                        .executes(this::linkAdd)
                                )
                        )
                )
                .then(
                    literal("to")
                        .permission("seasons.admin.links")
                        .then(
                            argument("link", word())
                                .executes(this::linkTo)
                                .then(
                                    argument("at", greedy())
                                        .executes(this::linkTo)
                                )
                        )
                )
                .then(
                    literal("remove")
                        .permission("seasons.admin.links")
                        .then(
                            argument("link", word())
                                .executes(this::linkRemove)
                                .then(
                                    argument("options", greedy())
                                        .suggests((source, typed) -> List.of("--both", "--force"))
                                        .executes(this::linkRemove)
                                )
                        )
                )
                .then(
                    literal("list")
                        .permission("seasons.admin.links")
                        .executes(this::linkList)
                        .then(
                            argument("filter", greedy())
                                .suggests((source, typed) -> List.of("near", "world", "to"))
                                .executes(this::linkList)
                        )
                )
        )

        // Any other word names where to visit.
        .then(
            argument("target", word())
                .executes(this::visit)
        )

        .then(
            literal("gallery")
                .permission(PERMISSION_ADMIN)
                .then(
                    literal("create")
                        .then(
                            argument("gallery", word())
                                .then(
                                    argument("season", integer(1, Integer.MAX_VALUE))
                                        .executes(this::galleryCreate)
                                        // `--legacy` makes a legacy gallery.
                                        .then(
                                            argument("options", greedy())
                                                .suggests((source, typed) -> List.of("--legacy"))
                                                .executes(this::galleryCreate)
                                        )
                                )
                        )
                )
                .then(
                    literal("bounds")
                        .then(
                            argument("gallery", word())
                                .executes(this::galleryBounds)
                                .then(
                                    argument("corners", greedy())
                                        .executes(this::galleryBounds)
                                )
                        )
                )
                // Like bounds, bare reads the selection.
                .then(
                    literal("entry")
                        .then(
                            argument("gallery", word())
                                .executes(this::galleryEntry)
                                .then(
                                    argument("at", greedy())
                                        .suggests((source, typed) -> blockOrBox(typed))
                                        .executes(this::galleryEntry)
                                )
                        )
                )
                // Like bounds, bare reads the selection.
                .then(
                    literal("exit")
                        .then(
                            argument("gallery", word())
                                .executes(this::galleryExit)
                                .then(
                                    argument("at", greedy())
                                        .suggests((source, typed) -> blockOrBox(typed))
                                        .executes(this::galleryExit)
                                )
                        )
                )
                // One block inside the gallery, or `none` to clear it.
                .then(
                    literal("launch")
                        .then(
                            argument("gallery", word())
                                .executes(this::galleryLaunch)
                                .then(
                                    argument("at", greedy())
                                        .executes(this::galleryLaunch)
                                )
                        )
                )
                .then(
                    literal("gate")
                        .then(
                            argument("gallery", word())
                                .then(
                                    argument("state", word())
                                        .executes(this::galleryGate)
                                )
                        )
                )
                .then(
                    literal("info")
                        .then(
                            argument("gallery", word())
                                .executes(this::galleryInfo)
                        )
                )
        )

        .then(
            literal("cell")
                .permission(PERMISSION_ADMIN)
                // Without an id the cell takes the next free c-number.
                .then(
                    literal("new")
                        .then(
                            argument("gallery", word())
                                .executes(this::cellNew)
                                .then(
                                    argument("id", word())
                                        .executes(this::cellNew)
                                )
                        )
                )
                // The open-or-shut state of one plot, by id.
                .then(
                    literal("gate")
                        .then(
                            argument("cell", id())
                                .then(
                                    argument("state", word())
                                        .executes(this::cellGate)
                                )
                        )
                )
                // Bounds arrive like a gallery's from the selection, or typed whole.
                .then(
                    literal("bounds")
                        .then(
                            argument("cell", id())
                                .executes(this::cellBounds)
                                .then(
                                    argument("corners", greedy())
                                        .executes(this::cellBounds)
                                )
                        )
                )
                // The looked-at block by default.
                .then(
                    literal("anchor")
                        .then(
                            argument("cell", id())
                                .then(
                                    argument("type", word())
                                        .executes(this::cellAnchor)
                                        .then(
                                            argument("at", greedy())
                                                .executes(this::cellAnchor)
                                        )
                                )
                        )
                )
                .then(
                    literal("unanchor")
                        .then(
                            argument("cell", id())
                                .then(
                                    argument("type", word())
                                        // A number removes one anchor of the type; bare removes them all.
                                        .executes(this::cellUnanchor)
                                        .then(
                                            argument("which", greedy())
                                                .executes(this::cellUnanchor)
                                        )
                                )
                        )
                )
                .then(
                    literal("assign")
                        .then(
                            argument("cell", id())
                                .then(
                                    argument("player", word())
                                        .executes(this::cellAssign)
                                        .then(
                                            argument("season", integer(1, Integer.MAX_VALUE))
                                                .executes(this::cellAssign)
                                        )
                                )
                        )
                )
                .then(
                    literal("unassign")
                        .then(
                            argument("cell", id())
                                .executes(this::cellUnassign)
                                .then(
                                    argument("season", integer(1, Integer.MAX_VALUE))
                                        .executes(this::cellUnassign)
                                )
                        )
                )
                .then(
                    literal("info")
                        .then(
                            argument("cell", id())
                                .executes(this::cellInfo)
                        )
                )
        )

        // Admin teleports to named places.
        .then(
            literal("tp")
                .permission(PERMISSION_ADMIN)
                .then(
                    literal("hub")
                        .executes(this::tpHub)
                )
                .then(
                    literal("gallery")
                        .then(
                            argument("gallery", word())
                                .executes(this::tpGallery)
                        )
                )
                .then(
                    literal("cell")
                        .then(
                            argument("cell", id())
                                .executes(this::tpCell)
                        )
                )
                .then(
                    literal("player")
                        .then(
                            argument("player", word())
                                .executes(this::tpPlayer)
                        )
                )
                .then(
                    literal("link")
                        .then(
                            argument("link", word())
                                .executes(this::tpLink)
                        )
                )
        )

        .then(
            literal("wand")
                .permission(PERMISSION_ADMIN)
                .executes(this.wand::give)
                .then(
                    literal("mode")
                        .then(
                            argument("mode", word())
                                .executes(this.wand::mode)
                        )
                )
        )
        .then(
            literal("sel")
                .permission(PERMISSION_ADMIN)
                .then(
                    literal("pos1")
                        .executes((source, args) -> this.wand.selCorner(source, args, 1))
                        .then(
                            argument("at", greedy())
                                .executes((source, args) -> this.wand.selCorner(source, args, 1))
                        )
                )
                .then(
                    literal("pos2")
                        .executes((source, args) -> this.wand.selCorner(source, args, 2))
                        .then(
                            argument("at", greedy())
                                .executes((source, args) -> this.wand.selCorner(source, args, 2))
                        )
                )
                .then(
                    literal("info")
                        .executes(this.wand::selInfo)
                )
                .then(
                    literal("clear")
                        .executes(this.wand::selClear)
                )
        )
        .then(
            literal("show")
                .permission(PERMISSION_ADMIN)
                .then(
                    literal("on")
                        .executes((source, args) -> show(source, true))
                )
                .then(
                    literal("off")
                        .executes((source, args) -> show(source, false))
                )
        )
        .then(
            literal("undo")
                .permission(PERMISSION_ADMIN)
                .executes(this::undo)
        )
        .then(
            literal("stamp")
                .permission(PERMISSION_ADMIN)
                .then(
                    argument("template", word())
                        .then(
                            argument("gallery", word())
                                .then(
                                    argument("count", integer(1, 64))
                                        .executes(this::stamp)
                                        .then(
                                            argument("options", greedy())
                                                .executes(this::stamp)
                                        )
                                )
                        )
                )
        )

        .then(
            literal("claim")
                .permission(PERMISSION_CLAIM)
                .executes(this::claim)
                .then(
                    argument("cell", id())
                        .executes(this::claim)
                )
        )

        .then(
            literal("swap")
                .permission(PERMISSION_SWAP)
                .then(
                    argument("player", word())
                        .executes(this::swap)
                )
        )
        .then(
            literal("reconcile")
                .permission(PERMISSION_ADMIN)
                .then(
                    argument("gallery", word())
                        .executes(this::reconcile)
                )
        )
        .then(
            literal("restore")
                .permission(PERMISSION_ADMIN)
                .then(
                    argument("player", word())
                        .then(
                            argument("season", integer(1, Integer.MAX_VALUE))
                                .executes(this::restore)
                        )
                )
        )
        .then(
            literal("import")
                .permission(PERMISSION_ADMIN)
                .then(
                    literal("undo")
                        .then(
                            argument("gallery", word())
                                .executes(this::importUndo)
                                .then(
                                    argument("cell", id())
                                        .executes(this::importUndo)
                                )
                        )
                )
                .then(
                    argument("gallery", word())
                        .executes(this::importCells)
                        .then(
                            // `--dry-run` reports without importing; a cell id imports that cell
                            // alone; `--backed-up` confirms that a backup exists.
                            argument("options", greedy())
                                .executes(this::importCells)
                        )
                )
        )
        .build();
  }

  /** Creates a gallery for a season. */
  void galleryCreate(final CommandSource source, final Arguments arguments) {
    // Checks run in order: id format, an existing gallery with that id, then the config's left-out
    // galleries. Each failure replies and stops before anything is built or saved.
    final String id = arguments.string("gallery");
    final var season = arguments.integer("season");
    if (!GalleryFiles.ID.matcher(id).matches()) {
      source.reply(this.messages().get("hof.bad-id"));
      return;
    }
    if (this.hall.gallery(id).isPresent()) {
      source.reply(this.messages().get("hof.gallery.exists", "gallery", id));
      return;
    }
    if (this.config.get().galleriesLeftOut().containsKey(id)) {
      source.reply(this.messages().get("hof.gallery.left-out", "gallery", id));
      return;
    }
    // The new gallery takes the dimension the sender is standing in; a console sender gets the
    // overworld.
    final String dimension =
        source.player().map(player -> this.platform.players().position(player).dimension())
            .orElse(OVERWORLD);
    // Any word other than --legacy aborts the whole command, so '--legacy --big' creates nothing.
    // Repeating --legacy is harmless, since it only sets the flag again.
    var legacy = false;
    for (final String option : Splitter.split(arguments.optionalString("options").orElse(""))) {
      if (option.equals("--legacy")) {
        legacy = true;
      } else {
        source.reply(this.messages().get("hof.gallery.bad-option", "option", option));
        return;
      }
    }
    // Gallery.create gives the default kind, and withKind switches it to LEGACY only when the flag
    // was seen; the reply key follows the same flag.
    var made = Gallery.create(id, season, dimension);
    if (legacy) {
      made = made.withKind(Gallery.Kind.LEGACY);
    }
    // The overload with a hint key passes the help hint and its placeholders, which are shown once
    // the save has completed.
    this.saved(
        source,
        this.hall.save(made),
        this.messages().get(
            legacy ? "hof.gallery.created-legacy" : "hof.gallery.created",
            "gallery",
            id,
            "season",
            Integer.toString(season)
        )
        , "hof.gallery.create", "gallery", id);
  }

  /** Sets a gallery's footprint. */
  void galleryBounds(final CommandSource source, final Arguments arguments) {
    // An unknown id has already been answered by gallery, so an empty result just ends the
    // command.
    final var gallery = this.gallery(source, arguments);
    if (gallery.isEmpty()) {
      return;
    }
    // corners replies on its own failures; only a usable box reaches CellEdits.galleryBounds,
    // which does the saving and reporting.
    this.corners(source, arguments, gallery.get())
        .ifPresent(bounds -> this.edits.galleryBounds(source, gallery.get(), bounds));
  }

  /** The corners a bounds command carries: typed whole, or read off the wand. */
  private Optional<Bounds> corners(
      final CommandSource source,
      final Arguments arguments,
      final Gallery gallery
  ) {
    // Typed text wins unless it is blank or the word sel; both of those fall through to the wand
    // selection, so '/hof gallery bounds g sel' and '/hof gallery bounds g' behave alike.
    final var given = arguments.optionalString("corners");
    if (given.isPresent() && !given.get().isBlank() && !isSelection(given.get())) {
      // A typed box is read in the gallery's own dimension, so this path needs no dimension check.
      return this.typedBox(source, given.get(), gallery.dimension());
    }
    // A console sender has no player, so flatMap gives empty and the corners message is sent.
    final var selected = source.player().flatMap(this.wand::selection);
    if (selected.isEmpty()) {
      // No typed box and no selection.
      source.reply(this.messages().get("hof.cell.corners"));
      return Optional.empty();
    }
    if (!selected.get().dimension().equals(gallery.dimension())) {
      // The selection must lie in the gallery's dimension.
      source.reply(this.messages().get(
          "hof.wand.other-dimension",
          "dimension", selected.get().dimension(),
          "gallery", gallery.id(),
          "other", gallery.dimension()
      ));
      return Optional.empty();
    }
    return selected;
  }

  /** Sets a gallery's entry: one position, or two corners for an area. */
  void galleryEntry(final CommandSource source, final Arguments arguments) {
    // Reads the entry in one of three shapes: 'none' clears it, a box or the selection stores an
    // area with its min corner as the point, and anything else stores one position.
    final var gallery = this.gallery(source, arguments);
    if (gallery.isEmpty()) {
      return;
    }
    // When CellEdits.held reports true for this gallery the entry stays as it is and nothing is
    // saved.
    if (this.edits.held(source, gallery.get())) {
      return;
    }
    var typed = arguments.optionalString("at");
    // 'none' is checked before the selection fallback, so a marked selection cannot turn a clear
    // into an area.
    if (typed.map(String::trim).filter("none"::equals).isPresent()) {
      this.saved(
          source,
          this.hall.save(gallery.get().withoutEntry()),
          this.messages().get("hof.gallery.entry-none", "gallery", gallery.get().id())
      );
      return;
    }
    // A blank argument becomes 'sel' when the sender has a selection, with a notice; then
    // pointAtSelection warns if 'here' was typed while a selection is marked.
    typed = this.orSelection(source, typed);
    this.pointAtSelection(source, typed, "/hof gallery entry " + gallery.get().id());
    // Six or more words, or the selection, give an area; anything else one position.
    final Optional<Spot> spot;
    // Six words are two typed corners, and text starting with sel names the selection; both go
    // through spot, which can also carry a trailing yaw. Three words such as '1 2 3' count fewer
    // than six, so they are read as one position.
    final var words = typed.isPresent() ? Splitter.split(typed.get()).length : 0;
    if (typed.isPresent() && (words >= 6 || typed.get().trim().startsWith("sel"))) {
      spot = this.spot(source, typed, gallery.get().dimension());
    } else {
      // With nothing typed, position falls back to the looked-at block and turns it to face the
      // sender.
      spot = this.position(source, typed, gallery.get().dimension())
          .map(at -> new Spot(at, Optional.empty()));
    }
    if (spot.isEmpty()) {
      return;
    }
    final Position at = spot.get().point();
    final var area = spot.get().area();
    // The reply key follows what was stored: entry-area lists both corners of the area, entry
    // names the single block.
    this.saved(
        source,
        this.hall.save(gallery.get().withEntry(at, area)),
        area.isPresent()
            ? this.messages().get("hof.gallery.entry-area", with(
            areaText(area.get()),
            "gallery",
            gallery.get().id()
        ))
            : this.messages().get(
            "hof.gallery.entry",
            place("gallery", gallery.get().id(), at)
        )
    );
  }

  /** Sets a gallery's exit: one position, or an area. */
  void galleryExit(final CommandSource source, final Arguments arguments) {
    // Same shapes as the entry, except that the area path needs six or more words or exactly the
    // word sel, and there is no 'none' to clear an exit.
    final var gallery = this.gallery(source, arguments);
    if (gallery.isEmpty()) {
      return;
    }
    if (this.edits.held(source, gallery.get())) {
      return;
    }
    // A blank argument becomes 'sel' when a selection is marked, so a bare command with a
    // selection stores an area.
    var typed = this.orSelection(source, arguments.optionalString("at"));
    this.pointAtSelection(source, typed, "/hof gallery exit " + gallery.get().id());
    final var words = typed.isPresent() ? Splitter.split(typed.get()).length : 0;
    if (typed.isPresent() && (words >= 6 || typed.get().trim().equals("sel"))) {
      final var spot = this.spot(source, typed, gallery.get().dimension());
      if (spot.isEmpty()) {
        return;
      }
      final var area = spot.get().area().orElseThrow();
      // An area exit is stored through withExitArea and reported by its two corners.
      this.saved(
          source,
          this.hall.save(gallery.get().withExitArea(area)),
          this.messages().get(
              "hof.gallery.exit-area",
              with(areaText(area), "gallery", gallery.get().id())
          )
      );
      return;
    }
    // Anything that is not an area is read as one block, the looked-at one when nothing was typed.
    final var at = this.position(source, typed, gallery.get().dimension());
    if (at.isEmpty()) {
      return;
    }
    this.saved(
        source,
        this.hall.save(gallery.get().withExit(at.get())),
        this.messages().get("hof.gallery.exit", place("gallery", gallery.get().id(), at.get()))
    );
  }

  /** Sets or clears a gallery's launch point. */
  void galleryLaunch(final CommandSource source, final Arguments arguments) {
    // Sets or clears the launch point; unlike entry and exit it takes one block only and has no
    // selection fallback.
    final var gallery = this.gallery(source, arguments);
    if (gallery.isEmpty()) {
      return;
    }
    final var held = gallery.get();
    if (this.edits.held(source, held)) {
      return;
    }
    // 'none' clears the launch point before any position is read or checked against the gallery.
    if (arguments.optionalString("at").map(String::trim).filter("none"::equals).isPresent()) {
      this.saved(
          source,
          this.hall.save(held.withLaunch(Optional.empty())),
          this.messages().get("hof.gallery.no-launch", "gallery", held.id())
      );
      return;
    }
    // With nothing typed the looked-at block is used, in the gallery's dimension.
    final var at = this.position(source, arguments.optionalString("at"), held.dimension());
    if (at.isEmpty()) {
      return;
    }
    // The launch point must lie inside the gallery.
    if (!held.contains(at.get())) {
      source.reply(this.messages().get("hof.gallery.launch-outside", "gallery", held.id()));
      return;
    }
    // withLaunch takes the whole Optional, the same call that clears the point with
    // Optional.empty().
    this.saved(
        source,
        this.hall.save(held.withLaunch(at)),
        this.messages().get("hof.gallery.launch", place("gallery", held.id(), at.get()))
    );
  }

  /** Every cell in a gallery with its owner. */
  void galleryInfo(final CommandSource source, final Arguments arguments) {
    // Sends one header line and then one line per cell.
    final var gallery = this.gallery(source, arguments);
    if (gallery.isEmpty()) {
      return;
    }
    final var held = gallery.get();
    final int season = held.season();
    // A cell counts as free when it has no owner for the gallery's own season; owners recorded for
    // other seasons do not count.
    final long free = held.cells().stream().filter(cell -> cell.owner(season).isEmpty()).count();
    source.reply(this.messages().get(
        "hof.gallery.info",
        "gallery", held.id(),
        "season", Integer.toString(season),
        "cells", Integer.toString(held.cells().size()),
        "free", Long.toString(free)
    ));
    // Cells are listed in the gallery's cell order; an owner is shown by name through name(), and
    // a free cell by the hof.gallery.free text.
    for (final var cell : held.cells()) {
      final var owner = cell.owner(season)
          .map(this::name)
          .orElseGet(() -> this.messages().text("hof.gallery.free"));
      source.reply(this.messages().get(
          "hof.gallery.info-cell",
          "cell", cell.id(),
          "owner", owner
      ));
    }
  }

  /** The first free "cN", counting up from 1. */
  private static String nextCellId(final Gallery gallery) {
    // Counts up from 1 and returns at the first gap, so with c1 and c2 taken and c3 missing it
    // returns c3 even when c4 exists; the loop ends because a gallery holds a finite number of
    // cells.
    for (int i = 1; ; i++) {
      final var id = "c" + i;
      if (gallery.cell(id).isEmpty()) {
        return id;
      }
    }
  }

  /** Reads the open-or-shut word of a gate command. */
  private Optional<Boolean> shut(final CommandSource source, final Arguments arguments) {
    // Matching is exact and case-sensitive, so 'Open' is refused with the open-or-shut message.
    final String state = arguments.string("state");
    if (!state.equals(OPEN) && !state.equals(SHUT)) {
      source.reply(this.messages().get("hof.gate.open-or-shut"));
      return Optional.empty();
    }
    // Returns true for shut and false for open, which withGateShut takes directly.
    return Optional.of(state.equals(SHUT));
  }

  /** Sets one plot's own open-or-shut state. */
  void cellGate(final CommandSource source, final Arguments arguments) {
    // The state word is only read once the cell resolved, so an unknown cell gets one reply rather
    // than two; an empty shut covers both failures, and found is present whenever shut is.
    final var found = this.cell(source, arguments);
    final var shut = found.isEmpty() ? Optional.<Boolean>empty() : this.shut(source, arguments);
    if (shut.isEmpty()) {
      return;
    }
    final var ref = found.get();
    this.saved(
        source,
        this.hall.save(ref.gallery().withCell(ref.cell().withGateShut(shut.get()))),
        this.messages().get(shut.get() ? "hof.gate.shut" : "hof.gate.opened", "cell", ref.key())
    );
  }

  /** Sets every plot of a gallery at once. */
  void galleryGate(final CommandSource source, final Arguments arguments) {
    // As in cellGate, the state is only read for a known gallery, so found is present whenever
    // shut is.
    final var found = this.gallery(source, arguments);
    final var shut = found.isEmpty() ? Optional.<Boolean>empty() : this.shut(source, arguments);
    if (shut.isEmpty()) {
      return;
    }
    // Every cell is rewritten with the same state and folded into one gallery value, so the
    // gallery is saved once for all its cells.
    var next = found.get();
    for (final var cell : found.get().cells()) {
      next = next.withCell(cell.withGateShut(shut.get()));
    }
    this.saved(
        source,
        this.hall.save(next),
        this.messages().get(
            shut.get() ? "hof.gate.all-shut" : "hof.gate.all-open",
            "gallery", next.id()
        )
    );
  }

  /** Opens or shuts the sender's own plot, from wherever a player stands. */
  void ownerGate(final CommandSource source, final Arguments arguments) {
    // Needs a player because the plot is found through the sender's own ownership.
    if (source.player().isEmpty()) {
      source.reply(this.messages().get("hof.player-only"));
      return;
    }
    final var shut = this.shut(source, arguments);
    if (shut.isEmpty()) {
      return;
    }
    // Only the newest season gallery in which the player owns a cell is considered. The access and
    // gate filter runs after findFirst, so when that newest cell has no gate or its gallery is not
    // under gate access, an older cell is not tried and the reply is no-cell.
    final var player = source.player().get();
    // Newest season first.
    final var mine = this.hall.galleries().stream()
        // Season galleries only.
        .filter(g -> g.kind() == Gallery.Kind.SEASON)
        .sorted(Comparator.comparingInt(Gallery::season).reversed())
        .flatMap(g -> g.cellOf(player).map(cell -> new HallService.CellRef(g, cell)).stream())
        .findFirst()
        // Only a cell with a gate, in a gallery under gate access.
        .filter(ref -> ref.gallery().access(this.config.get().config()) == SeasonsConfig.CellAccess.GATE
            && ref.cell().gate().isPresent());
    if (mine.isEmpty()) {
      source.reply(this.messages().get("hof.gate.no-cell"));
      return;
    }
    final var ref = mine.get();
    // Saves the whole gallery with the one cell's gate state changed; the reply names no cell.
    this.saved(
        source,
        this.hall.save(ref.gallery().withCell(ref.cell().withGateShut(shut.get()))),
        this.messages().get(shut.get() ? "hof.gate.own-shut" : "hof.gate.own-open")
    );
  }

  /**
   * Replies and returns true when the hall is left out, so hall and link edits begin with this
   * check and stop on true.
   */
  private boolean hallLeftOut(final CommandSource source) {
    if (this.hall.hallLeftOut()) {
      source.reply(this.messages().get("hof.hall.left-out"));
      return true;
    }
    return false;
  }

  /** Sets the hall's hub box. */
  void hallHub(final CommandSource source, final Arguments arguments) {
    if (this.hallLeftOut(source)) {
      return;
    }
    // The hub takes the dimension the sender stands in, or the overworld for the console.
    final String dimension =
        source.player().map(player -> this.platform.players().position(player).dimension())
            .orElse(OVERWORLD);
    // box reads typed corners in that dimension or takes the wand selection as it is.
    final var box = this.box(source, arguments, dimension);
    if (box.isEmpty()) {
      return;
    }
    final var hub = box.get();
    // A hub overlapping any gallery's bounds is refused and the first such gallery is named;
    // galleries without bounds are skipped.
    for (final var gallery : this.hall.galleries()) {
      if (gallery.bounds().map(hub::overlaps).orElse(false)) {
        source.reply(this.messages().get("hof.hall.hub-overlaps", "gallery", gallery.id()));
        return;
      }
    }
    final var layout = this.hall.layout();
    // An existing spawn must stay inside the new hub, so the hub cannot be moved or shrunk away
    // from it; with no spawn set any box passes.
    if (layout.spawn().isPresent() && !hub.contains(layout.spawn().get())) {
      source.reply(this.messages().get(
          "hof.hall.hub-spawn",
          xyz(layout.spawn().get())
      ));
      return;
    }
    // saveHall writes the layout rather than a gallery; the reply shows both corners.
    this.saved(
        source,
        this.hall.saveHall(layout.withHub(hub)),
        this.messages().get(
            "hof.hall.hub",
            "from", CellEdits.corner(hub.min()),
            "to", CellEdits.corner(hub.max())
        )
        , "hof.hall.hub");
  }

  /** The box a hall command names: typed whole, else the wand's. */
  private Optional<Bounds> box(
      final CommandSource source,
      final Arguments arguments,
      final String dimension
  ) {
    // Like corners, a blank argument or 'sel' uses the selection, but here the selection is
    // returned without comparing its dimension.
    final var given = arguments.optionalString("corners");
    if (given.isPresent() && !given.get().isBlank() && !isSelection(given.get())) {
      return this.typedBox(source, given.get(), dimension);
    }
    final var selected = source.player().flatMap(this.wand::selection);
    if (selected.isEmpty()) {
      source.reply(this.messages().get("hof.cell.corners"));
    }
    return selected;
  }

  /** Whether the arguments ask for the selection rather than typing a box. */
  private static boolean isSelection(final String text) {
    // Surrounding spaces are ignored, so ' sel ' counts as the selection while 'sel 1' does not.
    return text.trim().equals("sel");
  }

  /** The two corners of a typed box, in any order. */
  Optional<Bounds> typedBox(final CommandSource source, final String text, final String dimension) {
    // Reads two block positions in turn. Positions.block reports how many words each used, so the
    // second read starts where the first stopped, and together they must use every word: '1 2 3 4
    // 5 6' is read as 3 words and then 3.
    final var words = List.of(Splitter.split(text));
    // The sender's position, used for relative coordinates; empty for the console.
    final var origin = this.origin(source);
    final var first = Positions.block(words, 0, origin, dimension);
    if (first instanceof Positions.Read.Block start) {
      final var second = Positions.block(words, start.used(), origin, dimension);
      // Both reads must be blocks and leave no word over; one extra word after the second corner
      // falls to the box usage message.
      if (second instanceof Positions.Read.Block end
          && start.used() + end.used() == words.size()) {
        // The two corners are passed in the order typed, with Bounds.between receiving both.
        final var p = start.block();
        final var q = end.block();
        return Optional.of(Bounds.between(
            dimension,
            p.blockX(), p.blockY(), p.blockZ(),
            q.blockX(), q.blockY(), q.blockZ()
        ));
      }
      // Only a console using a relative position gets its own message; everything else gets the box usage.
      if (second instanceof Positions.Read.Failed failed
          && failed.messageKey().equals("position.console")) {
        source.reply(this.messages().get("position.console"));
        return Optional.empty();
      }
    } else if (first instanceof Positions.Read.Failed failed
        && failed.messageKey().equals("position.console")) {
      source.reply(this.messages().get("position.console"));
      return Optional.empty();
    }
    // Every other failure, including leftover words or a bad second corner, ends in the box usage
    // message.
    source.reply(this.messages().get("position.box"));
    return Optional.empty();
  }

  /** A spot: the chosen block, and a footprint when the words asked for one. */
  private record Spot(Position point, Optional<Bounds> area) {
  }

  /** Reads a spot: the selection or a typed box gives an area, anything else a standing position. */
  private Optional<Spot> spot(
      final CommandSource source,
      final Optional<String> given,
      final String dimension
  ) {
    // Nothing typed means the sender's own block with their cardinal facing, and no area.
    if (given.isEmpty() || given.get().isBlank()) {
      return this.standing(source, Optional.empty(), dimension).map(at -> new Spot(at, Optional.empty()));
    }
    // A trailing yaw may follow the words.
    var words = new ArrayList<>(List.of(Splitter.split(given.get())));
    var yaw = Optional.<Float>empty();
    // Only word counts that a yaw could extend are tested: one or three position words plus a yaw,
    // or six corner words plus a yaw. For '1 2 3 4 5 6 90' the 90 is taken as the yaw and six
    // words remain.
    if (words.size() == 2 || words.size() == 4 || words.size() == 7) {
      // When the last word does not read as a yaw it stays in the list and the words are read as
      // they were typed.
      yaw = Positions.yaw(words.getLast());
      if (yaw.isPresent()) {
        words.removeLast();
      }
    }
    final Optional<Bounds> box;
    if (words.size() == 1 && words.getFirst().equals("sel")) {
      box = source.player().flatMap(this.wand::selection);
      if (box.isEmpty()) {
        source.reply(this.messages().get("hof.cell.corners"));
        return Optional.empty();
      }
    } else if (
        words.size() == 6 || (words.size() >= 2 && words.contains("here") && words.size() <= 4)
    ) {
      final var typed = this.typedBox(source, String.join(" ", words), dimension);
      if (typed.isEmpty()) {
        return Optional.empty();
      }
      box = typed;
    } else {
      // Any other shape passes the original text, yaw included, to standing, which reads it as one
      // position and gives no area.
      return this.standing(source, given, dimension).map(at -> new Spot(at, Optional.empty()));
    }
    final var b = box.get();
    // max minus min is the gap between corners, so a box from x 0 to 31 (32 blocks) passes and one
    // from 0 to 32 is refused; the limit applies to each axis and to selections too.
    if (
        b.maxX() - b.minX() >= 32
            || b.maxY() - b.minY() >= 32
            || b.maxZ() - b.minZ() >= 32
    ) {
      source.reply(this.messages().get("hof.area.too-big", "max", Integer.toString(32)));
      return Optional.empty();
    }
    // Facing: the typed yaw, else the sender's cardinal facing.
    final var facing = yaw.orElse(this.origin(source).map(at -> Wand.facing(at.yaw())).orElse(0F));
    // The point sits on the box's min corner with the chosen facing and zero pitch.
    final var min = b.min();
    return Optional.of(new Spot(
        new Position(b.dimension(), min.blockX(), min.blockY(), min.blockZ(), facing, 0F),
        Optional.of(b)
    ));
  }

  /** A box spelled out, its corners the way coordinates are typed back at people. */
  private static String[] areaText(final Bounds b) {
    // Returns placeholder pairs for the two corners, ready for messages.get or for with() to
    // extend.
    return new String[] {
        "from", CellEdits.corner(b.min()),
        "to", CellEdits.corner(b.max())
    };
  }

  /**
   * The sender's live position, read on each call; empty for the console.
   */
  private Optional<Position> origin(final CommandSource source) {
    return source.player().map(player -> this.platform.players().position(player));
  }

  /** What a trailing block position may be completed with while a box is still possible. */
  private static List<String> blockOrBox(final String typed) {
    // Subtracts one from the word count when the last word is still being typed, so done counts
    // finished words only. The box-starting words here and sel are offered only while the first
    // word is open; after that, only the tilde forms.
    final int done = Words.of(typed).size() - (typed.endsWith(" ") || typed.isEmpty() ? 0 : 1);
    return done == 0
        ? List.of("~", "~ ~ ~", "here", "sel")
        : List.of("~", "~ ~ ~");
  }

  /** With nothing typed and a selection marked, the selection is used; the operator is told. */
  private Optional<String> orSelection(final CommandSource source, final Optional<String> typed) {
    // Only an absent or blank argument is replaced, and only when the sender has a selection;
    // typed text is returned unchanged, and the console never has a selection.
    if (typed.map(String::isBlank).orElse(true)
        && source.player().flatMap(this.wand::selection).isPresent()) {
      source.reply(this.messages().get("hof.area.from-selection"));
      return Optional.of("sel");
    }
    return typed;
  }

  /** Warns that `here` names a block even when a selection is marked. */
  private void pointAtSelection(
      final CommandSource source,
      final Optional<String> typed,
      final String command
  ) {
    // Warns but changes nothing: the typed 'here' still names one block, and the hint shows the
    // same command ending in ' sel'.
    if (typed.map(t -> t.trim().startsWith("here")).orElse(false)
        && source.player().flatMap(this.wand::selection).isPresent()) {
      source.reply(this.messages().get("hof.area.here-has-selection", "command", command + " sel"));
    }
  }

  /** Sets where visitors land in the hub. */
  void hallSpawn(final CommandSource source, final Arguments arguments) {
    // Sets the spot visitors land on in the hub, as one block or an area that must lie inside the
    // hub.
    if (this.hallLeftOut(source)) {
      return;
    }
    final var layout = this.hall.layout();
    // A spawn needs a hub to lie in, so it cannot be set first.
    if (layout.hub().isEmpty()) {
      source.reply(this.messages().get("hof.hall.no-hub"));
      return;
    }
    var typed = this.orSelection(source, arguments.optionalString("at"));
    // Read in the layout's dimension, with the same rules as any spot: box, selection or single
    // position.
    final var spot = this.spot(source, typed, layout.dimension());
    if (spot.isEmpty()) {
      return;
    }
    // Here the warning comes after a successful read, while entry and exit warn before reading.
    this.pointAtSelection(source, typed, "/hof hall spawn");
    final Position at = spot.get().point();
    // The point must be in the hub, and an area, when there is one, must fit wholly inside the hub
    // box.
    if (!layout.inHub(at)
        || spot.get().area().map(a -> !layout.hub().orElseThrow().contains(a)).orElse(false)) {
      source.reply(this.messages().get("hof.hall.spawn-outside"));
      return;
    }
    // The area, when present, is saved with the spawn point and reported by its corners.
    this.saved(
        source,
        this.hall.saveHall(layout.withSpawn(at, spot.get().area())),
        spot.get().area().isPresent()
            ? this.messages().get("hof.hall.spawn-area", areaText(spot.get().area().get()))
            : this.messages().get("hof.hall.spawn", xyz(at))
        , "hof.hall.spawn");
  }

  /** A typed position, else the block the sender stands on. */
  private Optional<Position> standing(
      final CommandSource source,
      final Optional<String> given,
      final String dimension
  ) {
    // Typed text is read as one position; the 'here' facing is passed only as a fallback, since a
    // trailing yaw still wins in typedPosition.
    if (given.isPresent() && !given.get().isBlank()) {
      // `here` takes the sender's cardinal facing.
      final var facing = given.get().trim().startsWith("here")
          ? this.origin(source).map(at -> Wand.facing(at.yaw()))
          : Optional.<Float>empty();
      return this.typedPosition(source, given.get(), dimension, facing);
    }
    // The console with nothing typed has no block to stand on.
    if (source.player().isEmpty()) {
      source.reply(this.messages().get("hof.cell.anchor-where"));
      return Optional.empty();
    }
    // The sender's block coordinates with the yaw snapped by Wand.facing and pitch set to 0.
    final var at = this.platform.players().position(source.player().get());
    return Optional.of(new Position(
        at.dimension(),
        at.blockX(), at.blockY(), at.blockZ(),
        Wand.facing(at.yaw()),
        0F
    ));
  }

  /** Sets a hall exit inside the hub: one position, or an area. */
  void hallExit(final CommandSource source, final Arguments arguments) {
    // Sets a hall exit as one block or an area, both required to lie inside the hub.
    if (this.hallLeftOut(source)) {
      return;
    }
    final var layout = this.hall.layout();
    // 'none' removes every exit at once, before any position is read.
    if (arguments.optionalString("at").map(String::trim).filter("none"::equals).isPresent()) {
      this.saved(
          source,
          this.hall.saveHall(layout.withoutExits()),
          this.messages().get("hof.hall.no-exits")
      );
      return;
    }
    var typed = this.orSelection(source, arguments.optionalString("at"));
    this.pointAtSelection(source, typed, "/hof hall exit");
    // Six or more words, or exactly 'sel', take the area path; a blank argument has already become
    // 'sel' when a selection is marked.
    if ((typed.isPresent() && Splitter.split(typed.get()).length >= 6)
        || typed.map(t -> t.trim().equals("sel")).orElse(false)) {
      final var spotted = this.spot(source, typed, layout.dimension());
      if (spotted.isEmpty()) {
        return;
      }
      final var area = spotted.get().area().orElseThrow();
      // With no hub, map gives empty and orElse(false) refuses the area.
      if (!layout.hub().map(hub -> hub.contains(area)).orElse(false)) {
        source.reply(this.messages().get("hof.hall.exit-outside"));
        return;
      }
      this.saved(
          source,
          this.hall.saveHall(layout.withExitArea(area)),
          this.messages().get("hof.hall.exit-area", areaText(area))
      );
      return;
    }
    // Anything else is one block, the looked-at one when nothing was typed.
    final var at = this.position(source, typed, layout.dimension());
    if (at.isEmpty()) {
      return;
    }
    if (!layout.inHub(at.get())) {
      source.reply(this.messages().get("hof.hall.exit-outside"));
      return;
    }
    this.saved(
        source,
        this.hall.saveHall(layout.withExit(at.get())),
        this.messages().get("hof.hall.exit", xyz(at.get()))
    );
  }

  /** Runs the hall's placement checks against the current blocks. */
  public HallCheck.Report checkReport() {
    // Hands HallCheck live world reads as functions: an air test, the block type, the configured
    // gate block id, and a standable test that needs a solid block below the spot and a passable
    // block at it. The world is read again on every call, so the report reflects the blocks as
    // they are then.
    return HallCheck.run(
        this.hall.layout(),
        this.hall.galleries(),
        at -> this.platform.world().block(at).type().equals("minecraft:air"),
        at -> this.platform.world().block(at).type(),
        Gates.blockId(this.config.get().config().cells().gateBlock()),
        at -> this.platform.world()
            .block(Position.of(at.dimension(), at.blockX(), at.blockY() - 1, at.blockZ())).solid()
            && this.platform.world().block(at).passable(),
        this.visits::seasonSpawn,
        this.hall.walls()::walls,
        this.hall::plaqueFit,
        this.messages()
    );
  }

  /** /hof hall check: the findings, the counts, then a summary. */
  public void hallCheck(final CommandSource source, final Arguments arguments) {
    // Findings come before counts; the summary picks clear, one or many by the findings count
    // alone, so three findings send hof.check.many with count 3.
    final var report = this.checkReport();
    source.reply(this.messages().get("hof.check.header"));
    report.findings().forEach(source::reply);
    report.counts().forEach(source::reply);
    final int count = report.findings().size();
    source.reply(count == 0
        ? this.messages().get("hof.check.clear")
        : this.messages().get(
        count == 1 ? "hof.check.one" : "hof.check.many",
        "count", Integer.toString(count)
    ));
  }

  /** Adds a link at a block or an area, with an optional target. */
  void linkAdd(final CommandSource source, final Arguments arguments) {
    // Handles the older grammar: an optional target ('hall' or 'season <n>'), then either 'area'
    // with box words or up to three position words.
    if (this.hallLeftOut(source)) {
      return;
    }
    final var id = arguments.string("link");
    final var rest = arguments.optionalString("rest").orElse("");
    // The newer grammar goes to the link commands once they are bound.
    if (this.linkCommands != null && LinkCommands.newGrammar(rest)) {
      this.linkCommands.add(source, id, rest);
      return;
    }
    // The id format is only checked on the older grammar; the newer one has already gone to the
    // link commands.
    if (!HallFiles.ID.matcher(id).matches()) {
      source.reply(this.messages().get("hof.bad-id"));
      return;
    }
    // An optional target comes first: `hall` or `season <n>`.
    var words = new ArrayList<>(List.of(Splitter.split(arguments.optionalString("rest").orElse(""))));
    var to = Optional.<HallLayout.Target>empty();
    if (!words.isEmpty() && words.getFirst().equals("hall")) {
      to = Optional.of(new HallLayout.Target.Hall());
      words.removeFirst();
    } else if (
        words.size() >= 2 && words.getFirst().equals("season")
    ) {
      // The season must parse and be at least 1; a value below 1 throws into the same catch, so
      // both cases share the usage reply. After it both target words are removed, leaving the
      // position words.
      try {
        final int season = Integer.parseInt(words.get(1));
        if (season < 1) {
          throw new NumberFormatException();
        }
        to = Optional.of(new HallLayout.Target.SeasonSpawn(season));
      } catch (final NumberFormatException e) {
        source.reply(this.messages().get("hof.link.usage"));
        return;
      }
      words.subList(0, 2).clear();
    }
    // `area` takes a box rather than one block.
    if (!words.isEmpty() && words.getFirst().equals("area")) {
      // The area is read in the sender's dimension, or the overworld for the console.
      final String dimension =
          source.player().map(player -> this.platform.players().position(player).dimension())
              .orElse(OVERWORLD);
      // The words after 'area' go to spot; text it reads as a single position gives no area and is
      // refused below with the usage.
      final var spot = this.spot(source, Optional.of(String.join(" ", words.subList(1, words.size()))), dimension);
      if (spot.isEmpty()) {
        return;
      }
      if (spot.get().area().isEmpty()) {
        source.reply(this.messages().get("hof.link.usage"));
        return;
      }
      final var area = spot.get().area().get();
      // An area link is placed at the area's min corner with the area attached, and it is saved
      // without a stepping trigger.
      final var link = new HallLayout.Link(id, area.min(), to, Optional.of(area));
      final var where = with(areaText(area), "link", id);
      this.saved(
          source,
          this.hall.saveHall(this.hall.layout().withLink(link)),
          to.isPresent()
              ? this.messages().get("hof.link.added-area", with(where, "dest", this.describe(to.get())))
              : this.messages().get("hof.link.added-area-nowhere", where)
      );
      return;
    }
    // After the target, position words must be absent, meaning the looked-at block, or exactly
    // three coordinates; 'hall 1 2' leaves two words and is refused.
    if (!words.isEmpty() && words.size() != 3) {
      source.reply(this.messages().get("hof.link.usage"));
      return;
    }
    final String dimension =
        source.player().map(player -> this.platform.players().position(player).dimension())
            .orElse(OVERWORLD);
    final var block = this.position(
        source,
        words.isEmpty() ? Optional.empty() : Optional.of(String.join(" ", words)),
        dimension
    );
    if (block.isEmpty()) {
      return;
    }
    // Only the block coordinates are kept, in the sender's dimension; the facing that position
    // adds is dropped.
    this.addLink(source, id, Position.of(dimension, block.get().blockX(), block.get().blockY(), block.get().blockZ()), to);
  }

  /** Adds a link triggered by stepping on the block. */
  public void addLink(
      final CommandSource source,
      final String id,
      final Position block,
      final Optional<HallLayout.Target> to
  ) {
    // Also called from outside this class, so it repeats the left-out check.
    if (this.hallLeftOut(source)) {
      return;
    }
    final var layout = this.hall.layout();
    // A different link already on this block is refused; the same id may be added again, and the
    // new link then replaces it in the layout.
    final var there = layout.linkAt(block);
    if (there.isPresent() && !there.get().id().equals(id)) {
      source.reply(this.messages().get("hof.link.taken", place("link", there.get().id(), block)));
      return;
    }
    // When the block lies in a gallery for which CellEdits.held reports true, nothing is added.
    for (final var gallery : this.hall.galleries()) {
      if (gallery.contains(block) && this.edits.held(source, gallery)) {
        return;
      }
    }
    // The trigger kind depends on the block currently at the spot and the config's keep-stepping
    // setting.
    final var kind = LinkService.upgradedKind(
        this.platform.world().block(block),
        this.config.get().config().links().upgrade().keepStepping()
    );
    // Each block link gets one on-block trigger at its own position.
    final var link = new HallLayout.Link(id, block, to)
        .withTriggers(List.of(new HallLayout.Trigger.OnBlock(block, kind)));
    this.saved(
        source,
        this.hall.saveHall(layout.withLink(link)),
        this.added(link)
    );
  }

  /**
   * Builds the confirmation for a new link, naming its block and, when it has one, its target.
   */
  private Message added(final HallLayout.Link link) {
    final var where = place("link", link.id(), link.block());
    return link.to().isEmpty()
        ? this.messages().get("hof.link.added-nowhere", where)
        : this.messages().get("hof.link.added", with(where, "to", describe(link.to().get())));
  }

  private String describe(final HallLayout.Target to) {
    return LinkService.describe(this.messages(), to);
  }

  /** Sets where a link takes players. */
  void linkTo(final CommandSource source, final Arguments arguments) {
    // The older form sets a fixed position as the target; a destination in the newer grammar goes
    // to the link commands.
    if (this.hallLeftOut(source)) {
      return;
    }
    final var id = arguments.string("link");
    // The newer grammar goes to the link commands once they are bound.
    if (
        this.linkCommands != null
            && LinkCommands.newDestination(arguments.optionalString("at").orElse(""))
    ) {
      this.linkCommands.to(source, id, arguments.optionalString("at").orElse(""));
      return;
    }
    final var link = this.hall.layout().link(id);
    if (link.isEmpty()) {
      source.reply(this.messages().get("hof.link.unknown", "link", id));
      return;
    }
    // The target is read in the link's own dimension; blank text uses the sender's block and
    // facing.
    final var at = this.standing(source, arguments.optionalString("at"), link.get().block().dimension());
    if (at.isEmpty()) {
      return;
    }
    // Any earlier target, of whatever kind, is replaced with this fixed position.
    final var next = link.get().withTo(Optional.of(new HallLayout.Target.At(at.get())));
    this.saved(
        source,
        this.hall.saveHall(this.hall.layout().withLink(next)),
        this.messages().get("hof.link.to", place("link", id, at.get()))
    );
  }

  /** Removes a link. */
  void linkRemove(final CommandSource source, final Arguments arguments) {
    if (this.hallLeftOut(source)) {
      return;
    }
    // Once link commands are bound every remove goes to them, with or without options; the check
    // below only runs before binding.
    final var id = arguments.string("link");
    // Options are only understood by the link commands.
    if (this.linkCommands != null) {
      this.linkCommands.remove(source, id, arguments.optionalString("options").orElse(""));
      return;
    }
    if (this.hall.layout().link(id).isEmpty()) {
      source.reply(this.messages().get("hof.link.unknown", "link", id));
      return;
    }
    this.saved(
        source,
        this.hall.saveHall(this.hall.layout().withoutLink(id)),
        this.messages().get("hof.link.removed", "link", id)
    );
  }

  /** Lists every link, unplaced ones marked as such. */
  void linkList(final CommandSource source, final Arguments arguments) {
    // Filters are only understood by the link commands.
    if (this.linkCommands != null && arguments.optionalString("filter").isPresent()) {
      // A filter without bound link commands is ignored and every link is listed.
      this.linkCommands.list(source, arguments.optionalString("filter").get(), this::linkLine);
      return;
    }
    // Without a filter every link is listed in the layout's own iteration order.
    if (this.hall.layout().links().isEmpty()) {
      source.reply(this.messages().get("hof.link.none"));
      return;
    }
    for (final var link : this.hall.layout().links().values()) {
      source.reply(this.linkLine(link));
    }
  }

  /**
   * An unplaced link has no block to show, so its line names only the id and, when present, the
   * target.
   */
  private Message linkLine(final HallLayout.Link link) {
    if (!link.placed()) {
      return this.messages().get(
          link.to().isEmpty() ? "hof.link.line-unplaced-nowhere" : "hof.link.line-unplaced",
          "link", link.id(),
          "to", (String) link.to().map(this::describe).orElse("")
      );
    }
    final var where = place("link", link.id(), link.block());
    return link.to().isEmpty()
        ? this.messages().get("hof.link.line-nowhere", where)
        : this.messages().get("hof.link.line", with(where, "to", describe(link.to().get())));
  }

  /** Binds the link commands that take the newer grammar. */
  public void bindLinks(final LinkCommands next) {
    // The field is read on each command, so binding takes effect from the next link command on.
    this.linkCommands = next;
  }

  /**
   * Block coordinate placeholders for messages that name one position.
   */
  private static String[] xyz(final Position at) {
    return new String[]{"x", Integer.toString(at.blockX()), "y", Integer.toString(at.blockY()), "z", Integer.toString(at.blockZ())};
  }

  /**
   * Returns a copy two entries longer with the pair appended, leaving the input unchanged;
   * with(['x','1'], 'link', 'a') gives x, 1, link, a.
   */
  private static String[] with(final String[] placeholders, final String key, final String value) {
    final var all = Arrays.copyOf(placeholders, placeholders.length + 2);
    all[placeholders.length] = key;
    all[placeholders.length + 1] = value;
    return all;
  }

  /** Adds a cell to a gallery, with the given id or the next free one. */
  void cellNew(final CommandSource source, final Arguments arguments) {
    final var found = this.gallery(source, arguments);
    if (found.isEmpty()) {
      return;
    }
    // nextCellId is only computed when no id was typed; typed and generated ids both face the
    // format check.
    final var id = arguments.optionalString("id").orElseGet(() -> nextCellId(found.get()));
    if (!GalleryFiles.ID.matcher(id).matches()) {
      source.reply(this.messages().get("hof.bad-id"));
      return;
    }
    final var gallery = found.get();
    if (this.edits.held(source, gallery)) {
      return;
    }
    // The duplicate is named as gallery:cell, the same key form used elsewhere in replies.
    if (gallery.cell(id).isPresent()) {
      source.reply(this.messages().get("hof.cell.exists", "cell", gallery.id() + ":" + id));
      return;
    }
    // The wand is focused on the new cell before the save has completed.
    final var cell = Cell.create(id);
    final var next = gallery.withCell(cell);
    // The wand focuses the new cell.
    source.player().ifPresent(player -> this.wand.focus(player, new HallService.CellRef(next, cell)));
    // The hint placeholders carry the full gallery:cell key for the next help step.
    this.saved(
        source,
        this.hall.save(next),
        this.messages().get("hof.cell.created", "cell", id, "gallery", gallery.id())
        , "hof.cell.new", "cell", gallery.id() + ":" + id);
  }

  /** Sets a cell's bounds. */
  void cellBounds(final CommandSource source, final Arguments arguments) {
    // The cell's gallery supplies the dimension that typed corners use and that a selection must
    // match.
    final var found = this.cell(source, arguments);
    if (found.isEmpty()) {
      return;
    }
    final var ref = found.get();
    this.corners(source, arguments, ref.gallery())
        .ifPresent(bounds -> this.edits.cellBounds(source, ref, bounds));
  }

  /** Pins one anchor at the named block, the looked-at block when none is given. */
  void cellAnchor(final CommandSource source, final Arguments arguments) {
    // Places one anchor of the named type; only an entry anchor can take an area.
    final var found = this.cell(source, arguments);
    if (found.isEmpty()) {
      return;
    }
    final var type = AnchorType.of(arguments.string("type"));
    if (type.isEmpty()) {
      source.reply(this.messages().get("hof.cell.unknown-anchor"));
      return;
    }
    final var ref = found.get();
    // A cell needs bounds before any anchor can be placed.
    if (ref.cell().bounds().isEmpty()) {
      source.reply(this.messages().get("hof.cell.anchor-no-bounds", "cell", ref.key()));
      return;
    }
    var typed = arguments.optionalString("at");
    // An entry anchor with six or more words or a sel-prefixed argument is read as a spot, so it
    // may carry an area; a failed read replies in spot and nothing is placed.
    if (
        type.get() == AnchorType.ENTRY && typed.isPresent()
            && (Splitter.split(typed.get()).length >= 6 || typed.get().trim().startsWith("sel"))
    ) {
      final var spot = this.spot(source, typed, ref.gallery().dimension());
      if (spot.isPresent()) {
        this.edits.anchor(source, ref, Anchor.of(AnchorType.ENTRY, spot.get().point()).withArea(spot.get().area()));
      }
      return;
    }
    // Other types, and shorter entry text, take one position, the looked-at block facing the
    // sender when nothing is typed.
    final var at = this.position(source, typed, ref.gallery().dimension());
    if (at.isEmpty()) {
      return;
    }
    this.edits.anchor(source, ref, Anchor.of(type.get(), at.get()));
  }

  /** Removes one numbered anchor of a type, or all anchors of that type. */
  void cellUnanchor(final CommandSource source, final Arguments arguments) {
    // Removes one numbered anchor of a type, or every anchor of that type when no number is given.
    final var found = this.cell(source, arguments);
    if (found.isEmpty()) {
      return;
    }
    final var type = AnchorType.of(arguments.string("type"));
    if (type.isEmpty()) {
      source.reply(this.messages().get("hof.cell.unknown-anchor"));
      return;
    }
    final var ref = found.get();
    if (arguments.optionalString("which").isPresent()) {
      // '#2' and '2' both read as 2. Unparseable text leaves -1, which is passed to
      // AnchorDrag.nth, and the no-such reply echoes the text as it was typed.
      var n = -1;
      try {
        n = Integer.parseInt(arguments.optionalString("which").get().replace("#", ""));
      } catch (final NumberFormatException ignored) {
        // Not a number: stays -1.
      }
      final var one = AnchorDrag.nth(ref.cell(), type.get(), n);
      if (one.isEmpty()) {
        source.reply(this.messages().get(
            "hof.drag.no-such",
            "cell", ref.key(),
            "type", type.get().id(),
            "n", arguments.optionalString("which").get()
        ));
        return;
      }
      // The chosen anchor is removed from a copy of the list, and the cell is rebuilt from that
      // copy.
      var kept = new ArrayList<>(ref.cell().anchors());
      kept.remove(one.get());
      this.saved(
          source,
          this.hall.save(ref.gallery().withCell(ref.cell().withAnchors(kept))),
          this.messages().get(
              "hof.wand.removed",
              "type", type.get().id(),
              "cell", ref.key(),
              "x", Integer.toString(one.get().at().blockX()),
              "y", Integer.toString(one.get().at().blockY()),
              "z", Integer.toString(one.get().at().blockZ())
          )
      );
      return;
    }
    // Counted before removing so the reply says how many were dropped; a type with none is saved
    // anyway and reported as 0.
    final int count = ref.cell().anchors(type.get()).size();
    this.saved(
        source,
        this.hall.save(ref.gallery().withCell(ref.cell().withoutAnchors(type.get()))),
        this.messages().get(
            "hof.cell.unanchored",
            "count", Integer.toString(count),
            "type", type.get().id(),
            "cell", ref.key()
        )
    );
  }

  /** Gives a cell to a named player for a season, the gallery's own by default. */
  void cellAssign(final CommandSource source, final Arguments arguments) {
    // Assigns a cell to a player named by online name, stored name, UUID or the platform's known
    // names.
    final var found = this.cell(source, arguments);
    if (found.isEmpty()) {
      return;
    }
    final var name = arguments.string("player");
    final var player = this.player(name);
    if (player.isEmpty()) {
      source.reply(this.messages().get("hof.unknown-player", "name", name));
      return;
    }
    final var ref = found.get();
    // The typed season is used when present, else the gallery's own season.
    final int season =
        arguments.values().containsKey("season") ? arguments.integer("season") : ref.gallery().season();
    // A cell changing hands is cleared of the previous owner's display.
    final var before = ref.cell().owner(season);
    if (before.isPresent() && !before.get().equals(player.get())) {
      this.renderer.clear(ref);
    }
    // A player holds one cell per season: any other cell they own for this season is cleared and
    // freed before the new assignment, so the old and new plots never both show them.
    final var other = this.hall.cellOf(player.get(), season);
    if (other.isPresent() && !other.get().key().equals(ref.key())) {
      this.renderer.clear(other.get());
      this.hall.assign(other.get(), season, Optional.empty());
    }
    // The assignment is made before rendering, so the render reads the new owner.
    this.hall.assign(ref, season, player);
    this.renderer.render(player.get(), season);
    source.reply(this.messages().get(
        "hof.cell.assigned",
        "cell", ref.key(),
        "name", this.name(player.get()),
        "season", Integer.toString(season)
    ));
  }

  /** Frees a cell, clearing its display. */
  void cellUnassign(final CommandSource source, final Arguments arguments) {
    // Frees a cell for a season and clears what it displays.
    final var found = this.cell(source, arguments);
    if (found.isEmpty()) {
      return;
    }
    final var ref = found.get();
    final int season =
        arguments.values().containsKey("season") ? arguments.integer("season") : ref.gallery().season();
    // The display is cleared before the owner is removed, whether or not the cell had an owner for
    // that season.
    this.renderer.clear(ref);
    this.hall.assign(ref, season, Optional.empty());
    source.reply(this.messages().get("hof.cell.unassigned", "cell", ref.key(), "season", Integer.toString(season)));
  }

  /** Counts a cell's anchors and names its owner. */
  void cellInfo(final CommandSource source, final Arguments arguments) {
    final var found = this.cell(source, arguments);
    if (found.isEmpty()) {
      return;
    }
    final var ref = found.get();
    // Only the gallery's own season is reported.
    final int season = ref.gallery().season();
    final var messages = this.messages();
    final var owner = ref.cell().owner(season)
        .map(id -> messages.text("hof.cell.info-owner", "name", this.name(id)))
        .orElseGet(() -> messages.text("hof.cell.info-free"));
    // Only types with at least one anchor are listed, each as its id and count, joined with
    // commas; a cell with none shows the info-none text.
    final var placed = new ArrayList<String>();
    for (final var type : AnchorType.values()) {
      final int count = ref.cell().anchors(type).size();
      if (count > 0) {
        placed.add(type.id() + " " + count);
      }
    }
    source.reply(messages.get(
        "hof.cell.info",
        "cell", ref.key(),
        "owner", owner,
        "season", Integer.toString(season),
        "anchors", placed.isEmpty() ? messages.text("hof.cell.info-none") : String.join(", ", placed)
    ));
  }

  /** Sends the sender into the hall, or to a named target. */
  void visit(final CommandSource source, final Arguments arguments) {
    // Only a permitted player reaches HallVisits, with the target word if one was typed.
    visitor(source).ifPresent(player -> this.visits.visit(player, arguments.optionalString("target")));
  }

  /** Takes the sender back out of the hall. */
  void leave(final CommandSource source, final Arguments arguments) {
    visitor(source).ifPresent(this.visits::leave);
  }

  /** The player a visiting command acts for: a player with the visit permission. */
  private Optional<PlayerId> visitor(final CommandSource source) {
    // The visit permission is checked here, since the tree sets no permission on bare /hof, /hof
    // <target> or /hof leave.
    if (source.player().isEmpty()) {
      source.reply(this.messages().get("hof.player-only"));
      return Optional.empty();
    }
    if (!this.platform.permissions().has(source.player().get(), "seasons.hof.visit")) {
      source.reply(this.messages().get("hof.no-permission"));
      return Optional.empty();
    }
    return source.player();
  }

  /** Asks an online player to swap cells, or completes the swap they asked for. */
  void swap(final CommandSource source, final Arguments arguments) {
    if (source.player().isEmpty()) {
      source.reply(this.messages().get("hof.player-only"));
      return;
    }
    final var asker = source.player().get();
    final String name = arguments.string("player");
    // The other player must be online; offline names are refused before HallService is asked.
    final var other = this.platform.players().findByName(name);
    if (other.isEmpty()) {
      source.reply(this.messages().get("hof.swap.offline", "name", name));
      return;
    }
    final String askerName = this.name(asker);
    // Each outcome is messaged differently: a refusal goes to the asker only, an ask tells both
    // sides, and a finished swap tells each player their own new cell.
    switch (this.hall.swap(asker, other.get().id())) {
      case HallService.SwapResult.Refused refused -> source.reply(this.messages().get(
          refused.messageKey(),
          "name", other.get().name()
      ));
      case HallService.SwapResult.Asked ask -> {
        source.reply(this.messages().get(
            "hof.swap.asked",
            "name", other.get().name(),
            "you", askerName
        ));
        this.platform.players().sendMessage(
            other.get().id(),
            this.messages().get("hof.swap.request", "name", askerName)
        );
      }
      case HallService.SwapResult.Swapped swapped -> {
        source.reply(this.messages().get(
            "hof.swap.done",
            "name", other.get().name(),
            "cell", swapped.cell().cell().id()
        ));
        // The other player is told the cell now theirs, taken from theirs(), not the asker's cell.
        this.platform.players().sendMessage(
            other.get().id(),
            this.messages().get("hof.swap.done", "name", askerName, "cell", swapped.theirs().cell().id())
        );
      }
    }
  }

  /** Claims a cell for the sender, or lists the free ones. */
  void claim(final CommandSource source, final Arguments arguments) {
    // A claim is always for the sender, so it needs a player.
    if (source.player().isEmpty()) {
      source.reply(this.messages().get("hof.player-only"));
      return;
    }
    // With or without a cell id the service picks the outcome, which can also be the list of free
    // cells.
    switch (this.hall.claim(source.player().get(), arguments.optionalString("cell"))) {
      // A refusal carries its own message key and placeholders, which are passed on unchanged.
      case HallService.ClaimResult.Refused refused -> source.reply(this.messages().get(
          refused.messageKey(),
          refused.placeholders().toArray(String[]::new)
      ));
      case HallService.ClaimResult.Claimed claimed -> source.reply(this.messages().get(
          "hof.assigned",
          "season", Integer.toString(claimed.cell().gallery().season()),
          "cell", claimed.cell().cell().id(),
          "gallery", claimed.cell().gallery().id()
      ));
      case HallService.ClaimResult.Free free -> source.reply(this.messages().get(
          "hof.claim.free",
          "cells", String.join(", ", free.cells().stream().map(ref -> ref.cell().id()).toList())
      ));
    }
  }

  /** Runs the reconciler over one gallery and reports its repairs. */
  void reconcile(final CommandSource source, final Arguments arguments) {
    // Starts a reconcile and replies once it finishes, which can be after this method returns.
    final var found = this.gallery(source, arguments);
    if (found.isEmpty()) {
      return;
    }
    final var gallery = found.get();
    // The future may finish on another thread, so its outcome is handed to the global scheduler
    // before any reply.
    this.reconciler.reconcile(gallery).whenComplete(
        (repairs, failure) -> this.platform.scheduler().runGlobal(() -> {
          if (failure != null) {
            // The operator sees the failure message; the console sees why.
            LOG.error("Reconciling gallery {} failed", gallery.id(), failure);
            source.reply(this.messages().get(
                "hof.reconcile-failed",
                "gallery", gallery.id(),
                "error", String.valueOf(failure.getMessage())
            ));
          } else if (repairs == 1) {
            // Exactly one repair uses the singular message; zero and more use the counted one.
            source.reply(this.messages().get("hof.reconciled-one", "gallery", gallery.id()));
          } else {
            source.reply(this.messages().get(
                "hof.reconciled",
                "count", Integer.toString(repairs),
                "gallery", gallery.id()
            ));
          }
        })
    );
  }

  /** Renders one player's display for a season again. */
  void restore(final CommandSource source, final Arguments arguments) {
    // Draws a player's display for a season again from whatever render uses.
    final String name = arguments.string("player");
    final int season = arguments.integer("season");
    final var player = this.player(name);
    if (player.isEmpty()) {
      source.reply(this.messages().get("hof.unknown-player", "name", name));
      return;
    }
    // Any failure of the render is reported as no archive, whatever its cause, and the reply is
    // made on the global scheduler.
    this.renderer.render(player.get(), season).whenComplete(
        (done, failure) -> this.platform.scheduler().runGlobal(() -> source.reply(this.messages().get(
            failure == null ? "hof.restored" : "hof.no-archive",
            "name", this.name(player.get()),
            "season", Integer.toString(season)
        )))
    );
  }

  /** Imports a gallery's cells; a real run needs `--backed-up`. */
  void importCells(final CommandSource source, final Arguments arguments) {
    // A real run needs --backed-up and runs the pre-import step first; a dry run only reports.
    final var found = this.gallery(source, arguments);
    if (found.isEmpty() || this.importer.isEmpty()) {
      // Without an importer the archive is unavailable.
      if (found.isPresent()) {
        source.reply(this.messages().get("archive.unavailable"));
      }
      return;
    }
    final var gallery = found.get();
    var dryRun = false;
    var backedUp = false;
    Optional<String> only = Optional.empty();
    // Words starting with two dashes other than the two flags abort; any other word names a single
    // cell, and when several are given the last one wins.
    for (final String word : Splitter.split(arguments.optionalString("options").orElse("").trim())) {
      if (word.isEmpty()) {
        continue;
      } else if (word.equals(DRY_RUN)) {
        dryRun = true;
      } else if (word.equals(BACKED_UP)) {
        backedUp = true;
      } else if (word.startsWith("--")) {
        source.reply(this.messages().get("hof.import.unknown-flag", "flag", word));
        return;
      } else {
        only = Optional.of(word);
      }
    }
    // A named cell must exist in the gallery before any run, dry or real.
    if (only.isPresent() && gallery.cell(only.get()).isEmpty()) {
      source.reply(this.messages().get("hof.no-cell", "cell", gallery.id() + ":" + only.get()));
      return;
    }
    // Without --dry-run, --backed-up is required; with both flags the run is still only a dry run.
    if (!dryRun && !backedUp) {
      source.reply(this.messages().get("hof.import.back-up", "gallery", gallery.id()));
      return;
    }
    // only is reassigned in the loop above, so a final copy is taken for the lambda below.
    final var cell = only;
    if (dryRun) {
      this.importNow(source, gallery, cell, true);
      return;
    }
    // The pre-import step runs first; the import follows on the global scheduler.
    this.beforeImport.get().whenCompleteAsync((done, failure) -> {
      // A failing pre-import step stops the import and is reported through reply with no result.
      if (failure != null) {
        this.reply(source, gallery, null, failure);
        return;
      }
      this.importNow(source, gallery, cell, false);
    }, this.platform.scheduler()::runGlobal);
  }

  /**
   * Records the sender's name as the actor and replies on the global scheduler when the importer's
   * future completes.
   */
  private void importNow(
      final CommandSource source,
      final Gallery gallery,
      final Optional<String> only,
      final boolean dryRun
  ) {
    this.importer.orElseThrow()
        .run(gallery, only, dryRun, this.actor(source))
        .whenComplete((result, failure) -> this.platform.scheduler()
            .runGlobal(() -> this.reply(source, gallery, result, failure)));
  }

  /** Runs before a real import; completes at once until bound. */
  private Supplier<CompletableFuture<Void>> beforeImport = () -> CompletableFuture.completedFuture(null);

  /**
   * Replaces the step run before later real imports; dry runs never call it.
   */
  public void bindBeforeImport(final Supplier<CompletableFuture<Void>> next) {
    this.beforeImport = next;
  }

  /** Undoes one gallery's import, or one cell's. */
  void importUndo(final CommandSource source, final Arguments arguments) {
    // Undoes a whole gallery's import, or one cell's when a cell id is typed.
    final var found = this.gallery(source, arguments);
    if (found.isEmpty() || this.importer.isEmpty()) {
      return;
    }
    final var gallery = found.get();
    final var only = arguments.optionalString("cell");
    this.importer.get().undo(gallery, only, this.actor(source))
        .whenComplete((result, failure) -> this.platform.scheduler()
            .runGlobal(() -> this.reply(source, gallery, result, failure)));
  }

  /** Reports an import's outcome, flagged cells first. */
  private void reply(
      final CommandSource source,
      final Gallery gallery,
      final HallImporter.@Nullable Result result,
      final @Nullable Throwable failure
  ) {
    final var messages = this.messages();
    final var id = gallery.id();
    // A failure, or a missing result, gives the stopped message with '?' for the cell and the
    // failure text as the reason.
    if (failure != null || result == null) {
      source.reply(messages.get("hof.import.stopped", "gallery", id, "cell", "?", "reason", String.valueOf(failure)));
      return;
    }
    // For a dry run each flagged cell gets its own line before the summary.
    if (result instanceof HallImporter.Result.DryRun dry) {
      for (final var flag : dry.flags()) {
        source.reply(messages.get("hof.import.flagged", "cell", id + ":" + flag.cell(), "reason", flag.reason()));
      }
    }
    // Every result kind has a message; the count-based kinds pick their singular key only when the
    // count is exactly 1.
    source.reply(switch (result) {
      case HallImporter.Result.DryRun dry -> messages.get(
          dry.ready() == 1 ? "hof.import.dry-run" : "hof.import.dry-run-many",
          "gallery", id,
          "ready", Integer.toString(dry.ready()),
          "flagged", Integer.toString(dry.flagged()),
          "file", dry.report()
      );
      case HallImporter.Result.Imported done -> messages.get(
          done.imported() == 1 ? "hof.import.done" : "hof.import.done-many",
          "gallery", id,
          "count", Integer.toString(done.imported()),
          "skipped", Integer.toString(done.skipped())
      );
      case HallImporter.Result.Stopped stopped -> messages.get(
          "hof.import.stopped",
          "gallery", id, "cell", stopped.cell(), "reason", stopped.reason()
      );
      case HallImporter.Result.Undone undone -> messages.get(
          undone.cells() == 1 ? "hof.import.undone" : "hof.import.undone-many",
          "gallery", id,
          "count", Integer.toString(undone.cells())
      );
      case HallImporter.Result.UndoStopped stopped -> messages.get(
          "hof.import.undo-stopped",
          "cell", stopped.cell(), "reason", stopped.reason()
      );
      case HallImporter.Result.Busy busy -> messages.get("hof.import.busy");
    });
  }

  /** Hands `/hof stamp` to the stamper; without one, the operator is told why. */
  void stamp(final CommandSource source, final Arguments arguments) {
    // Passes the arguments through unread, so the stamper parses template, gallery, count and
    // options itself.
    if (this.stamper.isEmpty()) {
      source.reply(this.messages().get("hof.stamp.unavailable"));
      return;
    }
    this.stamper.get().stamp(source, arguments);
  }

  /** The outline renderer, once bound. */
  private Optional<HallOutlines> outlines = Optional.empty();

  /**
   * Takes effect from the next /hof show.
   */
  public void bindOutlines(final HallOutlines next) {
    this.outlines = Optional.of(next);
  }

  private void show(final CommandSource source, final boolean on) {
    if (source.player().isEmpty()) {
      source.reply(this.messages().get("hof.player-only"));
      return;
    }
    // Before binding nothing is drawn, but the on or off reply is still sent.
    this.outlines.ifPresent(o -> o.show(source.player().get(), on));
    source.reply(this.messages().get(on ? "hof.show.on" : "hof.show.off"));
  }

  /** Handles a cell undo; does nothing until bound. */
  private BiConsumer<CommandSource, String> cellUndo = (s, c) -> {};

  /**
   * Until bound, a cell undo does nothing and sends no reply.
   */
  public void bindCellUndo(final BiConsumer<CommandSource, String> next) {
    this.cellUndo = next;
  }

  /**
   * Default for a move undo: says there is nothing to undo.
   */
  private BiConsumer<CommandSource, String> moveUndo =
      (source, cell) -> source.reply(this.messages().get("hof.move.nothing-to-undo"));

  /** Handles a move undo; until bound, says there is nothing to undo. */
  public void bindMoveUndo(final BiConsumer<CommandSource, String> next) {
    this.moveUndo = next;
  }

  /**
   * Default for a display undo: the same nothing-to-undo reply as an empty history.
   */
  private Consumer<CommandSource> displayUndo =
      source -> source.reply(this.messages().get("hof.undo.nothing"));

  /** Handles a display undo; until bound, says there is nothing to undo. */
  public void bindDisplayUndo(final Consumer<CommandSource> next) {
    this.displayUndo = next;
  }

  /** Undoes the latest change made by this operator. */
  void undo(final CommandSource source, final Arguments arguments) {
    // HallService decides what the latest change was; file restores are saved here, and cell, move
    // and display undos go to the bound handlers.
    switch (this.hall.undo(source)) {
      case HallService.UndoResult.Nothing ignored ->
          source.reply(this.messages().get("hof.undo.nothing"));
      case HallService.UndoResult.Changed failed ->
          source.reply(this.messages().get("hof.undo.changed", "file", failed.file()));
      case HallService.UndoResult.Cell cell -> this.cellUndo.accept(source, cell.cell());
      case HallService.UndoResult.Move move -> this.moveUndo.accept(source, move.cell());
      case HallService.UndoResult.Displays ignored -> this.displayUndo.accept(source);
      // After the restored file saves, the undo is audited and the gallery the file belongs to, if
      // any, is reconciled; that reconcile's result is not reported.
      case HallService.UndoResult.Undone done -> this.edits.saved(
          source,
          done.saved(),
          this.messages().get("hof.undo.done", "file", done.file()),
          () -> {
            this.hall.audited(this.actor(source), "undo", done.file(), "");
            // Reconcile the gallery the undone file belongs to.
            done.gallery().ifPresent(reloaded -> this.reconciler.reconcile(reloaded));
          }
      );
    }
  }

  /** The player an admin teleport acts for; anyone else is told it needs a player. */
  private Optional<PlayerId> admin(final CommandSource source) {
    // Replies for the console but returns the Optional either way, so callers only need to test
    // it.
    if (source.player().isEmpty()) {
      source.reply(this.messages().get("hof.player-only"));
    }
    return source.player();
  }

  void tpHub(final CommandSource source, final Arguments arguments) {
    final var player = admin(source);
    if (player.isEmpty()) {
      return;
    }
    // The hall entry from HallVisits; none means no spawn to go to.
    final var spawn = this.visits.hallEntry();
    if (spawn.isEmpty()) {
      source.reply(this.messages().get("hof.visit.no-spawn"));
      return;
    }
    this.visits.adminGo(player.get(), spawn.get());
  }

  void tpGallery(final CommandSource source, final Arguments arguments) {
    final var player = admin(source);
    // The gallery is only looked up for a player, so the console gets one reply rather than two.
    final var found = player.isEmpty() ? Optional.<Gallery>empty() : this.gallery(source, arguments);
    if (found.isEmpty()) {
      return;
    }
    final var to = this.hall.galleryEntry(found.get());
    if (to.isEmpty()) {
      source.reply(this.messages().get("hof.tp.nowhere", "what", found.get().id()));
      return;
    }
    this.visits.adminGo(player.get(), to.get());
  }

  void tpCell(final CommandSource source, final Arguments arguments) {
    final var player = admin(source);
    // As in tpGallery, the cell is only resolved for a player.
    final var found = player.isEmpty() ? Optional.<HallService.CellRef>empty() : this.cell(source, arguments);
    if (found.isEmpty()) {
      return;
    }
    // The cell's own arrival point is preferred, then the gallery's entry.
    final var to = this.hall.arrival(found.get())
        .or(() -> this.hall.galleryEntry(found.get().gallery()));
    if (to.isEmpty()) {
      source.reply(this.messages().get("hof.tp.nowhere", "what", found.get().key()));
      return;
    }
    this.visits.adminGo(player.get(), to.get());
  }

  void tpPlayer(final CommandSource source, final Arguments arguments) {
    // The player name is passed on as typed; HallVisits resolves it.
    admin(source).ifPresent(player -> this.visits.adminGoTo(player, arguments.string("player")));
  }

  void tpLink(final CommandSource source, final Arguments arguments) {
    final var player = admin(source);
    if (player.isEmpty()) {
      return;
    }
    final String id = arguments.string("link");
    final var link = this.hall.layout().link(id);
    if (link.isEmpty()) {
      source.reply(this.messages().get("hof.link.unknown", "link", id));
      return;
    }
    if (!link.get().placed()) {
      source.reply(this.messages().get("hof.locate.no-bounds", "what", id));
      return;
    }
    // Stand on the block above the link's block.
    final var block = link.get().block();
    // standOn is given the block one above the link's block.
    this.visits.adminGo(
        player.get(),
        HallService.standOn(Position.of(
            block.dimension(),
            block.blockX(),
            block.blockY() + 1,
            block.blockZ()
        ))
    );
  }

  /**
   * Every save in this class goes through CellEdits.saved, which receives the save future and the
   * confirmation to send.
   */
  private void saved(final CommandSource source, final CompletableFuture<Void> save, final Message message) {
    this.edits.saved(source, save, message);
  }

  /** Shows the help hint once the change has saved. */
  private void saved(
      final CommandSource source,
      final CompletableFuture<Void> save,
      final Message message,
      final String hint,
      final String... placeholders
  ) {
    // The hint only runs as the after-save step, so a failed save shows no help.
    this.edits.saved(source, save, message, () -> this.help.after(source, hint, placeholders));
  }

  /**
   * Replies with no-gallery on a miss and returns the Optional either way, so callers only test
   * it.
   */
  private Optional<Gallery> gallery(final CommandSource source, final Arguments arguments) {
    final String id = arguments.string("gallery");
    final var gallery = this.hall.gallery(id);
    if (gallery.isEmpty()) {
      source.reply(this.messages().get("hof.no-gallery", "gallery", id));
    }
    return gallery;
  }

  private Optional<HallService.CellRef> cell(final CommandSource source, final Arguments arguments) {
    final String name = arguments.string("cell");
    // A name can match one cell, none, or several; the last two reply and give empty.
    return switch (this.hall.resolve(name)) {
      case HallService.Resolved.Found found -> Optional.of(found.ref());
      case HallService.Resolved.NotFound notFound -> {
        source.reply(this.messages().get("hof.no-cell", "cell", name));
        yield Optional.empty();
      }
      case HallService.Resolved.Ambiguous ambiguous -> {
        source.reply(this.messages().get("hof.ambiguous-cell", "cell", name));
        yield Optional.empty();
      }
    };
  }

  /** The position arguments carry, or the block the player looks at, pointed back at them. */
  private Optional<Position> position(
      final CommandSource source,
      final Optional<String> given,
      final String dimension
  ) {
    // Typed text is read as one block with no fallback facing.
    if (given.isPresent() && !given.get().isBlank()) {
      return this.typedPosition(source, given.get(), dimension, Optional.empty());
    }
    // Looks up to REACH blocks along the player's view; the console has no view.
    final var looked = source.player()
        .flatMap(player -> this.platform.players().targetBlock(player, REACH));
    if (looked.isEmpty()) {
      // Name a block or look at one: console has no eye to read from.
      source.reply(this.messages().get("hof.cell.anchor-where"));
      return Optional.empty();
    }
    // Face back toward the sender.
    float yaw = 0F;
    // Adding 180 turns the result to face the sender: a sender facing 90 gives 270. The console
    // already returned above, so this is always a player here.
    if (source.player().isPresent()) {
      yaw = this.platform.players().position(source.player().get()).yaw() + 180F;
    }
    final Position block = looked.get();
    return Optional.of(new Position(block.dimension(), block.blockX(), block.blockY(), block.blockZ(), yaw, 0F));
  }

  /** A typed block position, read against the sender's own, with an optional trailing yaw. */
  Optional<Position> typedPosition(
      final CommandSource source,
      final String text,
      final String dimension,
      final Optional<Float> yaw
  ) {
    // Reads one block position against the sender's own position.
    final var words = List.of(Splitter.split(text));
    final var read = Positions.block(words, 0, this.origin(source), dimension);
    if (read instanceof Positions.Read.Block block) {
      // A trailing angle turns the spot rather than belonging to it.
      Optional<Float> typedYaw = Optional.empty();
      // Exactly one word after the position may be a yaw, so '1 2 3 45' reads three words and yaw
      // 45.
      if (words.size() == block.used() + 1) {
        typedYaw = Positions.yaw(words.get(block.used()));
      }
      // Leftover words that are not a single yaw are refused, so '1 2 3 4 5' fails here.
      if (words.size() != block.used() && typedYaw.isEmpty()) {
        source.reply(this.messages().get("position.bad"));
        return Optional.empty();
      }
      final var at = block.block();
      // The typed yaw wins, then the facing passed in, then 0; the pitch is always 0.
      return Optional.of(new Position(
          dimension, at.blockX(), at.blockY(), at.blockZ(),
          typedYaw.or(() -> yaw).orElse(0F), 0F
      ));
    }
    // Anything that is not a block read is taken to be a failure, and its key picks the reply.
    source.reply(this.messages().get(((Positions.Read.Failed) read).messageKey()));
    return Optional.empty();
  }

  /**
   * Placeholder pairs for a named thing and its block coordinates, in one array.
   */
  private static String[] place(final String key, final String value, final Position at) {
    return new String[] {
        key, value,
        "x", Integer.toString(at.blockX()),
        "y", Integer.toString(at.blockY()),
        "z", Integer.toString(at.blockZ())
    };
  }

  // Online players first, then known records, then a UUID, then the platform's known names.
  private Optional<PlayerId> player(final String name) {
    // An online player is found by the platform's name lookup first.
    final var online = this.platform.players().findByName(name);
    if (online.isPresent()) {
      return Optional.of(online.get().id());
    }
    // Stored names are matched case-insensitively against each record's last name, and the first
    // match wins.
    final var known = this.players.all().stream()
        .filter(record -> record.lastName().toLowerCase(Locale.ROOT)
            .equals(name.toLowerCase(Locale.ROOT)))
        .findFirst();
    if (known.isPresent()) {
      return Optional.of(known.get().id());
    }
    // Text that parses as a UUID is taken as an id even if no such player is known.
    try {
      return Optional.of(new PlayerId(UUID.fromString(name)));
    } catch (final IllegalArgumentException e) {
      // Not an id; the host's last word on the name, for the player who never signed in here.
      return this.platform.players().knownByName(name);
    }
  }

  /**
   * Falls back from the stored last name to the platform's name, then to the id's text.
   */
  private String name(final PlayerId id) {
    return this.players.find(id).map(PlayerRecord::lastName)
        .or(() -> this.platform.players().knownName(id))
        .orElse(id.toString());
  }

  /**
   * The online player's name, else 'console'; used as the actor for imports and audits.
   */
  private String actor(final CommandSource source) {
    return source.player()
        .flatMap(id -> this.platform.players().find(id))
        .map(PlayerRef::name)
        .orElse("console");
  }

  /**
   * Read from the current config on every call, so texts change for later replies after a reload.
   */
  private Messages messages() {
    return this.config.get().messages();
  }
}
