/*
 * Decides, for each player action in the hall, whether the game must allow it, deny it, or handle
 * it unchanged, and answers the guard queries declared by HallGuard. decide sends each Intent kind
 * to its own handler. Most handlers check in the same order: whether the position is in the hall
 * or guarded, then hard legacy locks, then bypass, then fixed bans, gates, and the player's
 * decorate or take-out rights on the cell there. Every refusal and every bypass goes to the shared
 * HallAudit. start must run for that audit to be flushed each window, and stop cancels the flush
 * and writes what is left.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.event.Decision;
import com.syletia.seasons.core.event.Intent;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.GameMode;
import com.syletia.seasons.core.port.HallGuard;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.ScheduledTask;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * The hall's rules: intent in, decision out.
 *
 * <p>A player edits only a cell they may decorate. Gates are closed to
 * everyone but those who bypass, and legacy galleries are closed to everyone
 * without the bypass permission. Containers that may not be opened yield
 * read-only copies instead.
 */
public final class HallRules implements HallGuard {

  /** Blocks that may never be placed in a hall. */
  private static final Set<String> NEVER =
      Set.of("hopper", "dropper", "dispenser", "crafter", "ender_chest");

  /** Entities a cell's decorator may place and handle. */
  private static final Set<String> DECORATION =
      Set.of("item_frame", "glow_item_frame", "painting", "armor_stand",
          "cushion");

  private static final String CUSHION = "cushion";

  private static final String HOPPER_MINECART = "hopper_minecart";

  private static final String LAVA_BUCKET = "lava_bucket";

  private static final String DECORATED_POT = "decorated_pot";

  /** Audit target for hall blocks outside any cell. */
  private static final String HALL = "hall";

  /** Dye colour prefixes stripped before matching the configured containers. */
  private static final List<String> COLOURS = List.of(
      "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
      "gray", "light_gray", "cyan", "purple", "blue", "brown", "green",
      "red", "black");

  /**
   * Collaborators set once in the constructor; every handler reads hall layout, rights and
   * configuration through them at decision time.
   */
  private final Platform platform;
  private final ConfigHolder config;
  private final HallService halls;
  private final HallAudit audit;
  private final Reconciler reconciler;
  private final Interactions interactions;
  private final Exchange exchange;

  /**
   * Null before start and again after stop; it holds the repeating flush so stop can cancel it.
   */
  private @Nullable ScheduledTask flusher;

  public HallRules(Platform platform, ConfigHolder config, HallService halls,
      HallAudit audit, Reconciler reconciler, Interactions interactions,
      Exchange exchange) {
    this.platform = platform;
    this.config = config;
    this.halls = halls;
    this.audit = audit;
    this.reconciler = reconciler;
    this.interactions = interactions;
    this.exchange = exchange;
  }

  /** Flushes the audit once per audit window from here on. */
  public void start() {
    // The returned handle is kept so that stop can cancel this repeating task.
    this.flusher = platform.scheduler().runGlobalRepeating(HallAudit.WINDOW, this.audit::flush);
  }

  /** Stops the periodic flush and flushes what remains. */
  public void stop() {
    // The null check lets stop run even if start never did; a second stop only flushes again.
    if (this.flusher != null) {
      this.flusher.cancel();
      this.flusher = null;
    }
    // Runs after the repeating task is cancelled, so records gathered since the last window are
    // still written.
    this.audit.flushAll();
  }

  /**
   * Decide an intent against the hall. An empty decision leaves the intent
   * to the game.
   */
  public Optional<Decision> decide(Intent intent) {
    // An empty result hands the intent back to the game unchanged; intent kinds not listed here
    // always get that.
    return switch (intent) {
      case Intent.PlaceBlock place -> place(place.player(), place.block(),
          place.blockType());
      case Intent.BreakBlock broken -> breakBlock(broken.player(), broken.block());
      case Intent.ChangeBlock change -> change(change.player(), change.block(),
          "change", change.how(), "hof.no-build");
      case Intent.Bucket bucket -> bucket(bucket);
      case Intent.UseBlock use -> useBlock(use);
      case Intent.OpenContainer open -> open(open.player(), open.blocks());
      case Intent.JoinContainers join -> join(join.player(), join.blocks());
      case Intent.UseEntity use -> useEntity(use.player(), use.at(), use.type());
      case Intent.PlaceEntity place -> placeEntity(place.player(), place.at(), place.type());
      case Intent.HitBlock hit -> hitBlock(hit);
      case Intent.TakeBook take -> takeBook(take);
      case Intent.HurtEntity hurt -> entity(hurt.player(), hurt.at(), "hit", hurt.type());
      default -> Optional.empty();
    };
  }

