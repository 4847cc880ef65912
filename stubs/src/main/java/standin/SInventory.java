// Part of the stand-in server: inventories (containers, players, menus, double chests) and entity equipment.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.JukeboxInventory;
import org.bukkit.inventory.PlayerInventory;

/**
 * Slots hold null when empty. A player's has Bukkit's layout: 0-8 hot bar, 9-35 storage, 36-39 boots to
 * helmet, 40 off hand.
 */
class SInventory extends Obj {
    final InventoryType type;
    final ItemStack[] items;
    Object holder;
    Location location;
    Component title = Component.empty();
    int held;

    SInventory(InventoryType type, int size, Object holder, Location location) {
        this.type = type;
        this.items = new ItemStack[size];
        this.holder = holder;
        this.location = location;
        as(switch (type) {
            case PLAYER -> PlayerInventory.class;
            case CRAFTING -> CraftingInventory.class;
            case JUKEBOX -> JukeboxInventory.class;
            default -> Inventory.class;
        });
    }

    SInventory copy() {
        var copy = new SInventory(type, items.length, holder, location);
        for (int i = 0; i < items.length; i++) copy.items[i] = items[i] == null ? null : items[i].clone();
        return copy;
    }

    ItemStack get(int slot) {
        ItemStack item = items[slot];
        return item == null || item.isEmpty() ? null : item;
    }

    void set(int slot, ItemStack item) {
        items[slot] = item == null || item.isEmpty() ? null : item;
    }

    public InventoryType getType() {
        return type;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return get(slot);
    }

    public void setItem(int slot, ItemStack item) {
        set(slot, item);
    }

    public boolean isEmpty() {
        for (int i = 0; i < getSize(); i++) if (get(i) != null) return false;
        return true;
    }

    public void clear() {
        for (int i = 0; i < getSize(); i++) set(i, null);
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[getSize()];
        for (int i = 0; i < out.length; i++) out[i] = get(i);
        return out;
    }

    public void setContents(ItemStack[] contents) {
        // Entries past the inventory's size are silently dropped here, whereas CraftBukkit rejects
        // a contents array longer than the inventory with an IllegalArgumentException.
        for (int i = 0; i < getSize(); i++) set(i, i < contents.length ? contents[i] : null);
    }

    /** The slots addItem and firstEmpty use: a player's storage, else all. */
    int storage() {
        return type == InventoryType.PLAYER ? 36 : getSize();
    }

    public int firstEmpty() {
        for (int i = 0; i < storage(); i++) if (get(i) == null) return i;
        return -1;
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack item = add[a].clone();
            for (int i = 0; i < storage() && item.getAmount() > 0; i++) {
                ItemStack there = get(i);
                if (there != null && there.isSimilar(item) && there.getAmount() < there.getMaxStackSize()) {
                    int moved = Math.min(item.getAmount(), there.getMaxStackSize() - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            for (int i; item.getAmount() > 0 && (i = firstEmpty()) >= 0; ) {
                ItemStack put = item.clone();
                put.setAmount(Math.min(item.getAmount(), item.getMaxStackSize()));
                set(i, put);
                item.setAmount(item.getAmount() - put.getAmount());
            }
            if (item.getAmount() > 0) left.put(a, item);
        }
        return left;
    }

    public Object getHolder(boolean snapshot) {
        // The snapshot flag is ignored, so the same holder object comes back either way; Paper
        // uses it to choose between a snapshot of a block holder and the live one.
        return holder;
    }

    public Location getLocation() {
        return location != null ? location.clone()
                : holder instanceof org.bukkit.entity.Entity e ? e.getLocation() : null;
    }

    // A menu's or crafting grid's

    public ItemStack[] getMatrix() {
        return Arrays.copyOfRange(getContents(), 1, getSize());
    }

    public void setMatrix(ItemStack[] matrix) {
        for (int i = 1; i < getSize(); i++) set(i, i - 1 < matrix.length ? matrix[i - 1] : null);
    }

    // A player's

    static int slot(EquipmentSlot slot, int held) {
        return switch (slot) {
            case HAND -> held;
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            default -> -1;
        };
    }

    public int getHeldItemSlot() {
        return held;
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        int at = slot(slot, held);
        if (at >= 0) set(at, item);
    }

    public ItemStack getItem(EquipmentSlot slot) {
        int at = slot(slot, held);
        ItemStack item = at < 0 ? null : get(at);
        return item == null ? ItemStack.empty() : item;
    }

    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }

    public ItemStack getHelmet() {
        return get(39);
    }

    public ItemStack getChestplate() {
        return get(38);
    }

    public ItemStack getLeggings() {
        return get(37);
    }

    public ItemStack getBoots() {
        return get(36);
    }

    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), 36);
    }

    public void setStorageContents(ItemStack[] contents) {
        // Entries past 36 are silently ignored here, whereas CraftBukkit throws an
        // IllegalArgumentException for a storage array longer than 36.
        for (int i = 0; i < 36; i++) set(i, i < contents.length ? contents[i] : null);
    }

    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(getContents(), 36, 40);
    }

    public void setArmorContents(ItemStack[] contents) {
        for (int i = 0; i < 4; i++) set(36 + i, i < contents.length ? contents[i] : null);
    }

    /** A non-player entity's equipment: one slot per {@link EquipmentSlot}. */
    static SInventory equipment(Object holder) {
        var equipment = new SInventory(InventoryType.CHEST, EquipmentSlot.values().length, holder, null) {
            @Override
            public void setItem(EquipmentSlot slot, ItemStack item) {
                set(slot.ordinal(), item);
            }

            @Override
            public ItemStack getItem(EquipmentSlot slot) {
                ItemStack item = get(slot.ordinal());
                return item == null ? ItemStack.empty() : item;
            }
        };
        equipment.as(EntityEquipment.class);
        return equipment;
    }

    /** Both halves of a double chest: the left side's slots, then the right side's. */
    static final class Double extends SInventory {
        final SInventory left, right;

        Double(SInventory left, SInventory right) {
            super(InventoryType.CHEST, 0, null, left.location);
            this.left = left;
            this.right = right;
            as(DoubleChestInventory.class);
        }

        @Override
        ItemStack get(int slot) {
            return slot < left.getSize() ? left.get(slot) : right.get(slot - left.getSize());
        }

        @Override
        void set(int slot, ItemStack item) {
            if (slot < left.getSize()) left.set(slot, item); else right.set(slot - left.getSize(), item);
        }

        @Override
        public int getSize() {
            return left.getSize() + right.getSize();
        }

        public Inventory getLeftSide() {
            return (Inventory) left.self;
        }

        public Inventory getRightSide() {
            return (Inventory) right.self;
        }
    }

    /** What a player sees: the top inventory over their own. */
    static final class View extends Obj {
        final SInventory top;

        View(SInventory top) {
            this.top = top;
            as(org.bukkit.inventory.InventoryView.class);
        }

        public Inventory getTopInventory() {
            return (Inventory) top.self;
        }
    }
}
