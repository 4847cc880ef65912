// Part of the stand-in server: the server itself, its start, its tick loop and its console.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.registry.RegistryAccess;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.WorldBorder;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.slf4j.LoggerFactory;

/**
 * A plain stand-in Minecraft server for one Paper plug-in: three flat worlds, players that join from the console,
 * ticks every 50 ms. {@code java standin.StandIn [--dir run] [--with BlueMap,squaremap,Pl3xMap,PlaceholderAPI,LuckPerms]
 * [--plugin jar]} loads the plug-in jar(s) in {@code <dir>/plugins}; a test uses {@link #start} with the plug-in on
 * its class path. Console lines are handled one a tick.
 */
public final class StandIn extends Obj {
    public static final String VERBS = "join <name> [op] | quit <name> | as <name> <command> | chat <name> <text> | "
            + "tp <name> <x> <y> <z> [dimension] | setblock <x> <y> <z> <block> | wait <ticks> | clock <duration> | crash <name> <point> | stop"
            + " | give <name> <item> [count] | place|break <name> <x> <y> <z> | click <name> <x> <y> <z> [left] [sneak]"
            + " | menu <name> | choose <name> <slot|button> [field=value ...] | see <name> [radius]"
            + " | walk|portal <name> <x> <y> <z> | explode <x> <y> <z> <radius>"
            + " | maps | papi <name> <text with %placeholders%> | contexts <name> | metrics"
            + " | ender <name> <item> [count] | tame <name> <type> [pet name] | show <name> | hold <name> on|off"
            + " | advancement <name> <advancement> | respawn <name> | summon <type> <x> <y> <z> [dimension] | hurt <name> <type> <damage>"
            + " | drop <name> | dupe <name> <item> [count] | stray <x> <y> <z> <item> [count]"
            + " | piston|flow <x> <y> <z> <face> | burn|kill <x> <y> <z>";
    final Path root;
    final Set<String> with;
    final Ticks ticks = new Ticks();
    final Map<NamespacedKey, SWorld> worlds = new LinkedHashMap<>();
    final Map<UUID, SEntity> entities = new ConcurrentHashMap<>();
    final Map<UUID, SPlayer> players = new ConcurrentHashMap<>();
    final java.util.Queue<SWorld.SChunk> loading = new ConcurrentLinkedQueue<>();
    final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    final Plugins plugins = new Plugins(this);
    final SStructures structures = new SStructures(this);
    final List<Advancement> advancements;
    /** The plug-in's permissions and their defaults (true, false, op, not op), from its paper-plugin.yml. */
    final Map<String, String> defaults = new ConcurrentHashMap<>();
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /** Every line printed since {@link #start}. */
    public final List<String> printed = new java.util.concurrent.CopyOnWriteArrayList<>();
    private int found;
    private final Obj scoreboard = Board.make();
    private final ConsoleCommandSender console;
    private final Object global = ticks.new Sched(null).as(io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler.class);
    private final Object region = ticks.new Sched(null).as(io.papermc.paper.threadedregions.scheduler.RegionScheduler.class);
    private final Object bukkit = ticks.new Sched(null).as(BukkitScheduler.class);
    private int waiting;
    private volatile boolean stopped;
    private Thread thread;