  /**
   * Bypass is checked before the NEVER ban, so a bypassing player may place a hopper; for example,
   * a decorator placing "minecraft:hopper" in their own cell reduces to "hopper" and is refused
   * with hof.rules.no-hopper.
   */
  private Optional<Decision> place(PlayerId player, Position block, String type) {
    if (!this.halls.guarded(block)) {
      return Optional.empty();
    }
    if (bypasses(player)) {
      return bypassed(player, "place", type, block);
    }
    if (NEVER.contains(path(type))) {
      return refused(player, "place", type, block, "hof.rules.no-hopper");
    }
    if (this.halls.inGate(block)) {
      return refused(player, "place", type, block, "hof.no-build");
    }
    final Optional<HallService.CellRef> own = decorating(player, block);
    if (own.isEmpty()) {
      return refused(player, "place", type, block, "hof.no-build");
    }
    // Runs only once the player is known to decorate this cell, and before the container check, so
    // the cell is remembered even when that check then refuses.
    this.halls.walls().remember(own.get());
    // A container at the placed position must be a configured cell container, with or without a
    // dye prefix; anything else is refused with hof.rules.no-container.
    if (this.platform.inventories().container(block).isPresent()
        && !cellContainer(type)) {
      return refused(player, "place", type, block, "hof.rules.no-container");
    }
    return Optional.of(Decision.allow());
  }

  /**
   * The legacy lock comes before bypass, so a player who bypasses only through creative mode still
   * cannot break a non-empty container in a legacy gallery; only the bypass permission lifts it.
   */
  private Optional<Decision> breakBlock(PlayerId player, Position block) {
    if (!this.halls.guarded(block)) {
      return Optional.empty();
    }
    final String type = this.platform.world().block(block).type();
    if (legacyKept(player, block) && holdsSomething(block)) {
      return refused(player, "break", type, block, "hof.rules.legacy");
    }
    if (bypasses(player)) {
      return bypassed(player, "break", type, block);
    }
    if (this.halls.inGate(block)) {
      return refused(player, "break", type, block, "hof.no-build");
    }
    final Optional<HallService.CellRef> own = decorating(player, block);
    if (own.isEmpty()) {
      return refused(player, "break", type, block, "hof.no-build");
    }
    // With protectShell on, decorators may not break blocks that inWall places in their cell's
    // wall.
    if (this.config.get().config().cells().protectShell()
        && this.halls.walls().inWall(own.get(), block)) {
      return refused(player, "break", type, block, "hof.rules.shell");
    }
    final boolean holdsSomething = this.platform.inventories().container(block)
        .map(items -> items.stream().anyMatch(Optional::isPresent)).orElse(false);
    // A container that still holds any item must be emptied first; this denial is not written to
    // the audit.
    if (holdsSomething) {
      return Optional.of(Decision.deny(message("hof.rules.empty-first")));
    }
    // only someone who may take out of the cell gets the drops
    return Optional.of(takingOut(player, block) ? Decision.allow()
        : Decision.allowWithoutDrops());
  }

  /**
   * Only the first hall block supplies the type and position used for the audit; oneCell then
   * needs every block in that block's cell and the player's decorate right there.
   */
  private Optional<Decision> join(PlayerId player, List<Position> blocks) {
    final Optional<Position> inHall = blocks.stream()
        .filter(this.halls::inHall).findFirst();
    if (inHall.isEmpty()) {
      return Optional.empty();
    }
    final String type = this.platform.world().block(inHall.get()).type();
    if (bypasses(player)) {
      return bypassed(player, "join", type, inHall.get());
    }
    if (oneCell(blocks, ref -> this.halls.canDecorate(player, ref))) {
      return Optional.of(Decision.allow());
    }
    return refused(player, "join", type, inHall.get(), "hof.rules.no-join");
  }

