// Part of the stand-in server: entities (any spawned kind; no physics), their data, equipment and schedulers.
package standin;

import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;
import io.papermc.paper.entity.RemovalReason;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.bukkit.Location;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pose;
import org.bukkit.event.Cancellable;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataMap;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Any entity; unset state reads as Paper's defaults where the plug-in relies on them. */
class SEntity extends Obj {
    final StandIn server;
    final UUID id;
    final EntityType type;
    SWorld world;
    double x, y, z;
    float yaw, pitch;
    volatile boolean valid;
    RemovalReason removed;
    final int born;
    final PersistentDataMap data = new PersistentDataMap();
    final Set<String> tags = ConcurrentHashMap.newKeySet();
    SInventory equipment;

    SEntity(StandIn server, UUID id, EntityType type, Location at) {
        this.server = server;
        this.id = id;
        this.type = type;
        this.born = server.ticks.current;
        place(at);
        props.put("Gravity", true);
        // Every entity type starts with 20 health here, whereas in Paper the starting health
        // follows the kind's maximum health.
        props.put("Health", 20.0);
        props.put("Pose", Pose.STANDING);
        props.put("Visible", true);
        props.put("Transformation", new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf()));
        props.put("Rotation", Rotation.NONE);
        props.put("Facing", BlockFace.SOUTH);
        props.put("BasePlate", true);
        for (String pose : new String[] {"Head", "Body", "LeftArm", "RightArm", "LeftLeg", "RightLeg"}) {
            props.put(pose + "Pose", new EulerAngle(0, 0, 0));
        }
    }

    /** Makes the entity, lets {@code setup} shape it, then adds it unless a spawn event is cancelled. */
    static <T> T spawn(StandIn server, Location at, Class<T> type, Consumer<? super T> setup) {
        T made = make(server, at, type);
        setup.accept(made);
        Cancellable spawned = made instanceof Item item ? new ItemSpawnEvent(item)
                : made instanceof LivingEntity living ? new CreatureSpawnEvent(living, CreatureSpawnEvent.SpawnReason.CUSTOM) : null;
        if (spawned == null || server.call((org.bukkit.event.Event) spawned)) Obj.<SEntity>of(made).add();
        return made;
    }

    /** An entity of the API type, not yet in the world. */
    static <T> T make(StandIn server, Location at, Class<T> type) {
        String name = type.getSimpleName().replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
        EntityType kind = switch (name) {
            case "PIG_ZOMBIE" -> EntityType.ZOMBIFIED_PIGLIN;
            case "FIREWORK" -> EntityType.FIREWORK_ROCKET;
            // An API type that matches no entity kind quietly becomes an ITEM entity here, whereas
            // Paper's spawn throws IllegalArgumentException for a class it cannot spawn.
            default -> java.util.Arrays.stream(EntityType.values()).filter(k -> k.name().equals(name)).findFirst().orElse(EntityType.ITEM);
        };
        var entity = new SEntity(server, UUID.randomUUID(), kind, at);
        T made = entity.as(type);
        if (made instanceof LivingEntity) entity.equipment = SInventory.equipment(made);
        return made;
    }

    void add() {
        valid = true;
        world.chunk((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4, true);
        server.entities.put(id, this);
    }

    void place(Location at) {
        world = Obj.of(at.getWorld());
        x = at.getX();
        y = at.getY();
        z = at.getZ();
        yaw = at.getYaw();
        pitch = at.getPitch();
    }

    public UUID getUniqueId() {
        return id;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return new Location((World) world.self, x, y, z, yaw, pitch);
    }

    public World getWorld() {
        return (World) world.self;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isDead() {
        return !valid;
    }

    public void remove() {
        leave(RemovalReason.DISCARDED);
    }

    void leave(RemovalReason reason) {
        if (!valid) return;
        valid = false;
        removed = reason;
        server.entities.remove(id);
        server.call(new EntityRemoveFromWorldEvent((Entity) self));
    }

    public RemovalReason getRemovalReason() {
        return removed;
    }

    public EntityScheduler getScheduler() {
        return server.ticks.new Sched(this).as(EntityScheduler.class);
    }

    public boolean teleport(Location to) {
        return teleportAsync(to, TeleportCause.PLUGIN).join();
    }

    public CompletableFuture<Boolean> teleportAsync(Location to) {
        return teleportAsync(to, TeleportCause.PLUGIN);
    }

    /**
     * The teleport always succeeds and the cause is ignored. Bukkit instead returns false for an
     * entity that is removed or has passengers.
     */
    public CompletableFuture<Boolean> teleportAsync(Location to, TeleportCause cause) {
        place(to);
        world.chunk((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4, true);
        return CompletableFuture.completedFuture(true);
    }

    public boolean addScoreboardTag(String tag) {
        return tags.add(tag);
    }

    public PersistentDataMap getPersistentDataContainer() {
        return data;
    }

    public int getTicksLived() {
        return server.ticks.current - born;
    }

    public void setPose(Pose pose, boolean fixed) {
        props.put("Pose", pose);
    }

    /**
     * The force flag is ignored and the result is always true, whereas Bukkit can refuse a face.
     */
    public boolean setFacingDirection(BlockFace face, boolean force) {
        props.put("Facing", face);
        return true;
    }

    public ItemStack getItem() {
        return (ItemStack) props.getOrDefault("Item", ItemStack.empty());
    }

    public void setItem(ItemStack item, boolean sound) {
        if (item == null) props.remove("Item"); else props.put("Item", item.clone());
    }

    public ItemStack getItemStack() {
        return (ItemStack) props.getOrDefault("ItemStack", ItemStack.empty());
    }

    public boolean isLeashed() {
        return props.containsKey("LeashHolder");
    }

    public Object getEquipment() {
        return equipment == null ? null : equipment.self;
    }

    public boolean canUseEquipmentSlot(Object slot) {
        return true;
    }

    /**
     * The result is always true here, whereas Paper returns true only when some effect was
     * removed.
     */
    public boolean clearActivePotionEffects() {
        return true;
    }

    /**
     * Every attribute of every entity reads 20 here and is never null, whereas in Paper the value
     * depends on the attribute and the entity, and an attribute the entity lacks gives null.
     */
    public AttributeInstance getAttribute(Attribute attribute) {
        return () -> 20.0;
    }

    public Object getFireworkMeta() {
        return props.computeIfAbsent("FireworkMeta", _ -> ItemStack.of(org.bukkit.Material.FIREWORK_ROCKET).getItemMeta());
    }

    @Override
    public String toString() {
        return type + "{" + id + " " + world.key + " " + x + "," + y + "," + z + "}";
    }
}
