/*
 * Draws hall-of-fame cells as world displays, either a player's archived season record or a
 * placeholder figure and plaque. `render` reads the archive on the serial writer and then
 * continues on the global scheduler, where it resolves the cell, loads every chunk the cell
 * touches and queues a draw on the `DrawQueue`. Each draw re-resolves the cell, removes the
 * season's tagged displays, builds a list of `Planned` displays with `plan` or `planPlaceholder`,
 * spawns the first one and hands the rest back as queue steps. `queue`, `drawing`, `settled` and
 * `stop` share the `underWay` map, which tracks each cell key's draw from its start until its
 * steps finish.
 */
package com.syletia.seasons.core.hall;

import com.syletia.seasons.core.archive.ArchiveFiles;
import com.syletia.seasons.core.archive.ArchiveRecord;
import com.syletia.seasons.core.archive.ImportedCell;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Capability;
import com.syletia.seasons.core.port.Figure;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.port.Skin;
import com.syletia.seasons.core.season.Awards;
import com.syletia.seasons.core.season.SeasonAwards;
import com.syletia.seasons.core.store.SerialWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Draws hall cells — archived winners and placeholders — through a single display queue, so that
 * spawning displays is spread out instead of done all at once.
 */
public final class HallRenderer implements DisplayRenderer {

  /** Time budget handed to the {@link DrawQueue}, in nanoseconds. */
  static final long DRAW_BUDGET_NANOS = 2_000_000;

  private final Platform platform;
  private final ConfigHolder config;
  private final SerialWriter writer;
  private final ArchiveFiles archives;
  private final HallService hall;

  private final Executor serverThread;

  private final DrawQueue drawing;

  /** Draws that have started but not finished, by {@link HallService.CellRef#key() cell key}. */
  private final Map<String, CompletableFuture<Void>> underWay = new HashMap<>();

  public HallRenderer(
      Platform platform,
      ConfigHolder config,
      SerialWriter writer,
      ArchiveFiles archives,
      HallService hall) {
    this.platform = platform;
    this.config = config;
    this.writer = writer;
    this.archives = archives;
    this.hall = hall;
    // `runGlobal` is used as an `Executor`, so every `thenComposeAsync` continuation here runs
    // through the platform's global scheduler rather than on the writer's thread.
    serverThread = platform.scheduler()::runGlobal;
    // The queue runs its steps through the same global scheduler and is given `System::nanoTime`
    // as its clock, together with the per-run budget.
    drawing = new DrawQueue(platform.scheduler()::runGlobal, System::nanoTime, DRAW_BUDGET_NANOS);
  }

  /**
   * Draws a player's cell for one season: their archived record if there is one, otherwise a placeholder
   * wearing the newest skin recorded in an earlier season. The archive read runs on the serial writer;
   * drawing runs on the server thread through the display queue.
   */
  @Override
  public CompletableFuture<Void> render(PlayerId player, int season) {
    // The archive read, including any walk back through earlier seasons, happens on the serial
    // writer. Only the result comes back to the server thread.
    return writer.submit(() -> read(player, season))
        .thenComposeAsync(
            read -> {
              Optional<ArchiveRecord> found = read.archive();
              // With no archive for the season, the cell falls back to a placeholder, which may
              // still wear a skin recorded in an earlier season.
              if (found.isEmpty()) return renderPlaceholder(player, season, read.skin());

              // A missing cell or a cell without bounds has nowhere to draw, so the returned
              // future completes at once without queuing anything.
              Optional<HallService.CellRef> ref = hall.ensureArchivedCell(player, season);
              if (ref.isEmpty() || ref.get().cell().bounds().isEmpty()) {
                return CompletableFuture.completedFuture(null);
              }
              // Chunks are loaded before queuing, so the draw's removals and spawns act on chunks
              // that are already loaded.
              return loaded(ref.get().cell().bounds().get())
                  .thenComposeAsync(loaded -> queue(ref.get(), found.get()), serverThread);
            },
            serverThread);
  }