    StandIn(Path root, Collection<String> with) throws IOException {
        this.root = root.toAbsolutePath();
        this.with = new LinkedHashSet<>(with);
        as(Server.class);
        console = new Obj() {
            public String getName() {
                return "CONSOLE";
            }

            public boolean hasPermission(String node) {
                return true;
            }

            public boolean isOp() {
                return true;
            }

            public void sendMessage(Object message) {
                Log.line("[console] " + plain(message));
            }
        }.as(ConsoleCommandSender.class);
        world("minecraft:overworld", "world", -64, 320, -61, 0);
        world("minecraft:the_nether", "world_nether", 0, 256, 31, 0);
        world("minecraft:the_end", "world_the_end", 0, 256, 48, 100);
        advancements = Advancements.make();
        var bStats = this.root.resolve("plugins/bStats/config.yml");
        if (!Files.exists(bStats)) {
            Files.createDirectories(bStats.getParent());
            Files.writeString(bStats, "enabled: false\nserverUuid: " + UUID.randomUUID() + "\nlogFailedRequests: false\n"
                    + "logSentData: false\nlogResponseStatusText: false\n");
        }
        var known = this.root.resolve("players.txt");
        if (Files.exists(known)) {
            for (String line : Files.readAllLines(known)) {
                String[] p = line.split(" ");
                var player = new SPlayer(this, p[1], overworld().getSpawnLocation());
                player.playedBefore = true;
                player.op = p.length > 2 && p[2].equals("op");
                if (Files.exists(data(player))) player.load(Nbt.read(Files.readAllBytes(data(player))));
                players.put(player.id, player);
            }
        }
    }

