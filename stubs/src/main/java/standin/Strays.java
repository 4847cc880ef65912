// Part of the stand-in server: a player's drops, and items bearing Seasons' archived mark that turn up where a glitch or an old save puts them.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Container;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/** The verbs {@code drop}, {@code dupe} and {@code stray}. */
final class Strays {
    /** The mark Seasons puts on each copy of an archived item it shows. */
    private static final NamespacedKey ARCHIVED = new NamespacedKey("seasons", "archived");

    private Strays() {}

    /** {@code drop <name>}: the player throws the held stack down (PlayerDropItemEvent, then ItemSpawnEvent as it lands). */
    static void drop(SPlayer p) {
        ItemStack hand = p.inventory.getItemInMainHand();
        if (hand.isEmpty()) {
            Log.line("[server] " + p.name + " holds nothing");
            return;
        }
        p.inventory.setItem(EquipmentSlot.HAND, null);
        Item item = SEntity.make(p.server, p.getLocation().add(0, 1.3, 0), Item.class);
        Obj.<SEntity>of(item).props.put("ItemStack", hand);
        if (!p.server.call(new PlayerDropItemEvent((Player) p.self, item))) {
            p.inventory.setItem(EquipmentSlot.HAND, hand);
            Log.line("[server] " + p.name + "'s drop was cancelled");
        } else if (p.server.call(new ItemSpawnEvent(item))) {
            Obj.<SEntity>of(item).add();
            Log.line("[server] " + p.name + " dropped " + Hands.describe(hand));
        }
    }

    /** {@code dupe <name> <item> [count]}: a duplication glitch hands the player a stack bearing the archived mark. */
    static void dupe(SPlayer p, String[] w) {
        ItemStack stack = marked(w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
        if (stack == null) return;
        p.inventory.addItem(stack);
        Log.line("[server] " + p.name + " got " + Hands.describe(stack) + ", marked archived");
    }

    /**
     * {@code stray <x> <y> <z> <item> [count]}: the overworld chunk there loads again from a save that has a stack bearing the
     * archived mark at that spot, in the container there, else on the ground (ChunkLoadEvent and EntitiesLoadEvent, next tick).
     */
    static void stray(StandIn server, String[] w) {
        ItemStack stack = marked(w[4], w.length > 5 ? Integer.parseInt(w[5]) : 1);
        if (stack == null) return;
        SWorld world = server.overworld();
        var at = new Location((org.bukkit.World) world.self, Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
        if (at.getBlock().getState(false) instanceof Container container) container.getInventory().addItem(stack);
        else {
            SEntity stray = Obj.of(SEntity.make(server, at, Item.class));
            stray.props.put("ItemStack", stack);
            stray.add();
        }
        SWorld.SChunk chunk = world.chunk(at.getBlockX() >> 4, at.getBlockZ() >> 4, true);
        chunk.entitiesLoaded = false;
        if (!server.loading.contains(chunk)) server.loading.add(chunk);
        Log.line("[server] Chunk " + chunk.x + " " + chunk.z + " loads with " + Hands.describe(stack) + ", marked archived");
    }

    private static ItemStack marked(String item, int count) {
        Material type = Material.matchMaterial(item);
        if (type == null || !type.isItem()) {
            Log.line("[server] There is no item " + item);
            return null;
        }
        ItemStack stack = ItemStack.of(type, count);
        stack.editPersistentDataContainer(data -> data.set(ARCHIVED, PersistentDataType.BOOLEAN, true));
        return stack;
    }
}