  /** What a season has to draw from: the player's archive for it, or else a skin from an earlier season. */
  record Read(Optional<ArchiveRecord> archive, Optional<Skin> skin) {}

  /** Reads the season's archive, falling back to the newest earlier season that recorded a skin. */
  Read read(PlayerId player, int season) throws IOException {
    Optional<ArchiveRecord> archive = archives.read(player, season);
    if (archive.isPresent()) return new Read(archive, Optional.empty());

    // Walks backwards and stops at the first earlier season whose record has a skin. For season 4
    // it checks 3, then 2, then 1. For season 1 the loop never runs.
    for (int earlier = season - 1; earlier >= 1; earlier--) {
      Optional<Skin> skin = archives.read(player, earlier).flatMap(ArchiveRecord::skin);
      // `archive` is always empty at this point, so the result carries only the skin that was
      // found.
      if (skin.isPresent()) return new Read(archive, skin);
    }
    return new Read(archive, Optional.empty());
  }

  /** Submits draw steps straight to the display queue. */
  CompletableFuture<Void> submit(Supplier<List<Runnable>> steps) {
    // Unlike `queue`, steps submitted here are not recorded in `underWay`, so `drawing` and
    // `settled` never see them.
    return drawing.submitSteps(steps);
  }

  /** Draws the cell's placeholder as if the given player owned it in the gallery's season. */
  public CompletableFuture<Void> renderAs(HallService.CellRef ref, PlayerId player) {
    // A cell without bounds cannot be drawn, so nothing is queued.
    if (ref.cell().bounds().isEmpty()) return CompletableFuture.completedFuture(null);
    int season = ref.gallery().season();
    // The owner is overridden on the re-resolved cell `now` for the gallery's season, and no skin
    // is passed in. `planPlaceholder` still checks `placeholderShown`, so the draw can end up
    // spawning nothing.
    return loaded(ref.cell().bounds().get())
        .thenComposeAsync(
            loaded ->
                queue(
                    ref,
                    () ->
                        draw(
                            ref,
                            season,
                            now ->
                                planPlaceholder(
                                    new HallService.CellRef(
                                        now.gallery(), now.cell().withOwner(season, Optional.of(player))),
                                    Optional.empty()))),
            serverThread);
  }

  /**
   * Draws the placeholder for a player who has no archive this season, or clears their cell when the
   * placeholder is no longer shown.
   */
  private CompletableFuture<Void> renderPlaceholder(
      PlayerId player, int season, Optional<Skin> skin) {
    // Looks up the player's cell for the season. It is kept only while its placeholder is shown.
    Optional<HallService.CellRef> owned = hall.cellOf(player, season);
    Optional<HallService.CellRef> ref = owned.filter(hall::placeholderShown);
    // A cell whose placeholder is no longer shown is cleared.
    if (owned.isPresent() && ref.isEmpty()) clear(owned.get());
    // Reached with nothing to draw when the player has no cell, the placeholder is hidden, or the
    // cell has no bounds.
    if (ref.isEmpty() || ref.get().cell().bounds().isEmpty()) return CompletableFuture.completedFuture(null);

    HallService.CellRef cell = ref.get();
    return loaded(cell.cell().bounds().get())
        .thenComposeAsync(
            loaded ->
                // Checked again when the draw runs, since the placeholder may have been hidden meanwhile.
                queue(cell, () -> hall.placeholderShown(cell) ? draw(cell, season, now -> planPlaceholder(now, skin)) : List.of()),
            serverThread);
  }

  /** Supplies the live look of an in-progress cell; empty until a hook is bound. */
  private Function<HallService.CellRef, Optional<LiveHall.Look>> live = ref -> Optional.empty();

