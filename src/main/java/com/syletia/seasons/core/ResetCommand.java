package com.syletia.seasons.core;

import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.command.Words;
import com.syletia.seasons.core.config.ConfigHolder;
import com.syletia.seasons.core.guard.ArchiveHold;
import com.syletia.seasons.core.hall.Bounds;
import com.syletia.seasons.core.hall.Cell;
import com.syletia.seasons.core.hall.Gallery;
import com.syletia.seasons.core.hall.GalleryFiles;
import com.syletia.seasons.core.hall.HallService;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.player.PlayerStore;
import com.syletia.seasons.core.port.ChatInput;
import com.syletia.seasons.core.port.GameMode;
import com.syletia.seasons.core.port.Platform;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.PlayerRef;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.season.Phase;
import com.syletia.seasons.core.season.SeasonState;
import com.syletia.seasons.core.store.AtomicFiles;
import com.syletia.seasons.core.store.Journal;
import com.syletia.seasons.core.store.JournalKind;
import com.syletia.seasons.core.store.JournalRecovery;
import com.syletia.seasons.lib.configurate.yaml.YamlConfigurationLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;

/// Starts Seasons over: backs up the world directory, then clears it, optionally keeping the Hall's
/// layout. A player confirms twice, the second time by typing {@code DELETE} in chat; the console
/// gives {@code DELETE} as the word after {@code confirm}.
final class ResetCommand implements ChatInput {
  private static final Logger LOG = SeasonsLog.get();
  /// How long a warner may take to finish typing. Past it the warning lapses and they must start over.
  static final Duration WAIT = Duration.ofSeconds(60);
  /// The option that keeps the Hall: the templates, hall.yml and the gallery files, the latter
  /// stripped of their cells' contents.
  static final String KEEP_HALL = "--keep-hall";
  /// The marker a reset leaves while it clears; {@link #finishInterrupted} reads it on the next start.
  static final String PENDING = "reset-pending";
  private static final String WORD = "DELETE";
  private static final String CONSOLE = "console";
  private static final DateTimeFormatter STAMP =
      DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss").withZone(ZoneOffset.UTC);
  private final Platform platform;
  private final ConfigHolder config;
  private final Supplier<Optional<SeasonState>> state;
  private final Optional<Journal> journal;
  private final ArchiveHold hold;
  private final HallService halls;
  private final PlayerStore players;
  private final Path world;
  private final Path configDirectory;
  private final Clock clock;
  private final Executor serverThread;
  private final Runnable stopSeasons;

  /// Step one waits for a `confirm` (with `DELETE` on the console); step two waits for a player's chat line.
  private record Pending(int step, boolean keepHall, Instant expires) {}

  private final Map<String, Pending> pending = new ConcurrentHashMap<>();

  ResetCommand(Platform platform, ConfigHolder config,
               Supplier<Optional<SeasonState>> state, Optional<Journal> journal, ArchiveHold hold,
               HallService halls, PlayerStore players, Path world, Path configDirectory, Clock clock, Runnable stopSeasons) {
    this.platform = platform; this.config = config; this.state = state; this.journal = journal; this.hold = hold;
    this.halls = halls; this.players = players; this.world = world; this.configDirectory = configDirectory;
    this.clock = clock;
    this.serverThread = platform.scheduler()::runGlobal;
    this.stopSeasons = stopSeasons;
  }

  CommandNode node() {
    return CommandNode.literal("reset")
        .executes(this::start)
        .then(CommandNode.literal("confirm")
            .executes(this::confirm)
            .then(CommandNode.argument("word", ArgumentType.word()).executes(this::confirm)))
        .then(CommandNode.argument("options", ArgumentType.greedy()).suggests((source, typed) -> List.of(KEEP_HALL)).executes(this::start))
        .build();
  }

  private static String key(CommandSource source) {
    return source.player().map(p -> p.uuid().toString()).orElse(CONSOLE);
  }