  /**
   * Shared by block changes and buckets; the caller supplies the audit verb, the item or change
   * name and the refusal message key.
   */
  private Optional<Decision> change(PlayerId player, Position at,
      String verb, String what, String messageKey) {
    if (!this.halls.guarded(at)) {
      return Optional.empty();
    }
    if (bypasses(player)) {
      return bypassed(player, verb, what, at);
    }
    if (decorating(player, at).isEmpty()) {
      return refused(player, verb, what, at, messageKey);
    }
    return Optional.of(Decision.allow());
  }

  /**
   * Lava is tested with inHall rather than guarded, so it is refused anywhere in the hall unless
   * the player bypasses; every other bucket goes through change.
   */
  private Optional<Decision> bucket(Intent.Bucket bucket) {
    if (this.halls.inHall(bucket.block()) && !bypasses(bucket.player())
        && path(bucket.bucket()).equals(LAVA_BUCKET)) {
      return refused(bucket.player(), "empty", bucket.bucket(), bucket.block(),
          "hof.rules.no-lava");
    }
    return change(bucket.player(), bucket.block(), "empty",
        bucket.bucket(), "hof.no-build");
  }

  /**
   * Take-out rights allow any use; decorators may also use blocks that are not interactable, such
   * as clicking to place against them.
   */
  private Optional<Decision> useBlock(Intent.UseBlock use) {
    final Position block = use.block();
    if (!this.halls.inHall(block) || bypasses(use.player())) {
      return Optional.empty();
    }
    if (takingOut(use.player(), block)) {
      return Optional.of(Decision.allow());
    }
    if (decorating(use.player(), block).isPresent() && !use.interactable()) {
      return Optional.of(Decision.allow());
    }
    final String type = this.platform.world().block(block).type();
    // The copy opens only for the main hand because the use arrives once per hand; the off-hand
    // use is still denied, with no message.
    if (path(type).equals(DECORATED_POT)) {
      // pots show a read-only copy instead of being used
      if (use.mainHand()) {
        openCopy(use.player(), block);
      }
      return Optional.of(new Decision.Deny(Optional.empty()));
    }
    if (!cellContainer(type) && !harmless(use.player(), type, block)) {
      // Off-hand uses are denied without a message so that the player sees the refusal once, from
      // the main hand.
      if (!use.mainHand()) {
        // refused silently: the main hand already got the message
        return Optional.of(new Decision.Deny(Optional.empty()));
      }
      if (use.interactable()) {
        return refused(use.player(), "use", type, block, "hof.rules.no-use");
      }
      // An empty hand on a block that is not interactable is denied without a message and without
      // an audit record.
      if (use.emptyHand()) {
        return Optional.of(new Decision.Deny(Optional.empty()));
      }
      return refused(use.player(), "use", type, block, "hof.no-build");
    }
    return Optional.of(Decision.allow());
  }

  /**
   * Legacy status is checked over all blocks, so a bypassing player without the bypass permission
   * opening a double chest with either half in a legacy gallery still goes on to the checks below.
   */
  private Optional<Decision> open(PlayerId player, List<Position> blocks) {
    final Optional<Position> inHall = blocks.stream()
        .filter(this.halls::inHall).findFirst();
    // legacy galleries stay closed even to those who otherwise bypass
    final boolean kept = inHall.isPresent()
        && blocks.stream().anyMatch(b -> legacyKept(player, b));
    // && binds before ||, so this reads: not in the hall, or a bypass that no legacy lock blocks.
    if (inHall.isEmpty() || bypasses(player) && !kept) {
      return Optional.empty();
    }
    // A player who may take out of the one cell holding every block gets the real container from
    // the game.
    if (!kept && oneCell(blocks, ref -> this.halls.canTakeOut(player, ref))) {
      return Optional.empty();
    }
    final Position block = inHall.get();
    final String type = this.platform.world().block(block).type();
    // A lectern with the READ interaction allowed is opened; otherwise it falls through to the
    // container check like any other block.
    if (path(type).equals("lectern")) {
      if (this.interactions.allows(player, Interactions.Kind.READ, block)) {
        return Optional.of(Decision.allow());
      }
    }
    if (!cellContainer(type)) {
      return refused(player, "open", type, block, "hof.rules.no-use");
    }
    // cell containers open as read-only copies
    openCopy(player, block);
    return Optional.of(new Decision.Deny(Optional.empty()));
  }