  /** Binds the live-look hook. */
  public void bindLive(Function<HallService.CellRef, Optional<LiveHall.Look>> next) {
    // Replaces the hook outright. Until this is called, in-progress cells get neither live
    // equipment nor a live plaque.
    live = next;
  }

  /**
   * Plans a placeholder: a figure of the cell's owner and a plaque, or nothing when the cell has no owner
   * in its season or the placeholder is not shown.
   */
  List<Planned> planPlaceholder(HallService.CellRef ref, Optional<Skin> skin) {
    int season = ref.gallery().season();
    Optional<PlayerId> owner = ref.cell().owner(season);
    // An ownerless cell or a hidden placeholder plans nothing, so the calling draw only removes
    // the old displays.
    if (owner.isEmpty() || !hall.placeholderShown(ref)) return List.of();

    Messages messages = config.get().messages();
    String name = hall.nameOf(owner.get());
    String seasonText = Integer.toString(season);

    // An in-progress owner who is online wears their current skin.
    boolean inProgress = hall.inProgressShown(ref);
    // The platform's current skin counts only when the owner is found online. If the platform has
    // no skin for them, the archived fallback passed in is used.
    Optional<Skin> wearing =
        inProgress && platform.players().find(owner.get()).isPresent()
            ? platform.players().skin(owner.get()).or(() -> skin)
            : skin;

    // A mannequin is used only when the gallery does not ask for armour stands and the platform
    // has the mannequin capability. Otherwise an armour stand is used.
    boolean stand =
        ref.gallery().renderer() == FigureRenderer.ARMOUR_STAND
            || !platform.capabilities().has(Capability.MANNEQUINS);

    // Only an in-progress cell wears the live look's equipment; an armour stand gets no helmet.
    Optional<LiveHall.Look> look = inProgress ? live.apply(ref) : Optional.empty();
    // The equipment is copied into a mutable list, because slot 0 may be blanked on the next line.
    List<Optional<NeutralItem>> wears = new ArrayList<>(look.map(LiveHall.Look::equipment).orElse(List.of()));
    if (stand && !wears.isEmpty()) wears.set(0, Optional.empty());

    List<Planned> planned = new ArrayList<>();
    // The figure is planned only when the cell has a figure anchor. Unlike the archived figure in
    // `plan`, it also carries the owner. Pose applies only to mannequins.
    ref.cell()
        .anchor(AnchorType.FIGURE)
        .ifPresent(
            anchor ->
                planned.add(
                    new Planned.Shape(
                        new Figure(
                            HallService.standOn(anchor.at()),
                            messages.get("hof.figure-name", "name", name, "season", seasonText),
                            wearing,
                            wears,
                            tag(ref, season, "placeholder"),
                            stand ? Figure.Kind.ARMOUR_STAND : Figure.Kind.MANNEQUIN,
                            stand ? Optional.empty() : ref.cell().pose(),
                            owner))));

    // The live look's plaque wins; otherwise the text follows the cell's state.
    Message plaque =
        look.map(LiveHall.Look::plaque)
            .orElseGet(
                () ->
                    messages.get(
                        ref.cell().placeholder()
                            ? "hof.placeholder.kept"
                            : inProgress
                                ? "hof.placeholder.in-progress"
                                : "hof.placeholder.soon",
                        "name", name, "season", seasonText));
    // The plaque is planned only when the cell has a plaque anchor. Card lines are always appended
    // under the placeholder plaque.
    ref.cell()
        .anchor(AnchorType.PLAQUE)
        .ifPresent(
            anchor ->
                planned.add(
                    plaqueText(
                        ref,
                        anchor,
                        written(plaque, ref.cell(), messages),
                        tag(ref, season, "placeholder-plaque"))));

    return planned;
  }

  /** Display tag for one of the cell's displays in the given season. */
  private static String tag(HallService.CellRef ref, int season, String kind) {
    // Every display of a cell shares gallery id, cell id and season in its tag and differs only in
    // `kind`, which lets one season prefix remove them all.
    return new DisplayTag(ref.gallery().id(), ref.cell().id(), season, kind).toString();
  }