  private boolean operator(CommandSource source) {
    return source.player().map(p -> platform.permissions().isOperator(p)).orElse(true);
  }

  void start(CommandSource source, Arguments arguments) {
    Messages messages = messages();
    if (!operator(source)) { source.reply(messages.get("reset.operators-only")); return; }
    List<String> options = Words.of(arguments.optionalString("options").orElse(""));
    if (options.stream().anyMatch(o -> !o.equals(KEEP_HALL))) { source.reply(messages.get("reset.usage")); return; }
    Optional<String> busy = busy();
    if (busy.isPresent()) { source.reply(messages.get(busy.get())); return; }
    boolean keepHall = options.contains(KEEP_HALL);
    pending.put(key(source), new Pending(1, keepHall, clock.instant().plus(WAIT)));
    source.reply(messages.get("reset.warning"));
    source.reply(messages.get("reset.counts",
        "players", Integer.toString(players.all().size()),
        "archives", Long.toString(count(world.resolve("data/archives"))),
        "vaults", Long.toString(count(world.resolve("data/vaults"))),
        "museum", Long.toString(count(world.resolve("data/museum"))),
        "recycled", Long.toString(count(world.resolve("data/recycle")))));
    source.reply(messages.get(keepHall ? "reset.keeps-hall" : "reset.keeps-nothing"));
    source.reply(messages.get("reset.next-confirm"));
  }

  void confirm(CommandSource source, Arguments arguments) {
    Messages messages = messages();
    if (!operator(source)) { source.reply(messages.get("reset.operators-only")); return; }
    Pending first = pending.remove(key(source));
    if (first == null || first.step() != 1 || !clock.instant().isBefore(first.expires())) {
      source.reply(messages.get("reset.not-started"));
      return;
    }
    Optional<String> word = arguments.optionalString("word");
    if (source.player().isEmpty()) {
      // The console has no chat, so the proof of being here and awake is the word itself.
      if (word.isPresent() && word.get().equals(WORD)) run(source, first.keepHall());
      else { pending.put(key(source), first); source.reply(messages.get("reset.console-word")); }
      return;
    }
    pending.put(key(source), new Pending(2, first.keepHall(), clock.instant().plus(WAIT)));
    source.reply(messages.get("reset.last-warning"));
    source.reply(messages.get("reset.type-delete"));
  }

  @Override
  public boolean typed(PlayerId player, String text) {
    String key = player.uuid().toString();
    Pending second = pending.get(key);
    if (second == null || second.step() != 2 || !pending.remove(key, second)) return false;
    // A chat line may arrive off the server thread; the reset itself runs on it.
    serverThread.execute(() -> {
      CommandSource source = source(player);
      if (clock.instant().isBefore(second.expires()) && text.strip().equals(WORD)) run(source, second.keepHall());
      else source.reply(messages().get("reset.cancelled"));
    });
    return true;
  }

  void left(PlayerId player) { pending.remove(player.uuid().toString()); }

  private Optional<String> busy() {
    Optional<SeasonState> current = state.get();
    if (current.isPresent() && (current.get().phase() instanceof Phase.Countdown
        || current.get().phase() instanceof Phase.Archiving)) return Optional.of("reset.ending");
    if (!hold.held().isEmpty()) return Optional.of("reset.busy");
    // An open journalled operation could still write into files a reset deletes.
    if (journal.map(j -> !JournalRecovery.openOperations(j.entries()).isEmpty()).orElse(false))
      return Optional.of("reset.busy");
    return Optional.empty();
  }