  /**
   * Whether the player may use this block through an allowed interaction;
   * reading also needs something in the block.
   */
  private boolean harmless(PlayerId player, String type, Position block) {
    // The block type maps to at most one interaction kind; with no kind, or the kind not allowed
    // at this block, the use is not harmless.
    final Optional<Interactions.Kind> kind = Interactions.ofBlock(type);
    if (kind.isEmpty() || !this.interactions.allows(player, kind.get(), block)) {
      return false;
    }
    // READ also needs the container to hold an item; other kinds pass once allowed.
    return kind.get() != Interactions.Kind.READ || holdsSomething(block);
  }

  /**
   * The note is played here, and the result stays empty either way, so the game then handles the
   * hit as usual.
   */
  private Optional<Decision> hitBlock(Intent.HitBlock hit) {
    if (this.halls.inHall(hit.block())
        && path(this.platform.world().block(hit.block()).type()).equals("note_block")
        && this.interactions.allows(hit.player(), Interactions.Kind.SOUND, hit.block())) {
      this.platform.world().playNote(hit.block());
    }
    return Optional.empty();
  }

  private Optional<Decision> takeBook(Intent.TakeBook take) {
    final Position block = take.block();
    // Players with take-out rights on the cell are left to the game unless the legacy lock holds.
    if (!this.halls.inHall(block)
        || takingOut(take.player(), block) && !legacyKept(take.player(), block)) {
      return Optional.empty();
    }
    final String type = this.platform.world().block(block).type();
    // Bypass still yields to the legacy lock, so in a legacy gallery only the bypass permission
    // lets a player take the book.
    if (bypasses(take.player()) && !legacyKept(take.player(), block)) {
      return bypassed(take.player(), "take from", type, block);
    }
    return refused(take.player(), "take from", type, block, "hof.rules.keeps-book");
  }

  /** Opens a read-only copy of the container's contents for the player. */
  private void openCopy(PlayerId player, Position block) {
    // Contents are read now, before the menu opens later on the player's scheduler; with no
    // container there, an empty copy is shown.
    final List<Optional<NeutralItem>> items = this.platform
        .inventories().container(block).orElse(List.of());
    final Message title = copyTitle(block);
    this.platform.scheduler().runForPlayer(player,
        () -> this.platform.menus().openViewOnly(player, title, items));
  }

  /** The copy's title, naming the cell's owner for its season if known. */
  private Message copyTitle(Position block) {
    // The owner is looked up for the season of the cell's gallery; a block outside a cell, no
    // owner for that season, or no known name gives the plain hall title.
    final Optional<HallService.CellRef> cell = this.halls.cellAt(block);
    if (cell.isPresent()) {
      final int season = cell.get().gallery().season();
      final Optional<String> owner = cell.get().cell().owner(season)
          .flatMap(id -> this.platform.players().knownName(id));
      if (owner.isPresent()) {
        return message("hof.view-only",
            "name", owner.get(), "season", Integer.toString(season));
      }
    }
    return message("hof.view-only-hall");
  }

  /**
   * Cushions are always left to the game here, and rideable entities are too while in the hall
   * with the RIDE interaction allowed.
   */
  private Optional<Decision> useEntity(PlayerId player, Position at, String type) {
    if (path(type).equals(CUSHION)) {
      return Optional.empty();
    }
    if (Interactions.rideable(type) && this.halls.inHall(at)
        && this.interactions.allows(player, Interactions.Kind.RIDE, at)) {
      return Optional.empty();
    }
    return entity(player, at, "use", type);
  }

  /**
   * Shared by using and hitting entities; the legacy lock on decorations comes before bypass, as
   * in breakBlock.
   */
  private Optional<Decision> entity(PlayerId player, Position at, String verb, String type) {
    if (!this.halls.inHall(at)) {
      return Optional.empty();
    }
    if (legacyKept(player, at) && DECORATION.contains(path(type))) {
      return refused(player, verb, type, at, "hof.rules.legacy");
    }
    if (bypasses(player)) {
      return bypassed(player, verb, type, at);
    }
    // For example, a decorator without take-out rights may use a glow_item_frame, which ends in
    // item_frame, but hitting it gives verb "hit" and is refused with hof.rules.keeps.
    if (decorating(player, at).isPresent() && DECORATION.contains(path(type))) {
      // using an item frame is allowed to decorators; anything else needs take-out rights
      final boolean keeps = verb.equals("use") && path(type).endsWith("item_frame");
      if (!takingOut(player, at) && !keeps) {
        return refused(player, verb, type, at, "hof.rules.keeps");
      }
      return Optional.of(Decision.allow());
    }
    return refused(player, verb, type, at, "hof.rules.no-touch");
  }