  /** Appends the cell's card lines, if any, below the plaque. */
  private static Message written(Message plaque, Cell cell, Messages messages) {
    // An empty card returns the plaque unchanged. A card with two entries gives three lines: the
    // plaque, then one line per entry.
    if (cell.card().isEmpty()) return plaque;
    List<Message> lines = new ArrayList<>(List.of(plaque));
    cell.card().forEach(text -> lines.add(messages.get("hof.plaque-written", "text", text)));
    return Message.lines(lines);
  }

  /** Queues a draw of an archived record into the cell. */
  private CompletableFuture<Void> queue(HallService.CellRef ref, ArchiveRecord archive) {
    return queue(ref, () -> draw(ref, archive));
  }

  /** Queues draw steps; the draw counts as under way from the moment it starts until its steps finish. */
  private CompletableFuture<Void> queue(HallService.CellRef ref, Supplier<List<Runnable>> steps) {
    // The entry is added inside the supplier, so a draw counts as under way only once the queue
    // actually starts it, not when it is submitted.
    String key = ref.key();
    CompletableFuture<Void> done = new CompletableFuture<>();
    drawing
        .submitSteps(
            () -> {
              underWay.put(key, done);
              return steps.get();
            })
        .whenComplete(
            (drawn, failure) -> {
              // The two-argument remove drops the entry only if it is still this draw's future, so
              // a newer draw of the same cell stays registered. `done` completes after removal, so
              // `drawing` is already false when it fires.
              underWay.remove(key, done);
              if (failure != null) done.completeExceptionally(failure);
              else done.complete(null);
            });
    return done;
  }

  /** Whether a draw of this cell has started and not yet finished. */
  boolean drawing(HallService.CellRef ref) {
    // True only between a queued draw starting and its steps completing. Draws sent through
    // `submit` are never counted.
    return underWay.containsKey(ref.key());
  }

  /** Completes when the current draw of this cell finishes, whatever its outcome; at once when none runs. */
  CompletableFuture<Void> settled(HallService.CellRef ref) {
    // `handle` turns a failed draw into normal completion, so waiters never see the draw's
    // exception.
    CompletableFuture<Void> current = underWay.get(ref.key());
    return current == null
        ? CompletableFuture.completedFuture(null)
        : current.handle((drawn, failure) -> null);
  }

  /** Stops the display queue and forgets the draws under way. */
  public void stop() {
    drawing.stop();
    // Forgetting the entries does not complete their futures, so anything waiting on `settled`
    // depends on the stopped queue to finish them.
    underWay.clear();
  }

  /** Clears the player's cell for the season. */
  @Override
  public void remove(PlayerId player, int season) {
    // A player with no cell for the season is ignored.
    hall.cellOf(player, season).ifPresent(this::clear);
  }

  /** Removes every display tagged for the cell in its gallery's season, once its chunks are loaded. */
  public void clear(HallService.CellRef ref) {
    // A cell without bounds has no displays to find, so nothing is removed.
    Optional<Bounds> bounds = ref.cell().bounds();
    if (bounds.isEmpty()) return;
    String prefix =
        DisplayTag.prefix(ref.gallery().id(), ref.cell().id(), ref.gallery().season());
    // The removal waits for the cell's chunks and then runs on the global scheduler. Nothing waits
    // on or reports this future.
    loaded(bounds.get())
        .thenRunAsync(
            () -> platform.displays().removeTagged(bounds.get().min(), bounds.get().max(), prefix),
            serverThread);
  }

  /** Draws an archived record into a cell, tagged with the record's season. */
  List<Runnable> draw(HallService.CellRef queued, ArchiveRecord archive) {
    // Tags use the record's own season, which may differ from the gallery's season used by
    // `renderAs`.
    return draw(queued, archive.season(), ref -> plan(ref, archive));
  }