    /** A world named {@code name} whose folder has 26.1's layout, {@code world/dimensions/<namespace>/<key>}. */
    private void world(String dimension, String name, int min, int max, int ground, double spawnX) {
        var world = new SWorld(this, dimension, name, root.resolve("world/dimensions/" + dimension.replace(':', '/')).toFile(),
                min, max, ground, spawnX);
        worlds.put(world.key, world);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) world.chunk((int) spawnX / 16 + x, z, true);
    }

    SWorld overworld() {
        return worlds.values().iterator().next();
    }

    // Start

    public static void main(String[] args) throws Exception {
        System.setProperty("slf4j.provider", Log.class.getName());
        System.setProperty("slf4j.internal.verbosity", "WARN");
        Path dir = Path.of("run");
        List<String> with = new ArrayList<>();
        List<Path> jars = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dir" -> dir = Path.of(args[i + 1]);
                case "--with" -> with.addAll(List.of(args[i + 1].split(",")));
                case "--plugin" -> jars.add(Path.of(args[i + 1]));
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Files.createDirectories(dir.resolve("plugins"));
        for (Path jar : jars) Files.copy(jar, dir.resolve("plugins").resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        var server = new StandIn(dir, with);
        server.install();
        try (var found = Files.newDirectoryStream(server.root.resolve("plugins"), "*.jar")) {
            for (Path jar : found) {
                try (var file = new JarFile(jar.toFile())) {
                    var yml = file.getEntry("paper-plugin.yml");
                    if (yml == null) continue;
                    server.load(new URLClassLoader(new java.net.URL[] {jar.toUri().toURL()}, StandIn.class.getClassLoader()),
                            file.getInputStream(yml));
                }
            }
        }
        if (server.plugins.all.isEmpty()) Log.line("[WARN] [StandIn] No plug-in jar with a paper-plugin.yml in " + server.root.resolve("plugins"));
        var reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) server.lines.add(line);
            } catch (IOException e) {
                Log.error("Console input failed", e);
            }
            server.lines.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        server.run();
        System.exit(0);
    }

    /**
     * Starts a server in {@code dir} on its own thread with the plug-in whose {@code paper-plugin.yml} is on the
     * class path, reporting the named plug-ins installed; its printed lines go to {@link Log#SINKS}.
     */
    public static StandIn start(Path dir, String... with) throws Exception {
        System.setProperty("slf4j.provider", Log.class.getName());
        System.setProperty("slf4j.internal.verbosity", "WARN");
        var server = new StandIn(dir, List.of(with));
        Log.SINKS.add(server.printed::add);
        server.install();
        var loader = Thread.currentThread().getContextClassLoader();
        try (var yml = loader.getResourceAsStream("paper-plugin.yml")) {
            if (yml != null) server.load(loader, yml);
        }
        server.thread = new Thread(server::run, "Server thread");
        server.thread.start();
        return server;
    }

    /** Queues a console line, as typed. */
    public void send(String line) {
        lines.add(line);
    }

    /** Waits up to the timeout for a line containing the text, printed after the last line found; that line, or null. */
    public String await(String text, Duration timeout) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        for (int seen = found; System.nanoTime() < end; Thread.sleep(10)) {
            for (; seen < printed.size(); seen++) {
                if (printed.get(seen).contains(text)) {
                    found = seen + 1;
                    return printed.get(seen);
                }
            }
        }
        return null;
    }

    /** Sends {@code stop} and waits for the server to finish. */
    public void stop() throws InterruptedException {
        send("stop");
        thread.join(TimeUnit.MINUTES.toMillis(1));
        Log.SINKS.clear();
    }

    private void install() throws ReflectiveOperationException {
        Bukkit.setServer((Server) self);
        RegistryAccess.SERVER.set(new RegistryAccess() {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends org.bukkit.Keyed> Registry<T> getRegistry(io.papermc.paper.registry.RegistryKey<T> key) {
                var biomes = List.of(SWorld.biome("plains"), SWorld.biome("nether_wastes"), SWorld.biome("the_end"));
                return () -> (Iterator<T>) biomes.iterator();
            }
        });
        var jul = java.util.logging.Logger.getLogger("");
        for (Handler h : jul.getHandlers()) jul.removeHandler(h);
        jul.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String text = "[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + new SimpleFormatter().formatMessage(r);
                if (r.getThrown() == null) Log.line(text); else Log.error(text, r.getThrown());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        if (with.contains("squaremap")) {
            Map<xyz.jpenilla.squaremap.api.WorldIdentifier, xyz.jpenilla.squaremap.api.MapWorld> maps = new LinkedHashMap<>();
            worlds.values().forEach(w -> maps.put(xyz.jpenilla.squaremap.api.BukkitAdapter.worldIdentifier((org.bukkit.World) w.self),
                    new xyz.jpenilla.squaremap.api.MapWorld()));
            xyz.jpenilla.squaremap.api.SquaremapProvider.register(new xyz.jpenilla.squaremap.api.Squaremap(maps));
        }
        if (with.contains("Pl3xMap")) {
            var pl3x = net.pl3x.map.core.Pl3xMap.start();
            worlds.values().forEach(w -> pl3x.getWorldRegistry().register(new net.pl3x.map.core.world.World(w.getName())));
        }
        if (with.contains("LuckPerms")) LuckPermsStandIn.install();
        worlds.values().forEach(w -> call(new WorldLoadEvent((org.bukkit.World) w.self)));
    }

    /** Loads a plug-in as Paper does: bootstrap, main class, onEnable, then the COMMANDS lifecycle event. */
    void load(ClassLoader loader, InputStream yml) throws Exception {
        var meta = new Properties();
        String node = null;
        for (String line : new String(yml.readAllBytes()).lines().toList()) {
            // Only single-line scalar entries are read, not full YAML as in Paper. Unindented keys
            // become metadata, and two-space keys under permissions start a node. A later default
            // line sets that node's default, so lists, nested maps and other indents are skipped.
            Matcher m = Pattern.compile("^(\\s*)([\\w.-]+):\\s*['\"]?(.*?)['\"]?\\s*$").matcher(line);
            if (!m.matches()) continue;
            if (m.group(1).isEmpty()) meta.setProperty(m.group(2), m.group(3));
            else if (m.group(1).length() == 2 && meta.containsKey("permissions")) node = m.group(2);
            else if (node != null && m.group(2).equals("default")) defaults.put(node, m.group(3).toLowerCase(Locale.ROOT));
        }
        String name = meta.getProperty("name");
        Path data = root.resolve("plugins").resolve(name);
        if (meta.containsKey("bootstrapper")) {
            var bootstrap = (PluginBootstrap) loader.loadClass(meta.getProperty("bootstrapper")).getConstructor().newInstance();
            bootstrap.bootstrap(new BootstrapContext() {
                @Override
                public Path getDataDirectory() {
                    return data;
                }

                @Override
                public org.slf4j.Logger getLogger() {
                    return LoggerFactory.getLogger(name);
                }
            });
        }
        var plugin = (JavaPlugin) loader.loadClass(meta.getProperty("main")).getDeclaredConstructor().newInstance();
        var lifecycle = new LifecycleEventManager<Plugin>();
        plugin.init((Server) self, name, () -> meta.getProperty("version"), data, lifecycle);
        plugins.add(plugin);
        Log.line("[INFO] [StandIn] Enabling " + name + " v" + meta.getProperty("version"));
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            Log.error("Error occurred while enabling " + name, e);
            plugins.disablePlugin(plugin);
            return;
        }
        if (with.contains("BlueMap")) {
            Map<Object, de.bluecolored.bluemap.api.BlueMapWorld> maps = new LinkedHashMap<>();
            worlds.values().forEach(w -> maps.put(w.self, new de.bluecolored.bluemap.api.BlueMapWorld(
                    List.of(new de.bluecolored.bluemap.api.BlueMapMap(w.getName())))));
            de.bluecolored.bluemap.api.BlueMapAPI.enable(new de.bluecolored.bluemap.api.BlueMapAPI(maps, root.resolve("bluemap/web")));
        }
        // The description is dropped. Paper keeps it for the command's help entry.
        Commands registrar = (root, description, aliases) -> {
            // A disabled plug-in's commands are unknown.
            var live = new com.mojang.brigadier.tree.LiteralCommandNode<CommandSourceStack>(root.getLiteral(), root.getCommand(),
                    s -> plugin.isEnabled() && root.getRequirement().test(s));
            root.getChildren().forEach(live::addChild);
            return dispatcher.register(live, name.toLowerCase(Locale.ROOT), aliases);
        };
        ReloadableRegistrarEvent<Commands> event = () -> registrar;
        lifecycle.fire(LifecycleEvents.COMMANDS, event);
    }

    // The loop

    void run() {
        Log.line("[INFO] [StandIn] Done; console verbs: " + VERBS);
        while (!stopped) {
            long start = System.nanoTime();
            try {
                tick();
            } catch (Throwable e) {
                Log.error("Exception in the server tick", e);
            }
            long rest = TimeUnit.MILLISECONDS.toNanos(50) - (System.nanoTime() - start);
            if (rest > 0) java.util.concurrent.locks.LockSupport.parkNanos(rest);
        }
        players.values().stream().filter(p -> p.valid).toList().forEach(this::quit);
        for (var plugin : plugins.all) plugins.disablePlugin(plugin);
        save();
        Log.line("[INFO] [StandIn] Stopped");
    }

    private void tick() {
        for (SWorld.SChunk chunk; (chunk = loading.poll()) != null; ) {
            chunk.entitiesLoaded = true;
            call(new ChunkLoadEvent((org.bukkit.Chunk) chunk.self));
            call(new EntitiesLoadEvent((org.bukkit.Chunk) chunk.self, java.util.Arrays.stream(chunk.getEntities()).filter(e -> !(e instanceof Player)).toList()));
        }
        ticks.tick();
        if (ticks.current % 6000 == 0) save();
        players.values().forEach(p -> { if (p.valid) p.statistics.merge("PLAY_ONE_MINUTE", 1, Integer::sum); });
        if (waiting > 0) {
            waiting--;
            return;
        }
        String line = lines.poll();
        if (line != null && !line.isBlank()) {
            try {
                handle(line.strip());
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                Log.line("[server] can't read '" + line.strip() + "'; the verbs are " + VERBS);
            } catch (RuntimeException e) {
                Log.error("Console line failed: " + line, e);
            }
        }
    }

    private void handle(String line) {
        String[] w = line.split("\\s+");
        String rest2 = w.length > 2 ? line.split("\\s+", 3)[2] : "";
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
            case "quit" -> online(w[1], this::quit);
            case "as" -> online(w[1], p -> {
                var typed = new PlayerCommandPreprocessEvent((Player) p.self, rest2.startsWith("/") ? rest2 : "/" + rest2);
                if (call(typed)) dispatchCommand((CommandSender) p.self, typed.getMessage().substring(1));
            });
            case "chat" -> online(w[1], p -> {
                if (call(new io.papermc.paper.event.player.AsyncChatEvent((Player) p.self, Component.text(rest2)))) {
                    broadcast(Component.text("<" + p.name + "> " + rest2));
                }
            });
            case "tp" -> online(w[1], p -> {
                var world = w.length > 5 ? worlds.get(NamespacedKey.fromString(w[5])) : p.world;
                var to = new Location((org.bukkit.World) world.self, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                if (!p.teleportAsync(to, TeleportCause.COMMAND).join()) Log.line("[server] " + p.name + "'s teleport was cancelled");
            });
            case "setblock" -> overworld().getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]))
                    .setBlockData(createBlockData(w[4]), true);
            case "give" -> online(w[1], p -> Hands.give(p, w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "place", "break", "click" -> online(w[1], p -> Hands.block(p, w));
            case "menu" -> online(w[1], Hands::menu);
            case "choose" -> online(w[1], p -> Hands.choose(p, w));
            case "see" -> online(w[1], p -> Hands.see(p, w.length > 2 ? Double.parseDouble(w[2]) : 8));
            case "walk" -> online(w[1], p -> Steps.walk(p, w));
            case "portal" -> online(w[1], p -> Steps.portal(p, w));
            case "explode" -> Steps.explode(overworld(), w);
            case "piston", "flow", "burn", "kill" -> WorldVerbs.act(overworld(), w);
            case "maps" -> ReachVerbs.maps(this);
            case "papi" -> ReachVerbs.papi(this, w[1], rest2);
            case "contexts" -> online(w[1], p -> ReachVerbs.contexts(this, p));
            case "metrics" -> ReachVerbs.metrics(this);
            case "ender" -> online(w[1], p -> Belongings.ender(p, w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "tame" -> online(w[1], p -> Belongings.tame(p, w));
            case "show" -> online(w[1], Belongings::show);
            case "hold" -> HoldVerb.hold(this, w[1], !"off".equals(w[2]));
            case "advancement" -> online(w[1], p -> FightVerbs.advancement(p, w[2]));
            case "respawn" -> online(w[1], FightVerbs::respawn);
            case "summon" -> FightVerbs.summon(this, w);
            case "hurt" -> online(w[1], p -> FightVerbs.hurt(p, w));
            case "drop" -> online(w[1], Strays::drop);
            case "dupe" -> online(w[1], p -> Strays.dupe(p, w));
            case "stray" -> Strays.stray(this, w);
            case "wait" -> waiting = Integer.parseInt(w[1]);
            case "clock" -> clock(w[1]);
            case "crash" -> Crash.arm(this, w[1], w[2]);
            case "stop" -> stopped = true;
            default -> dispatchCommand(console, line);
        }
    }

    private void online(String name, java.util.function.Consumer<SPlayer> then) {
        var player = (Player) getPlayerExact(name);
        if (player == null) Log.line("[server] " + name + " is not online"); else then.accept(Obj.of(player));
    }

    private void join(String name, boolean op) {
        var id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        SPlayer player = players.get(id);
        if (player != null && player.valid) {
            Log.line("[server] " + name + " is already online");
            return;
        }
        if (player == null) players.put(id, player = new SPlayer(this, name, overworld().getSpawnLocation()));
        player.op |= op;
        player.removed = null;
        player.add();
        call(new PlayerJoinEvent((Player) player.self));
        broadcast(Component.text(name + " joined the game", NamedTextColor.YELLOW));
        player.playedBefore = true;
    }

    private void quit(SPlayer player) {
        call(new PlayerQuitEvent((Player) player.self));
        player.closeInventory();
        player.valid = false;
        entities.remove(player.id);
        broadcast(Component.text(player.name + " left the game", NamedTextColor.YELLOW));
        write(player);
    }

    private void clock(String duration) {
        Matcher m = Pattern.compile("(\\d+)([dhms])").matcher(duration);
        Duration by = Duration.ZERO;
        while (m.find()) {
            by = by.plus(Duration.of(Long.parseLong(m.group(1)), switch (m.group(2)) {
                case "d" -> java.time.temporal.ChronoUnit.DAYS;
                case "h" -> java.time.temporal.ChronoUnit.HOURS;
                case "m" -> java.time.temporal.ChronoUnit.MINUTES;
                default -> java.time.temporal.ChronoUnit.SECONDS;
            }));
        }
        Object hooks = plugins.load("com.syletia.seasons.core.scenario.ScenarioHooks");
        if (hooks == null) {
            Log.line("[server] clock needs the plug-in started with -Dseasons.scenario=true");
            return;
        }
        try {
            Log.line("[server] clock now " + hooks.getClass().getMethod("advance", Duration.class).invoke(hooks, by));
        } catch (ReflectiveOperationException e) {
            Log.error("clock failed", e);
        }
    }

    /** Writes who has played and each player's data, as a stop or an autosave does. */
    void save() {
        var known = new StringBuilder();
        players.values().forEach(p -> known.append(p.id).append(' ').append(p.name).append(p.op ? " op\n" : "\n"));
        try {
            Files.writeString(root.resolve("players.txt"), known);
        } catch (IOException e) {
            Log.error("Can't save players.txt", e);
        }
        players.values().forEach(this::write);
    }

    private Path data(SPlayer player) {
        return root.resolve("world/players/data/" + player.id + ".dat");
    }

    private void write(SPlayer player) {
        try {
            Files.createDirectories(data(player).getParent());
            Files.write(data(player), Nbt.bytes(player.data()));
        } catch (IOException e) {
            Log.error("Can't save " + player.name + "'s player data", e);
        }
    }

    /** Runs the event's handlers; false if it ends cancelled. */
    boolean call(Event event) {
        return event.callEvent();
    }

    static String plain(Object message) {
        return message instanceof ComponentLike c ? PlainTextComponentSerializer.plainText().serialize(c.asComponent())
                : String.valueOf(message);
    }

    // Server

    public String getName() {
        return "StandIn";
    }

    public String getVersion() {
        return "26.1-standin";
    }

    public String getMinecraftVersion() {
        return "26.1";
    }

    public File getWorldContainer() {
        return root.toFile();
    }

    public File getPluginsFolder() {
        return root.resolve("plugins").toFile();
    }

    public List<Object> getWorlds() {
        return worlds.values().stream().map(w -> w.self).toList();
    }

    public Object getWorld(NamespacedKey key) {
        SWorld world = worlds.get(key);
        return world == null ? null : world.self;
    }

    public Object getPluginManager() {
        return plugins.self;
    }

    public Object getServicesManager() {
        return plugins.services.self;
    }

    public Object getGlobalRegionScheduler() {
        return global;
    }

    public Object getRegionScheduler() {
        return region;
    }

    public Object getScheduler() {
        return bukkit;
    }

    public int getCurrentTick() {
        return ticks.current;
    }

    /**
     * A fixed value that does not measure the tick loop, unlike Paper, which averages recent tick
     * times.
     */
    public double getAverageTickTime() {
        return 1.0;
    }

    /**
     * A new list is built on each call and does not follow later joins and quits, unlike Bukkit,
     * which returns a live unmodifiable view.
     */
    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(p -> p.valid).map(p -> (Player) p.self).toList();
    }

    public Object getPlayerExact(String name) {
        // Names are compared case-sensitively, while Bukkit's getPlayerExact ignores case, so
        // "Alex" does not find a player who joined as "alex".
        return players.values().stream().filter(p -> p.valid && p.name.equals(name)).findFirst().map(p -> p.self).orElse(null);
    }

    public Object getPlayer(UUID id) {
        SPlayer player = players.get(id);
        return player != null && player.valid ? player.self : null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        SPlayer player = players.get(id);
        if (player != null) return (OfflinePlayer) player.self;
        // An id never seen gives an object that defines only getUniqueId, whereas Bukkit returns a
        // full OfflinePlayer for any id.
        return new Obj() {
            public UUID getUniqueId() {
                return id;
            }
        }.as(OfflinePlayer.class);
    }

    public Object getOfflinePlayerIfCached(String name) {
        return players.values().stream().filter(p -> p.name.equalsIgnoreCase(name)).findFirst().map(p -> p.self).orElse(null);
    }

    public Object getEntity(UUID id) {
        SEntity entity = entities.get(id);
        return entity == null ? null : entity.self;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line (a leading slash is dropped) as the sender; errors go to the sender. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            dispatcher.execute(command, () -> sender);
            return true;
        } catch (CommandSyntaxException e) {
            sender.sendMessage(Component.text(e.getMessage(), NamedTextColor.RED));
        } catch (RuntimeException e) {
            Log.error("Command failed: " + command, e);
            sender.sendMessage(Component.text("An unexpected error occurred trying to execute that command", NamedTextColor.RED));
        }
        return false;
    }

    /** {@code @a}, {@code @e}, {@code @p}, {@code @s}, a player's name or an entity's UUID. */
    public List<Entity> selectEntities(CommandSender sender, String selector) {
        // Only the bare selectors are understood. Bracketed arguments such as @e[type=pig], and
        // @r, reach the default branch and throw, whereas Bukkit parses full vanilla selectors. @p
        // takes the sender if it is a player, else the first online player, with no distance
        // check.
        Predicate<SEntity> pick = switch (selector) {
            case "@a" -> e -> e instanceof SPlayer;
            case "@e" -> _ -> true;
            case "@s" -> e -> e.self == sender;
            case "@p" -> e -> e.self == (sender instanceof Player ? sender : getOnlinePlayers().stream().findFirst().orElse(null));
            default -> {
                if (selector.startsWith("@")) throw new IllegalArgumentException("Unknown selector " + selector);
                yield e -> e instanceof SPlayer p ? p.name.equalsIgnoreCase(selector) : e.id.toString().equals(selector);
            }
        };
        return entities.values().stream().filter(pick).map(e -> (Entity) e.self).toList();
    }

    public WorldBorder createWorldBorder() {
        // The border defines only getMaxSize, whereas Bukkit's createWorldBorder gives a full
        // virtual border.
        return new Obj() {
            public double getMaxSize() {
                return 5.9999968E7;
            }
        }.as(WorldBorder.class);
    }

    public Object getScoreboardManager() {
        return (org.bukkit.scoreboard.ScoreboardManager) () -> (org.bukkit.scoreboard.Scoreboard) scoreboard.self;
    }

    /**
     * The size is not checked, whereas Bukkit throws unless it is a multiple of 9 from 9 to 54.
     */
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        var inventory = new SInventory(org.bukkit.event.inventory.InventoryType.CHEST, size, holder, null);
        inventory.title = title;
        return (Inventory) inventory.self;
    }

    public BlockData createBlockData(String data) {
        return SBlock.Data.parse(data);
    }

    public Object getAdvancement(NamespacedKey key) {
        return advancements.stream().filter(a -> a.getKey().equals(key)).findFirst().orElse(null);
    }

    public Iterator<Advancement> advancementIterator() {
        return advancements.iterator();
    }

    public Object getStructureManager() {
        return structures.self;
    }

    /** Sends to every online player and the console, as Paper's server audience does. */
    public void sendMessage(Object message) {
        broadcast(message instanceof ComponentLike c ? c.asComponent() : Component.text(String.valueOf(message)));
    }

    void broadcast(Component message) {
        getOnlinePlayers().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
    }

    public void showBossBar(BossBar bar) {
        getOnlinePlayers().forEach(p -> p.showBossBar(bar));
    }

    public void hideBossBar(BossBar bar) {
        getOnlinePlayers().forEach(p -> p.hideBossBar(bar));
    }
}