  private void run(CommandSource source, boolean keepHall) {
    Messages messages = messages();
    Optional<String> busy = busy();
    if (busy.isPresent()) { source.reply(messages.get(busy.get())); return; }
    // The whole world before anything is touched, so a reset always has an undo.
    Path backup = configDirectory.resolve("reset-backups")
        .resolve(worldName() + "-" + STAMP.format(clock.instant()) + ".zip");
    List<Bounds> boxes = boxes(halls.galleries());
    try {
      zip(world, backup);
      // Recorded last: a crash anywhere before this leaves nothing for the next start to finish.
      writePending(configDirectory.resolve(PENDING), keepHall, boxes);
    } catch (IOException e) {
      LOG.error("The reset's backup failed, so nothing was reset", e);
      source.reply(messages.get("reset.backup-failed", "error", String.valueOf(e.getMessage())));
      return;
    }
    source.reply(messages.get("reset.backed-up", "file", String.valueOf(backup.getFileName())));
    int season = state.get().map(SeasonState::season).orElse(0);
    // Recorded before anything is stopped: a reset with no trace is one nobody can find.
    CompletableFuture<?> journalled = journal.map(j -> j.append(JournalKind.RESET_STARTED, source.player().orElse(null), season, keepHall ? "reset-keep-hall" : "reset"))
        .orElseGet(() -> CompletableFuture.completedFuture(null));
    journalled.whenCompleteAsync((entry, failure) -> {
      if (failure != null) {
        // No trace, no reset: the mark goes with it so the next start doesn't finish a clearing nobody chose.
        LOG.error("The reset couldn't be journalled, so nothing was reset", failure);
        try { Files.deleteIfExists(configDirectory.resolve(PENDING)); }
        catch (IOException error) { LOG.error("Can't remove {}", configDirectory.resolve(PENDING), error); }
        source.reply(messages().get("reset.not-journalled", "error", String.valueOf(failure.getMessage())));
        return;
      }
      stopThenClear(source, keepHall, boxes);
    }, serverThread);
  }

  private void stopThenClear(CommandSource source, boolean keepHall, List<Bounds> boxes) {
    Messages messages = messages();
    // Players the Hall switched to adventure mode are put back in survival once the reset is done.
    List<PlayerId> switched = new ArrayList<>();
    List<PlayerId> admins = new ArrayList<>();
    for (PlayerRef online : platform.players().online()) {
      PlayerId player = online.id();
      platform.menus().closeOwn(player);
      if (halls.switched(player) && platform.players().gameMode(player) == GameMode.ADVENTURE) switched.add(player);
      if (platform.permissions().has(player, "seasons.admin.season") && !source.player().map(player::equals).orElse(false)) admins.add(player);
    }
    // Stopped before the files go out from under it, so nothing is mid-write.
    stopSeasons.run();
    // The displays live in the chunks rather than the gallery files, so they come down with the rest.
    removeDisplays(platform, boxes).whenCompleteAsync((done, failure) -> {
      if (failure != null) LOG.warn("Some displays weren't removed by the reset", failure);
      finish(source, keepHall, switched, admins, messages);
    }, serverThread);
  }

  private void finish(CommandSource source, boolean keepHall, List<PlayerId> switched, List<PlayerId> admins, Messages messages) {
    platform.players().removeObjectives("seasons_deaths_s");
    for (PlayerId player : switched) {
      if (platform.players().find(player).isPresent()) platform.players().setGameMode(player, GameMode.SURVIVAL);
    }
    try {
      delete(world, keepHall);
      Files.deleteIfExists(configDirectory.resolve(PENDING));
    } catch (IOException e) {
      // The marker stays, so the next start finishes what was left.
      LOG.error("The reset couldn't delete every file; the next start finishes it", e);
      source.reply(messages.get("reset.delete-failed", "error", String.valueOf(e.getMessage())));
    }
    String name = source.player().flatMap(p -> platform.players().knownName(p)).orElse(CONSOLE);
    LOG.warn("Seasons was reset by {}{}; the backup is in {}", name, keepHall ? ", keeping the Hall's layout" : "", configDirectory.resolve("reset-backups"));
    for (PlayerId admin : admins) platform.players().sendMessage(admin, messages.get("reset.stopped-by", "name", name));
    source.reply(messages.get("reset.done"));
    platform.storage().stopSeasons();
  }