  private List<Runnable> draw(
      HallService.CellRef queued, int season, Function<HallService.CellRef, List<Planned>> planning) {
    // Re-resolves the cell, since it may have changed while the draw was queued.
    HallService.CellRef ref =
        hall.gallery(queued.gallery().id())
            .flatMap(g -> g.cell(queued.cell().id()).map(c -> new HallService.CellRef(g, c)))
            .orElse(queued);
    // The cell is resolved again and checked for bounds, because the cell may have been changed or
    // moved while the draw was queued.
    if (ref.cell().bounds().isEmpty()) return List.of();
    Bounds bounds = ref.cell().bounds().get();

    // Old displays for this season are removed before planning, so a redraw replaces them. An
    // empty plan therefore still clears the cell.
    platform
        .displays()
        .removeTagged(bounds.min(), bounds.max(), DisplayTag.prefix(ref.gallery().id(), ref.cell().id(), season));

    List<Planned> planned = planning.apply(ref);
    if (planned.isEmpty()) return List.of();

    // The first display spawns now; the rest are returned as steps for the queue.
    spawn(planned.getFirst());
    // A plan of a figure, two trophies and a plaque spawns the figure immediately and returns
    // three steps, one spawn each.
    return planned.subList(1, planned.size()).stream()
        .map(next -> (Runnable) () -> spawn(next))
        .toList();
  }

  /** One display to spawn. */
  sealed interface Planned permits Planned.Text, Planned.Shape, Planned.Item {
    String tag();

    Position at();

    /**
     * The shorter constructors default the scale to 1.0 and the fixed flag to false.
     */
    record Text(Position at, Message text, String tag, double scale, boolean fixed) implements Planned {
      public Text(Position at, Message text, String tag) {
        this(at, text, tag, 1.0, false);
      }

      public Text(Position at, Message text, String tag, double scale) {
        this(at, text, tag, scale, false);
      }
    }

    /**
     * The tag and position come from the wrapped figure, so a shape cannot disagree with its
     * figure.
     */
    record Shape(Figure figure) implements Planned {
      @Override
      public String tag() {
        return figure.tag();
      }

      @Override
      public Position at() {
        return figure.at();
      }
    }

    record Item(Position at, NeutralItem item, String tag) implements Planned {}
  }

