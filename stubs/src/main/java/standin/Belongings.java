// Part of the stand-in server: what a player keeps (ender chest, tamed animals) and what they look at.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.entity.ChestedHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.Tameable;
import org.bukkit.inventory.ItemStack;

/** The verbs {@code ender}, {@code tame} and {@code show}, and the entity a player looks at. */
final class Belongings {
    private static final List<EntityType> TAMEABLE = List.of(EntityType.WOLF, EntityType.CAT, EntityType.PARROT,
            EntityType.HORSE, EntityType.DONKEY);

    private Belongings() {}

    /** {@code ender <name> <item> [count]}: the player puts items into their ender chest. */
    static void ender(SPlayer p, String item, int count) {
        Material type = Material.matchMaterial(item);
        if (type == null || !type.isItem()) {
            Log.line("[server] There is no item " + item);
            return;
        }
        p.enderChest.addItem(ItemStack.of(type, count));
        Log.line("[server] " + p.name + " put " + count + " " + type.getKey() + " in their ender chest");
    }

    /** {@code tame <name> <type> [pet name]}: a tamed animal of the player's two blocks ahead, which they look at. */
    static void tame(SPlayer p, String[] w) {
        EntityType type = TAMEABLE.stream().filter(t -> t.name().equalsIgnoreCase(w[2])).findFirst().orElse(null);
        if (type == null) {
            Log.line("[server] " + w[2] + " can't be tamed; try " + TAMEABLE.toString().toLowerCase(Locale.ROOT));
            return;
        }
        double yaw = Math.toRadians(p.yaw);
        var pet = new SEntity(p.server, UUID.randomUUID(), type, p.getLocation().add(-Math.sin(yaw) * 2, 0, Math.cos(yaw) * 2));
        pet.as(type == EntityType.PARROT ? Parrot.class : type == EntityType.DONKEY ? ChestedHorse.class : Tameable.class, Mob.class);
        pet.equipment = SInventory.equipment(pet.self);
        pet.props.put("Tamed", true);
        pet.props.put("OwnerUniqueId", p.id);
        if (w.length > 3) pet.props.put("CustomName", Component.text(String.join(" ", List.of(w).subList(3, w.length))));
        pet.add();
        p.pitch = (float) Math.toDegrees(Math.atan2(1.12, 2));
        Log.line("[server] " + p.name + " tamed a " + type.name().toLowerCase(Locale.ROOT) + " " + pet.id + " at "
                + (int) Math.floor(pet.x) + " " + (int) Math.floor(pet.y) + " " + (int) Math.floor(pet.z));
    }

    /** The first entity (a block-sized box) on the player's line of sight within the range. */
    static Entity target(SPlayer p, int range) {
        double yaw = Math.toRadians(p.yaw), pitch = Math.toRadians(p.pitch);
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        for (double d = 0.25; d <= range; d += 0.25) {
            double x = p.x + dx * d, y = p.y + 1.62 + dy * d, z = p.z + dz * d;
            for (SEntity e : p.world.entities()) {
                if (e != p && Math.abs(e.x - x) <= 0.5 && Math.abs(e.z - z) <= 0.5 && y >= e.y && y <= e.y + 1) return (Entity) e.self;
            }
        }
        return null;
    }

    /** {@code show <name>}: where the player is, their game mode and level, their inventory and ender chest. */
    static void show(SPlayer p) {
        Log.line("[server] " + p.name + " at " + p.world.key + " " + (int) Math.floor(p.x) + " " + (int) Math.floor(p.y) + " "
                + (int) Math.floor(p.z) + ", " + p.props.get("GameMode") + ", level " + p.props.getOrDefault("Level", 0)
                + "; inventory: " + items(p.inventory) + "; ender chest: " + items(p.enderChest));
    }

    private static String items(SInventory inventory) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < inventory.getSize(); i++) if (inventory.get(i) != null) items.add(Hands.describe(inventory.get(i)));
        return items.isEmpty() ? "empty" : String.join(", ", items);
    }
}