  /**
   * Bypass comes before the hopper minecart ban, so bypassing players may still place one.
   */
  private Optional<Decision> placeEntity(PlayerId player, Position at, String type) {
    if (!this.halls.inHall(at)) {
      return Optional.empty();
    }
    if (bypasses(player)) {
      return bypassed(player, "place", type, at);
    }
    if (path(type).equals(HOPPER_MINECART)) {
      return refused(player, "place", type, at, "hof.rules.no-hopper");
    }
    if (decorating(player, at).isPresent() && DECORATION.contains(path(type))) {
      return Optional.of(Decision.allow());
    }
    return refused(player, "place", type, at, "hof.no-build");
  }

  // --------------------------------------------------------------------
  // HallGuard

  @Override
  public boolean protects(Position block) {
    // HallGuard checks use guarded, the same test the block place and break rules start from.
    return this.halls.guarded(block);
  }

  @Override
  public boolean holdsLink(Position block) {
    return this.halls.layout().linkAt(block).isPresent();
  }

  @Override
  public boolean allows(List<Position> blocks) {
    // only holds the single cell seen so far; blocks that are not protected are skipped in this
    // loop.
    HallService.@Nullable CellRef only = null;
    boolean inHall = false;
    for (final Position block : blocks) {
      if (!protects(block)) {
        continue;
      }
      inHall = true;
      final Optional<HallService.CellRef> cell = this.halls.cellAt(block);
      // && binds before ||: refuse a protected block outside any cell, or one in a different cell
      // from an earlier block.
      if (cell.isEmpty() || only != null && !only.key().equals(cell.get().key())) {
        return false; // outside any cell, or spanning more than one
      }
      only = cell.get();
    }
    if (!inHall) {
      return true; // nothing in a hall
    }
    final HallService.@Nullable CellRef cell = only;
    // Every block, including the ones skipped above, must lie in the cell; for example, one cell
    // block together with one block outside the hall gives false.
    if (cell == null || blocks.stream().anyMatch(b -> !cell.cell().contains(b))) {
      return false;
    }
    // The result follows the rights of the cell's owner for its gallery's season, not of any
    // player acting now; a cell with no owner for that season is refused.
    final Optional<PlayerId> owner = cell.cell().owner(cell.gallery().season());
    return owner.isPresent() && this.halls.canDecorate(owner.get(), cell);
  }

  @Override
  public boolean exchanging(PlayerId player) {
    // Exchange applies only to players standing in the hall without the bypass permission;
    // creative mode alone does not exempt them.
    final Position at = this.platform.players().position(player);
    return this.halls.inHall(at)
        && !this.platform.permissions().has(player, "seasons.hof.bypass")
        && this.exchange.allows(at);
  }

  @Override
  public boolean overflow(PlayerId player, NeutralItem item,
      Consumer<Boolean> settled) {
    // Outside the hall the exchange is never asked, so settled is not called and false is
    // returned.
    return this.halls.inHall(this.platform.players().position(player))
        && this.exchange.overflow(player, item, settled);
  }

  /**
   * For example, moving from inside the hall to outside is allowed only if someone aboard
   * bypasses; moves that start outside or end inside always pass.
   */
  @Override
  public boolean vehicleMayMove(List<PlayerId> aboard, Position from, Position to) {
    // vehicles may not leave the hall unless someone aboard bypasses
    return !this.halls.inHall(from) || this.halls.inHall(to)
        || aboard.stream().anyMatch(this::bypasses);
  }

  @Override
  public void entitiesLoaded(String dimension, int chunkX, int chunkZ) {
    // Entity loading is passed straight to the reconciler with the chunk's dimension and
    // coordinates.
    this.reconciler.chunkLoaded(dimension, chunkX, chunkZ);
  }

  // --------------------------------------------------------------------
  // Helpers

  /** The cell at this position, if the player may decorate it. */
  private Optional<HallService.CellRef> decorating(PlayerId player, Position at) {
    return this.halls.cellAt(at).filter(ref -> this.halls.canDecorate(player, ref));
  }