  /// Each gallery's own box, or its cells' boxes when the gallery has none.
  static List<Bounds> boxes(Collection<Gallery> galleries) {
    List<Bounds> boxes = new ArrayList<>();
    for (Gallery gallery : galleries) {
      if (gallery.bounds().isPresent()) {
        boxes.add(gallery.bounds().get());
        continue;
      }
      gallery.cells().forEach(cell -> cell.bounds().ifPresent(boxes::add));
    }
    return boxes;
  }

  /// Loads the chunks under the boxes, then removes the tagged displays in them on the server thread.
  static CompletableFuture<Void> removeDisplays(Platform platform, List<Bounds> boxes) {
    List<CompletableFuture<Void>> loads = new ArrayList<>();
    for (Bounds b : boxes) {
      for (int x = b.minX() >> 4; x <= b.maxX() >> 4; x++) {
        for (int z = b.minZ() >> 4; z <= b.maxZ() >> 4; z++) {
          loads.add(platform.world().loadChunk(Position.of(b.dimension(), x * 16, b.minY(), z * 16)));
        }
      }
    }
    Executor serverThread = platform.scheduler()::runGlobal;
    return CompletableFuture.allOf(loads.toArray(CompletableFuture[]::new))
        .thenRunAsync(() -> boxes.forEach(b -> platform.displays().removeTagged(b.min(), b.max(), "")), serverThread);
  }

  /// The next start's half of a reset that didn't finish: deletes everything the marker didn't keep,
  /// and hands that marker's boxes back so the displays can be taken down too.
  static List<Bounds> finishInterrupted(Path world, Path configDirectory) throws IOException {
    Path pending = configDirectory.resolve(PENDING);
    if (!Files.exists(pending)) return List.of();
    boolean keepHall = false;
    List<Bounds> boxes = new ArrayList<>();
    for (String line : Files.readAllLines(pending)) {
      List<String> words = Words.of(line);
      if (words.size() == 2 && words.get(0).equals("keepHall")) keepHall = Boolean.parseBoolean(words.get(1));
      else if (words.size() == 8 && words.get(0).equals("box"))
        boxes.add(new Bounds(words.get(1), Integer.parseInt(words.get(2)), Integer.parseInt(words.get(3)),
            Integer.parseInt(words.get(4)), Integer.parseInt(words.get(5)), Integer.parseInt(words.get(6)),
            Integer.parseInt(words.get(7))));
    }
    LOG.warn("Finishing a /season reset that didn't finish; its backup is in reset-backups");
    delete(world, keepHall);
    Files.delete(pending);
    return boxes;
  }

  /// The marker is ATOMIC: {@link #finishInterrupted} deletes the world after reading it, so a crash
  /// in the middle of a half-written marker would leave keepHall=false and a mutilated box list.
  private static void writePending(Path file, boolean keepHall, List<Bounds> boxes) throws IOException {
    StringBuilder text = new StringBuilder("keepHall ").append(keepHall).append('\n');
    for (Bounds b : boxes) text.append(String.join(" ", "box", b.dimension(),
        Integer.toString(b.minX()), Integer.toString(b.minY()), Integer.toString(b.minZ()),
        Integer.toString(b.maxX()), Integer.toString(b.maxY()), Integer.toString(b.maxZ()))).append('\n');
    Files.createDirectories(file.getParent());
    AtomicFiles.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
  }

