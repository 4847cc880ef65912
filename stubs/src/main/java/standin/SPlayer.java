// Part of the stand-in server: a player (online or remembered), who prints what it is shown and records the rest.
package standin;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import io.papermc.paper.dialog.Dialog;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Statistic;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Offline-mode identity: the UUID comes from the name, as on a server in offline mode. */
final class SPlayer extends SEntity {
    final String name;
    boolean op, playedBefore;
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    final Map<NamespacedKey, Map<String, Date>> advancements = new ConcurrentHashMap<>();
    final Map<String, Integer> statistics = new ConcurrentHashMap<>();
    /** Sounds, particles and other things shown that are not printed. */
    final List<String> seen = new CopyOnWriteArrayList<>();
    /** The boss bars shown; a bar shown again stays one bar, as in Adventure. */
    final Set<BossBar> bars = ConcurrentHashMap.newKeySet();
    final SInventory inventory, enderChest, crafting;
    SInventory.View view;
    ItemStack cursor;
    Dialog dialog;

    SPlayer(StandIn server, String name, Location at) {
        super(server, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), EntityType.PLAYER, at);
        this.name = name;
        as(Player.class, InventoryHolder.class);
        inventory = new SInventory(InventoryType.PLAYER, 41, self, null);
        enderChest = new SInventory(InventoryType.ENDER_CHEST, 27, self, null);
        crafting = new SInventory(InventoryType.CRAFTING, 5, self, null);
        view = new SInventory.View(crafting);
        equipment = inventory;
        props.put("GameMode", GameMode.SURVIVAL);
        props.put("FoodLevel", 20);
    }

    void tell(String kind, Object message) {
        Log.line("[" + name + "] " + kind + StandIn.plain(message));
    }

    public String getName() {
        return name;
    }

    public Locale locale() {
        // Always US English here; on a real server this is the locale the client reports.
        return Locale.US;
    }

    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public boolean isOnline() {
        return valid;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** A node set for the player wins, then the plug-in's default for it; operators have the rest, as in Bukkit. */
    public boolean hasPermission(String node) {
        return permissions.getOrDefault(node, switch (server.defaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        });
    }

    // What the player is shown

    public void sendMessage(Object message) {
        tell("", message);
    }

    /** Printed only when it differs from the last one, as the plug-in repeats it to keep it shown. */
    public void sendActionBar(Object message) {
        if (!StandIn.plain(message).equals(props.put("ActionBar", StandIn.plain(message)))) tell("(action bar) ", message);
    }

    public void showTitle(Title title) {
        tell("(title) ", Component.text().append(title.title()).append(Component.text(" / ")).append(title.subtitle()));
    }

    public void openBook(Book book) {
        tell("(book) ", Component.join(net.kyori.adventure.text.JoinConfiguration.separator(Component.text(" / ")), book.pages()));
    }

    public void showDialog(Object dialog) {
        this.dialog = (Dialog) dialog;
        tell("(dialog) ", this.dialog.base().title());
    }

    public void playSound(Sound sound) {
        seen.add("sound " + sound.name().asString());
    }

    public void showBossBar(BossBar bar) {
        if (bars.add(bar)) tell("(boss bar) ", bar.name());
    }

    public void hideBossBar(BossBar bar) {
        if (bars.remove(bar)) tell("(boss bar hidden) ", bar.name());
    }

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
        // Only the particle type is recorded; the location, count, offsets and extra value are
        // dropped, where Bukkit sends the particles to the client.
        seen.add("particle " + particle);
    }

    public PlayerProfile getPlayerProfile() {
        // Each call builds a new profile holding nothing but an empty property set, unlike Paper,
        // whose profile carries the player's name and UUID.
        Set<ProfileProperty> properties = ConcurrentHashMap.newKeySet();
        return () -> properties;
    }

    public Duration getIdleDuration() {
        // Always zero, whereas Paper reports how long the player has been inactive.
        return Duration.ZERO;
    }

    public boolean canSee(Object other) {
        // Always true, ignoring any hiding, whereas Bukkit gives false for players or entities
        // hidden from this player.
        return true;
    }

    // Inventories

    public Inventory getInventory() {
        return (Inventory) inventory.self;
    }

    public Inventory getEnderChest() {
        return (Inventory) enderChest.self;
    }

    public Object getOpenInventory() {
        return view.self;
    }

    public Object openInventory(Inventory inventory) {
        closeInventory();
        var opened = new SInventory.View(Obj.of(inventory));
        if (!server.call(new InventoryOpenEvent((org.bukkit.inventory.InventoryView) opened.self, (Player) self))) return null;
        view = opened;
        tell("(opened) ", Obj.<SInventory>of(inventory).title);
        return view.self;
    }

    public void closeInventory() {
        if (view.top == crafting) return;
        var closing = view;
        view = new SInventory.View(crafting);
        server.call(new InventoryCloseEvent((org.bukkit.inventory.InventoryView) closing.self, (Player) self));
    }

    /** The block the player last clicked stands for the one in view. */
    public Object getTargetBlockExact(int range) {
        // The range argument is ignored as well; Bukkit ray-traces up to that many blocks to find
        // the block.
        return props.get("TargetBlock");
    }

    public Object getTargetEntity(int range) {
        return Belongings.target(this, range);
    }

    public ItemStack getItemOnCursor() {
        return cursor == null ? ItemStack.empty() : cursor;
    }

    public void setItemOnCursor(ItemStack item) {
        cursor = item;
    }

    public Set<NamespacedKey> getDiscoveredRecipes() {
        // Always empty here, whereas Bukkit returns the recipes in this player's recipe book.
        return Set.of();
    }

    public int undiscoverRecipes(Collection<NamespacedKey> recipes) {
        // Always zero here, whereas Bukkit returns how many of the given recipes were actually
        // removed.
        return 0;
    }

    // Moves

    @Override
    public CompletableFuture<Boolean> teleportAsync(Location to, TeleportCause cause) {
        var from = getLocation();
        if (!server.call(new PlayerTeleportEvent((Player) self, from, to.clone(), cause))) return CompletableFuture.completedFuture(false);
        // The move goes to the original destination, so a listener that changes the event's target
        // has no effect here, unlike Bukkit, which teleports to the event's final location.
        var done = super.teleportAsync(to, cause);
        if (from.getWorld() != to.getWorld()) server.call(new PlayerChangedWorldEvent((Player) self));
        return done;
    }

    // Progress

    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        var awarded = advancements.computeIfAbsent(advancement.getKey(), _ -> new ConcurrentHashMap<>());
        return new Obj() {
            public boolean isDone() {
                return awarded.keySet().containsAll(advancement.getCriteria());
            }

            public boolean awardCriteria(String criterion) {
                if (!advancement.getCriteria().contains(criterion) || awarded.containsKey(criterion)) return false;
                awarded.put(criterion, new Date());
                if (isDone()) {
                    var display = advancement.getDisplay();
                    var done = new PlayerAdvancementDoneEvent((Player) SPlayer.this.self, advancement, display == null ? null
                            : Component.text(name + " has made the advancement [").append(display.title()).append(Component.text("]")));
                    server.call(done);
                    if (done.message() != null) server.broadcast(done.message());
                }
                return true;
            }

            public boolean revokeCriteria(String criterion) {
                return awarded.remove(criterion) != null;
            }

            public Date getDateAwarded(String criterion) {
                return awarded.get(criterion);
            }

            public Collection<String> getAwardedCriteria() {
                return Set.copyOf(awarded.keySet());
            }
        }.as(AdvancementProgress.class);
    }

    public int getStatistic(Statistic statistic) {
        return statistic(statistic, Statistic.Type.UNTYPED, "");
    }

    public int getStatistic(Statistic statistic, Material material) {
        return statistic(statistic, statistic.getType() == Statistic.Type.BLOCK ? Statistic.Type.BLOCK : Statistic.Type.ITEM, " " + material);
    }

    public int getStatistic(Statistic statistic, EntityType type) {
        return statistic(statistic, Statistic.Type.ENTITY, " " + type);
    }

    private int statistic(Statistic statistic, Statistic.Type type, String of) {
        if (statistic.getType() != type) throw new IllegalArgumentException(statistic + " is not a statistic of type " + type);
        return statistics.getOrDefault(statistic + of, 0);
    }

    // Player data, as the server keeps it in world/players/data over a restart

    Map<String, Object> data() {
        return Map.of("Inventory", items(inventory), "EnderItems", items(enderChest), "XpLevel", props.getOrDefault("Level", 0),
                "XpP", props.getOrDefault("Exp", 0f), "XpTotal", props.getOrDefault("TotalExperience", 0),
                "playerGameType", ((GameMode) props.get("GameMode")).name(), "Dimension", world.key.asString(),
                "Pos", List.of(x, y, z), "Rotation", List.of(yaw, pitch));
    }

    void load(Map<String, Object> data) {
        items(inventory, Nbt.list(data.get("Inventory")));
        items(enderChest, Nbt.list(data.get("EnderItems")));
        props.put("Level", data.get("XpLevel"));
        props.put("Exp", data.get("XpP"));
        props.put("TotalExperience", data.get("XpTotal"));
        props.put("GameMode", GameMode.valueOf((String) data.get("playerGameType")));
        List<Object> pos = Nbt.list(data.get("Pos")), rotation = Nbt.list(data.get("Rotation"));
        place(new Location((org.bukkit.World) server.worlds.get(NamespacedKey.fromString((String) data.get("Dimension"))).self,
                (Double) pos.get(0), (Double) pos.get(1), (Double) pos.get(2), (Float) rotation.get(0), (Float) rotation.get(1)));
    }

    private static List<Object> items(SInventory from) {
        List<Object> items = new java.util.ArrayList<>();
        for (int i = 0; i < from.getSize(); i++) {
            if (from.get(i) != null) items.add(Map.of("Slot", i, "Item", from.get(i).serializeAsBytes()));
        }
        return items;
    }

    private static void items(SInventory into, List<Object> items) {
        for (Object item : items) into.set((Integer) Nbt.map(item).get("Slot"), ItemStack.deserializeBytes((byte[]) Nbt.map(item).get("Item")));
    }
}