  /** Plans an archived record's figure, trophies and plaque without spawning anything. */
  List<Planned> plan(HallService.CellRef ref, ArchiveRecord archive) {
    String gallery = ref.gallery().id();
    String cell = ref.cell().id();
    int season = archive.season();
    Messages messages = config.get().messages();
    String seasonText = Integer.toString(season);
    List<Planned> planned = new ArrayList<>();
    boolean stand =
        ref.gallery().renderer() == FigureRenderer.ARMOUR_STAND
            || !platform.capabilities().has(Capability.MANNEQUINS);

    // An armour stand doesn't wear the helmet; it is shown on a free trophy anchor instead.
    List<Optional<NeutralItem>> equipment = new ArrayList<>(archive.figureEquipment());
    Optional<NeutralItem> helmet = Optional.empty();
    if (stand && !equipment.isEmpty()) {
      // Slot 0 is taken out as the helmet and shown separately on a trophy anchor.
      helmet = equipment.getFirst();
      equipment.set(0, Optional.empty());
    }
    ref.cell()
        .anchor(AnchorType.FIGURE)
        .ifPresent(
            anchor ->
                planned.add(
                    new Planned.Shape(
                        new Figure(
                            HallService.standOn(anchor.at()),
                            messages.get("hof.figure-name", "name", archive.name(), "season", seasonText),
                            archive.skin(),
                            equipment,
                            new DisplayTag(gallery, cell, season, "figure").toString(),
                            stand ? Figure.Kind.ARMOUR_STAND : Figure.Kind.MANNEQUIN,
                            stand ? Optional.empty() : ref.cell().pose()))));

    // Trophy anchors at an imported frame show that frame's item; the others are free.
    List<Position> framed =
        archive.imported().map(imported -> imported.frames().stream().map(ImportedCell.Frame::at).toList())
            .orElse(List.of());
    // Only trophy anchors with no imported frame at their position are free. The list is mutable
    // so the helmet can take the first one.
    List<Anchor> free =
        new ArrayList<>(
            ref.cell().anchors(AnchorType.TROPHY).stream().filter(spot -> framed.stream().noneMatch(spot::isAt)).toList());

    // The helmet claims the first free anchor and removes it, so award trophies start on the next
    // one. With no free anchor, the helmet is not shown.
    if (helmet.isPresent() && !free.isEmpty()) {
      planned.add(
          new Planned.Item(
              above(free.removeFirst().at(), 0.5),
              helmet.get(),
              new DisplayTag(gallery, cell, season, "trophy").toString()));
    }

    // Trophies of the awards the player won fill the remaining free anchors.
    List<SeasonAwards.Award> won =
        hall.seasonState()
            .flatMap(state -> state.awards(season))
            .map(awards -> awards.wonBy(archive.player()))
            .orElse(List.of());
    // Pairs the i-th award with the i-th free anchor. With three awards and two free anchors, only
    // the first two are placed. An award with no configured item leaves its anchor empty rather
    // than passing it on.
    for (int i = 0; i < Math.min(won.size(), free.size()); i++) {
      Optional<NeutralItem> trophy = trophyItem(won.get(i).id());
      if (trophy.isPresent()) {
        planned.add(
            new Planned.Item(
                above(free.get(i).at(), 0.5), trophy.get(), new DisplayTag(gallery, cell, season, "trophy").toString()));
      }
    }

    // Only imported records add the cell's card lines under the plaque. Native records use the
    // plaque text as it is.
    ref.cell().anchor(AnchorType.PLAQUE).ifPresent(anchor ->
            planned.add(plaqueText(ref,
                anchor,
                archive.imported().isPresent()
                    ? written(plaque(messages, archive, won), ref.cell(), messages)
                    : plaque(messages, archive, won),
                tag(ref, season, "plaque"))));
    if (archive.imported().isPresent()) {
      List<ImportedCell.Frame> frames = new ArrayList<>(archive.imported().get().frames());
      // Each imported frame's item is shown above the trophy anchor at its position.
      for (Anchor trophy : ref.cell().anchors(AnchorType.TROPHY)) {
        // For each trophy anchor, the first frame at its position supplies the item. A frame with
        // no item, or an anchor with no frame, adds nothing.
        frames.stream()
            .filter(frame -> trophy.isAt(frame.at()))
            .findFirst()
            .flatMap(ImportedCell.Frame::item)
            .ifPresent(
                item ->
                    planned.add(
                        new Planned.Item(
                            above(trophy.at(), 0.5), item, new DisplayTag(gallery, cell, season, "trophy").toString())));
      }
    }

    return planned;
  }

  /** Fits plaque text to its anchor, recording the fit and any guessed facing with the {@link HallService}. */
  private Planned.Text plaqueText(
      HallService.CellRef ref, Anchor anchor, Message text, String tag) {
    // The fitter gets the anchor, its facing, the cell bounds, the text, the gallery's scale for
    // this anchor and a test for solid blocks. It returns the position, fit, fixed flag and any
    // guessed facing.
    PlaqueFit.Placed placed =
        PlaqueFit.place(
            anchor.at(),
            anchor.facing(),
            ref.cell().bounds(),
            text,
            ref.gallery().plaqueScale(anchor),
            at -> platform.world().block(at).solid());
    // The fit is recorded under the cell key, and a guessed facing is stored against this anchor.
    // Planning therefore has side effects on `HallService` even before anything spawns.
    hall.plaqueFitted(ref.key(), placed.fit());
    placed.guessed().ifPresent(facing -> hall.keepGuessedFacing(ref, anchor, facing));
    // The displayed scale is the one the fit settled on, not the gallery's configured scale.
    return new Planned.Text(placed.at(), text, tag, placed.fit().shown(), placed.fixed());
  }