  /// Deletes the world's data. Keeping the Hall, the templates, hall.yml and the gallery files stay,
  /// the gallery files stripped of their cells' contents first.
  private static void delete(Path world, boolean keepHall) throws IOException {
    if (!Files.exists(world)) return;
    Path galleries = world.resolve("galleries");
    if (keepHall && Files.isDirectory(galleries)) {
      try (Stream<Path> files = Files.list(galleries)) {
        for (Path file : files.filter(f -> f.toString().endsWith(".yml")).toList()) strip(file);
      }
    }
    Files.walkFileTree(world, new SimpleFileVisitor<>() {
      @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
        // Kept whole: the templates, and the gallery files themselves (just stripped above).
        // Everything else goes, subdirectories and all.
        if (keepHall && (dir.equals(world.resolve("templates")) || dir.equals(galleries)))
          return FileVisitResult.SKIP_SUBTREE;
        return FileVisitResult.CONTINUE;
      }
      @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        // The Hall's layout stays too.
        if (!keepHall || !file.equals(world.resolve("hall.yml"))) Files.delete(file);
        return FileVisitResult.CONTINUE;
      }
      @Override public FileVisitResult postVisitDirectory(Path dir, IOException failure) throws IOException {
        // Emptied subdirectories go too, all but the world directory itself.
        if (!dir.equals(world)) {
          try (Stream<Path> left = Files.list(dir)) {
            if (left.findAny().isEmpty()) Files.delete(dir);
          }
        }
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /// Rewrites a gallery file with each cell's contents cleared.
  private static void strip(Path file) throws IOException {
    String name = file.getFileName().toString();
    String id = name.substring(0, name.length() - ".yml".length());
    Gallery gallery;
    try {
      gallery = GalleryFiles.read(id, YamlConfigurationLoader.builder().path(file).build().load());
    } catch (GalleryFiles.Invalid | IOException e) {
      // Better to keep a file we couldn't read whole, played memory and all, than to rewrite it away.
      LOG.warn("Kept {} as it was: it doesn't load ({})", file, e.getMessage());
      return;
    }
    Gallery bare = gallery;
    for (Cell cell : gallery.cells()) {
      bare = bare.withCell(new Cell(cell.id(), cell.bounds(), cell.anchors(), Map.of(), false, cell.pose(), false));
    }
    // The write goes through a scratch directory that is removed afterwards.
    Path scratch = Files.createTempDirectory("seasons-reset");
    try {
      GalleryFiles.write(file, scratch, bare);
    } finally {
      // Deleted even when the write throws.
      try (Stream<Path> left = Files.walk(scratch)) {
        for (Path path : left.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
      }
    }
  }

  /// Zips every regular file under {@code from} into {@code to} and syncs it to disk.
  private static void zip(Path from, Path to) throws IOException {
    Files.createDirectories(to.getParent());
    // Synced before anything is deleted: an archive that doesn't exist on disk isn't a backup,
    // it's a plan.
    try (OutputStream out = Files.newOutputStream(to); ZipOutputStream zip = new ZipOutputStream(out)) {
      if (Files.exists(from)) {
        try (Stream<Path> files = Files.walk(from)) {
          for (Path file : files.filter(Files::isRegularFile).toList()) {
            zip.putNextEntry(new ZipEntry(from.relativize(file).toString().replace('\\', '/')));
            Files.copy(file, zip);
            zip.closeEntry();
          }
        }
      }
      zip.finish();
      out.flush();
      if (out instanceof FileOutputStream file) file.getFD().sync();
    }
    // Forced to disk once more through a channel.
    try (FileChannel channel = FileChannel.open(to, StandardOpenOption.WRITE)) {
      channel.force(true);
    }
  }

  private static long count(Path dir) {
    if (!Files.isDirectory(dir)) return 0;
    try (Stream<Path> files = Files.walk(dir)) { return files.filter(Files::isRegularFile).count(); }
    catch (IOException e) { return 0; }
  }

  private String worldName() {
    Path parent = world.toAbsolutePath().getParent();
    Path name = parent == null ? null : parent.getFileName();
    return name == null ? "world" : name.toString();
  }

  private CommandSource source(PlayerId player) {
    return new CommandSource() {
      @Override public Optional<PlayerId> player() { return Optional.of(player); }
      @Override public void reply(Message message) { platform.players().sendMessage(player, message); }
    };
  }

  private Messages messages() { return config.get().messages(); }
}