  /** Whether the player may take out of the cell at this position. */
  private boolean takingOut(PlayerId player, Position at) {
    return this.halls.cellAt(at).filter(ref -> this.halls.canTakeOut(player, ref)).isPresent();
  }

  /** Whether all blocks lie in one cell and that cell passes the test. */
  private boolean oneCell(List<Position> blocks, Predicate<HallService.CellRef> test) {
    // An empty list, a first block outside any cell, or a failed test gives false before the other
    // blocks are compared by cell key.
    final Optional<HallService.CellRef> first = blocks.isEmpty()
        ? Optional.empty()
        : this.halls.cellAt(blocks.getFirst());
    if (first.isEmpty() || !test.test(first.get())) {
      return false;
    }
    final String key = first.get().key();
    return blocks.stream().allMatch(block ->
        this.halls.cellAt(block).filter(ref -> ref.key().equals(key)).isPresent());
  }

  /** Whether the position lies in a legacy gallery and the player lacks the bypass permission. */
  private boolean legacyKept(PlayerId player, Position at) {
    // Only the bypass permission lifts this lock; creative mode with creativeBuilds does not.
    return this.halls.galleries().stream()
            .anyMatch(g -> g.kind() == Gallery.Kind.LEGACY && g.contains(at))
        && !this.platform.permissions().has(player, "seasons.hof.bypass");
  }

  /** Whether the container at this block holds any item. */
  private boolean holdsSomething(Position block) {
    return this.platform.inventories().container(block)
        .map(items -> items.stream().anyMatch(Optional::isPresent)).orElse(false);
  }

  private boolean bypasses(PlayerId player) {
    // && binds before ||: the permission alone bypasses, or creative mode when creativeBuilds is
    // on.
    return this.platform.permissions().has(player, "seasons.hof.bypass")
        || this.config.get().config().hof().creativeBuilds()
            && this.platform.players().gameMode(player) == GameMode.CREATIVE;
  }

  /** Whether the block type, with or without a dye colour prefix, is a configured cell container. */
  private boolean cellContainer(String type) {
    // For example, "minecraft:light_gray_shulker_box" reduces to "light_gray_shulker_box"; the
    // "light_gray" prefix leaves "shulker_box" to match against the list, and if no stripped name
    // matches, the full path is tried.
    final String path = path(type);
    for (final String colour : COLOURS) {
      if (path.startsWith(colour + "_")
          && listed(path.substring(colour.length() + 1))) {
        return true;
      }
    }
    return listed(path);
  }

  private boolean listed(String path) {
    // Configured entries are reduced with path too, so entries with or without a namespace match.
    return this.config.get().config().cells().containers().stream()
        .anyMatch(listed -> path(listed).equals(path));
  }

  private Optional<Decision> refused(PlayerId player, String verb, String what,
      Position at, String messageKey) {
    // Refusals are recorded as "hall-blocked" against the cell key or "hall", with the verb and
    // item joined by a space and the block coordinates.
    this.audit.record(name(player), "hall-blocked", target(at), verb + " " + what, where(at));
    return Optional.of(Decision.deny(message(messageKey)));
  }

  private Optional<Decision> bypassed(PlayerId player, String verb, String what, Position at) {
    // Bypasses are recorded as "hall-bypass" in the same form and always allow.
    this.audit.record(name(player), "hall-bypass", target(at), verb + " " + what, where(at));
    return Optional.of(Decision.allow());
  }

  private String name(PlayerId player) {
    // Players with no known name are recorded by their id's string form.
    return this.platform.players().knownName(player).orElse(player.toString());
  }

  private String target(Position at) {
    // Positions outside any cell are recorded under the HALL target.
    return this.halls.cellAt(at).map(HallService.CellRef::key).orElse(HALL);
  }

  private static String where(Position at) {
    return at.blockX() + ", " + at.blockY() + ", " + at.blockZ();
  }

  private static String path(String id) {
    // Strips everything up to the first colon: "minecraft:hopper" becomes "hopper", and an id with
    // no colon is returned unchanged.
    final int colon = id.indexOf(':');
    return colon < 0 ? id : id.substring(colon + 1);
  }

  private Message message(String key, String... placeholders) {
    // Placeholders are passed on unchanged to the message store, given in the order copyTitle
    // uses: name, then value.
    return this.config.get().messages().get(key, placeholders);
  }
}