  /** Spawns one planned display. */
  UUID spawn(Planned planned) {
    // The switch covers every permitted `Planned` type, so adding a new one fails to compile until
    // it is handled here. It returns the id the platform gave the spawned display.
    return switch (planned) {
      case Planned.Shape shape -> platform.displays().spawnFigure(shape.figure());
      case Planned.Text text -> platform.displays().spawnText(text.at(), text.text(), text.tag(), text.scale(), text.fixed());
      case Planned.Item item -> platform.displays().spawnItem(item.at(), item.item(), item.tag());
    };
  }

  /** Looks up an award's configured trophy item; ids without a namespace default to minecraft. */
  private Optional<NeutralItem> trophyItem(String award) {
    // A missing award entry, or one without an item, gives empty. `diamond` becomes
    // `minecraft:diamond`, while any id already containing a colon is passed through unchanged.
    return Optional.ofNullable(config.get().config().awards().get(award))
        .flatMap(settings -> Optional.ofNullable(settings.item()))
        .flatMap(
            id -> platform.world().item(id.indexOf(':') < 0 ? "minecraft:" + id : id));
  }

  private static Message plaque(Messages messages, ArchiveRecord archive, List<SeasonAwards.Award> won) {
    Message plaque = plaque(messages, archive);
    // Without wins the plaque is the plain record text. Otherwise award names are joined with the
    // configured separator and added as a second line.
    if (won.isEmpty()) return plaque;
    String names =
        String.join(
            messages.text("hof.award-separator"),
            won.stream().map(award -> Awards.name(messages, award.id())).toList());
    return Message.lines(List.of(plaque, messages.get("hof.plaque-awards", "awards", names)));
  }

  /** Plaque text for an archived record. */
  private static Message plaque(Messages messages, ArchiveRecord archive) {
    String season = Integer.toString(archive.season());
    // Imported records get their own plaque text with name and season only. Native records also
    // show the completed and visible advancement counts.
    if (archive.imported().isPresent()) {
      return messages.get("hof.plaque-imported", "name", archive.name(), "season", season);
    }

    return messages.get(
        "hof.plaque",
        "name",
        archive.name(),
        "season",
        season,
        "completed",
        Integer.toString(archive.advancements().completed()),
        "visible",
        Integer.toString(archive.advancements().visible()));
  }

  /**
   * Centres a position on the block, raised by `height`, keeping the block's yaw and zeroing
   * pitch. Block (10, 64, -3) with 0.5 gives (10.5, 64.5, -2.5).
   */
  private static Position above(Position block, double height) {
    return new Position(
        block.dimension(),
        block.blockX() + 0.5,
        block.blockY() + height,
        block.blockZ() + 0.5,
        block.yaw(),
        0f);
  }

  /** Loads every chunk a cell's bounds touch. */
  CompletableFuture<Void> loaded(Bounds bounds) {
    // Collects one load per chunk column the bounds overlap. All loads use the bounds' minimum Y.
    List<CompletableFuture<Void>> chunks = new ArrayList<>();
    // `>> 4` floors negatives too, so an X range of -1 to 17 covers chunks -1, 0 and 1.
    for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
      for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
        // The position is the chunk's corner, its chunk index multiplied by 16.
        chunks.add(platform.world().loadChunk(Position.of(bounds.dimension(), x * 16.0, bounds.minY(), z * 16.0)));
      }
    }
    // Completes once every chunk load has completed. If any load fails, the combined future fails
    // and the dependent draw or clear does not run.
    return CompletableFuture.allOf(chunks.toArray(CompletableFuture[]::new));
  }

}
