/*
 * Connects the core inventory port to Paper player inventories, ender chests and container blocks.
 * Marked items (wands, kits, link items) are tagged in the persistent data container. Inventories
 * cross the boundary as NeutralItem values through the codec. Most methods resolve the player
 * through online() and throw IllegalStateException when the player is offline; holdsWand,
 * carriedItemIds and purgeArchived instead treat an offline player as holding nothing. Settling,
 * listing loose items and clearing all treat the cursor, a crafting grid's matrix and the slots
 * from inputSlots as items in motion. linkKey(key) must be called before giveLinkItem.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.Inventories;
import com.syletia.seasons.core.port.InventorySnapshot;
import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.PlayerId;
import com.syletia.seasons.core.port.Position;
import com.syletia.seasons.core.store.nbt.Nbt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.persistence.PersistentDataType;
import org.jspecify.annotations.Nullable;

/** The player inventories, and the blocks nearby, of the server Seasons runs on. */
final class PaperInventories implements Inventories {

	private final PaperPlayers players;
	private final PaperItemCodec codec;

	/** The tag Seasons stamps the wands and kits it hands out with, and reads back. */
	private final NamespacedKey wandKey;

	private final PaperText text;
	private final ArchivedTag tag;
	/**
	 * Lazily probed item data version: 0 means not probed yet, and -1 means the probe failed.
	 * Because -1 is not 0, a failed probe is cached too and never retried.
	 */
	private int dataVersion;

	/** Values stored under {@link #wandKey}. */
	private static final byte WAND = 1;
	/**
	 * isKit requires this exact value, but isWand only checks that some byte is stored under the
	 * key, so kits also pass isWand.
	 */
	private static final byte KIT = 2;

	/**
	 * Stays null until linkKey is called; until then linkOf returns empty and giveLinkItem throws
	 * NullPointerException.
	 */
	private @Nullable NamespacedKey linkKey;

	PaperInventories(PaperPlayers players, PaperItemCodec codec,
			NamespacedKey archivedKey, NamespacedKey wandKey, PaperText text) {
		this.players = players;
		this.codec = codec;
		this.tag = new ArchivedTag(archivedKey);
		this.wandKey = wandKey;
		this.text = text;
	}

	@Override public boolean giveWand(PlayerId player, String material, Message name, Message lore) {
		return give(player, material, name, lore, WAND);
	}

	@Override public boolean giveKit(PlayerId player, String material, Message name, Message lore) {
		return give(player, material, name, lore, KIT);
	}

	private boolean isKit(@Nullable ItemStack item) {
		return item != null && !item.isEmpty()
				&& Byte.valueOf(KIT).equals(item.getPersistentDataContainer().get(wandKey, PersistentDataType.BYTE));
	}

	/**
	 * Builds a single item stamped with mark and then tries to add it. Only a wholly empty slot
	 * counts as room; a partly filled similar stack is not considered, so a full inventory returns
	 * false.
	 */
	private boolean give(PlayerId player, String material, Message name, Message lore, byte mark) {
		Player bukkit = online(player);

		// An unknown material, or one that is not an item, falls back to a blaze rod
		Material item = Material.matchMaterial(material);
		if (item == null || !item.isItem()) item = Material.BLAZE_ROD;

		ItemStack wand = ItemStack.of(item);
		wand.editMeta(meta -> {
			// Name and lore are rendered with italics switched off, because custom item names and
			// lore otherwise show in italics.
			meta.displayName(text.render(name).decoration(TextDecoration.ITALIC, false));
			meta.lore(List.of(text.render(lore).decoration(TextDecoration.ITALIC, false)));
			meta.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, mark);
		});

		// A full inventory refuses the item outright rather than dropping it at the player's feet
		if (bukkit.getInventory().firstEmpty() < 0) return false;
		return bukkit.getInventory().addItem(wand).isEmpty();
	}

	/**
	 * Scans getContents (storage, armour and off hand) and then the cursor. Unlike takeKits, it
	 * does not look at the ender chest or an open container.
	 */
	@Override public boolean carriesKit(PlayerId player) {
		Player bukkit = online(player);
		for (ItemStack item : bukkit.getInventory().getContents()) {
			if (isKit(item)) return true;
		}
		return isKit(bukkit.getItemOnCursor());
	}

	@Override public int takeKits(PlayerId player) {
		Player bukkit = online(player);
		int taken = 0;
		// Sweeps the inventory, the ender chest and the open view's top inventory, skipping any
		// that PaperMenus marks view-only. The count is of slots cleared, not items: a slot
		// holding a stack of three kits adds 1.
		for (Inventory inventory : List.of(bukkit.getInventory(), bukkit.getEnderChest(),
				bukkit.getOpenInventory().getTopInventory())) {
			if (PaperMenus.isViewOnly(inventory)) continue;
			for (int slot = 0; slot < inventory.getSize(); slot++) {
				if (isKit(inventory.getItem(slot))) {
					inventory.setItem(slot, null);
					taken++;
				}
			}
		}
		if (isKit(bukkit.getItemOnCursor())) {
			bukkit.setItemOnCursor(null);
			taken++;
		}
		return taken;
	}

	void linkKey(NamespacedKey key) {
		linkKey = key;
	}

	@Override public boolean giveLinkItem(PlayerId player, String material, Message name, String link, int count) {
		Player bukkit = online(player);

		// An unknown material, or one that is not an item, falls back to an oak sign
		Material item = Material.matchMaterial(material);
		if (item == null || !item.isItem()) item = Material.OAK_SIGN;

		// count becomes the stack amount. addItem spreads it over as many slots as the maximum
		// stack size needs, so this always returns true, even when some or all of it lands on the
		// ground.
		ItemStack signs = ItemStack.of(item, count);
		// Read into a local so the lambda below captures a non-null key.
		NamespacedKey key = Objects.requireNonNull(linkKey);
		signs.editMeta(meta -> {
			meta.displayName(text.render(name).decoration(TextDecoration.ITALIC, false));
			meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, link);
		});

		// Whatever does not fit is dropped at the player's feet
		bukkit.getInventory().addItem(signs).values()
				.forEach(left -> bukkit.getWorld().dropItem(bukkit.getLocation(), left));
		return true;
	}

	/** The link stored on the item, if it is a link item. */
	Optional<String> linkOf(@Nullable ItemStack item) {
		// hasItemMeta is checked first, so an item without meta returns empty without reading its
		// meta.
		if (linkKey != null && item != null && !item.isEmpty() && item.hasItemMeta()) {
			return Optional.ofNullable(item.getItemMeta().getPersistentDataContainer()
					.get(linkKey, PersistentDataType.STRING));
		}
		return Optional.empty();
	}

	@Override public boolean holdsWand(PlayerId player) {
		return players.player(player)
				.map(p -> isWand(p.getInventory().getItemInMainHand()))
				.orElse(false);
	}

	/** Whether this item carries the tag Seasons stamps its wands with. */
	boolean isWand(@Nullable ItemStack item) {
		return item != null && !item.isEmpty() && item.hasItemMeta()
				&& item.getItemMeta().getPersistentDataContainer().has(wandKey, PersistentDataType.BYTE);
	}

	@Override public List<Optional<NeutralItem>> equipment(PlayerId player) {
		PlayerInventory inventory = online(player).getInventory();
		// encode maps each null to an empty Optional, so the result always has six entries in this
		// fixed order.
		return encode(new @Nullable ItemStack[] {
			// Armour, then the main and off hand
			inventory.getHelmet(), inventory.getChestplate(), inventory.getLeggings(), inventory.getBoots(),
			inventory.getItemInMainHand(), inventory.getItemInOffHand()
		});
	}

	@Override public InventorySnapshot snapshot(PlayerId player) {
		Player bukkit = online(player);
		PlayerInventory inventory = bukkit.getInventory();
		// Captures storage, armour, off hand and ender chest, in the order restore reads them
		// back; the cursor and any open container are not included.
		return new InventorySnapshot(
				encode(inventory.getStorageContents()),
				encode(inventory.getArmorContents()),
				codec.encode(inventory.getItemInOffHand()),
				encode(bukkit.getEnderChest().getContents()));
	}

	@Override public boolean give(PlayerId player, NeutralItem item) {
		PlayerInventory inventory = online(player).getInventory();
		ItemStack stack = codec.decode(item);

		// A stack the storage grid cannot take whole is refused rather than given in part
		if (!hasRoom(inventory, stack)) return false;
		return inventory.addItem(stack).isEmpty();
	}

	@Override public boolean fits(PlayerId player, NeutralItem item) {
		return hasRoom(online(player).getInventory(), codec.decode(item));
	}

	/** Whether the player's storage slots have room for the stack. */
	boolean fits(Player player, ItemStack stack) {
		return hasRoom(player.getInventory(), stack);
	}

	NeutralItem neutral(ItemStack stack) {
		// orElseThrow throws NoSuchElementException whenever the codec yields no item for the
		// stack.
		return codec.encode(stack).orElseThrow();
	}

	/** Whether the inventory has room for the stack, counted over the storage slots. */
	private static boolean hasRoom(PlayerInventory inventory, ItemStack stack) {
		// Adds up free capacity slot by slot and stops as soon as it covers the stack. For
		// example, with a stack of 20 and a maximum stack size of 16, a similar slot holding 10
		// adds 6 and an empty slot adds 16; 22 ≥ 20 returns true.
		int room = 0;
		for (ItemStack slot : inventory.getStorageContents()) {
			if (slot == null || slot.isEmpty()) room += stack.getMaxStackSize();
			else if (slot.isSimilar(stack)) room += Math.max(0, slot.getMaxStackSize() - slot.getAmount());
			if (room >= stack.getAmount()) return true;
		}
		return room >= stack.getAmount();
	}

	@Override public List<NeutralItem> settle(PlayerId player) {
		Player bukkit = online(player);
		PlayerInventory inventory = bukkit.getInventory();

		// Whatever the player is moving returns to the inventory as far as it fits; what does not
		// fit stays where it was and is reported as loose

		// The cursor keeps whatever part of its stack the inventory could not take
		ItemStack cursor = bukkit.getItemOnCursor();
		// addItem gets a clone, not the cursor stack itself. The first remainder, or null when
		// everything fit, becomes the new cursor item.
		if (!cursor.isEmpty()) bukkit.setItemOnCursor(leftover(inventory.addItem(cursor.clone())));

		// Each slot of a crafting grid keeps whatever part of its stack the inventory could not take
		if (bukkit.getOpenInventory().getTopInventory() instanceof CraftingInventory crafting) {
			// Works on the matrix array and writes it back with setMatrix; slots that fully moved
			// become null.
			@Nullable ItemStack[] matrix = crafting.getMatrix();
			for (int slot = 0; slot < matrix.length; slot++) {
				ItemStack item = matrix[slot];
				if (item != null && !item.isEmpty()) matrix[slot] = leftover(inventory.addItem(item.clone()));
			}
			crafting.setMatrix(matrix);
		}

		// As do the input slots of whatever other venue the player has open
		Inventory top = bukkit.getOpenInventory().getTopInventory();
		for (int slot : inputSlots(top)) {
			ItemStack input = top.getItem(slot);
			if (input != null && !input.isEmpty()) top.setItem(slot, leftover(inventory.addItem(input.clone())));
		}

		List<NeutralItem> loose = loose(bukkit);
		// The view is closed only when nothing is loose; otherwise the leftovers stay in their
		// slots and are returned to the caller.
		if (loose.isEmpty()) bukkit.closeInventory();
		return loose;
	}

	@Override public List<NeutralItem> loose(PlayerId player) {
		return loose(online(player));
	}

	/** The slots a venue of this kind counts as its inputs, whose contents are loose. */
	static List<Integer> inputSlots(@Nullable Inventory top) {
		if (top == null) return List.of();
		// Only input slots are listed, never output or result slots. A type not named here has no
		// loose slots.
		return switch (top.getType()) {
			case ANVIL, GRINDSTONE, ENCHANTING, CARTOGRAPHY, MERCHANT -> List.of(0, 1);
			case SMITHING, LOOM -> List.of(0, 1, 2);
			case STONECUTTER, BEACON -> List.of(0);
			default -> List.of();
		};
	}

	/** What an inventory asked to take an item did not take, or null where none was left. */
	private static @Nullable ItemStack leftover(Map<Integer, ItemStack> notPlaced) {
		// addItem was given a single stack, so the remainder map holds at most one entry; that
		// entry is taken.
		return notPlaced.isEmpty() ? null : notPlaced.values().iterator().next();
	}

	/** What the player is moving: the cursor, a crafting grid's matrix and a venue's input slots. */
	private List<NeutralItem> loose(Player player) {
		List<NeutralItem> loose = new ArrayList<>();
		// The cursor, crafting matrix and input slots are listed in that order. Null slots are
		// skipped, and anything the codec does not encode is left out.
		codec.encode(player.getItemOnCursor()).ifPresent(loose::add);

		// A crafting grid counts by its matrix, not its result slot
		Inventory top = player.getOpenInventory().getTopInventory();
		if (top instanceof CraftingInventory crafting)
			for (ItemStack item : crafting.getMatrix()) if (item != null) codec.encode(item).ifPresent(loose::add);
		for (int slot : inputSlots(top)) {
			ItemStack item = top.getItem(slot);
			if (item != null) codec.encode(item).ifPresent(loose::add);
		}
		return loose;
	}

	@Override public void clear(PlayerId player, boolean enderChest) {
		Player bukkit = online(player);
		PlayerInventory inventory = bukkit.getInventory();
		inventory.clear();                          // storage grid, armour, and off-hand in one
		bukkit.setItemOnCursor(null);

		// The open venue's crafting matrix and input slots are emptied too
		if (bukkit.getOpenInventory().getTopInventory() instanceof CraftingInventory crafting) {
			// A fresh array of the same length is all nulls, which empties every matrix slot.
			crafting.setMatrix(new ItemStack[crafting.getMatrix().length]);
		}
		Inventory top = bukkit.getOpenInventory().getTopInventory();
		for (int slot : inputSlots(top)) top.setItem(slot, null);
		if (enderChest) bukkit.getEnderChest().clear();

		// The view is closed after clearing, so nothing is left open on emptied slots.
		bukkit.closeInventory();
	}

	@Override public void restore(PlayerId player, InventorySnapshot snapshot) {
		Player bukkit = online(player);
		PlayerInventory inventory = bukkit.getInventory();
		// decode sizes each array to the live inventory. Missing snapshot entries become empty
		// slots and extra entries are ignored: a 27-entry storage list restores into 36 slots with
		// slots 27–35 emptied.
		inventory.setStorageContents(decode(snapshot.storage(), inventory.getStorageContents().length));
		inventory.setArmorContents(decode(snapshot.armour(), inventory.getArmorContents().length));
		inventory.setItemInOffHand(codec.decode(snapshot.offHand()));

		// The cursor is left as it is
		Inventory ender = bukkit.getEnderChest();
		ender.setContents(decode(snapshot.enderChest(), ender.getSize()));
	}

	/**
	 * Gathers namespaced ids such as "minecraft:stone" from the inventory and the cursor; the set
	 * removes duplicates. An offline player yields an empty set, and the ender chest is not
	 * checked.
	 */
	@Override public Set<String> carriedItemIds(PlayerId player) {
		Set<String> ids = new HashSet<>();
		players.player(player).ifPresent(bukkit -> {
			for (ItemStack item : bukkit.getInventory().getContents()) {
				if (item != null && !item.isEmpty()) ids.add(item.getType().getKey().asString());
			}
			// What the cursor holds counts as carried
			ItemStack cursor = bukkit.getItemOnCursor();
			if (!cursor.isEmpty()) ids.add(cursor.getType().getKey().asString());
		});
		return ids;
	}

	/**
	 * Purges the inventory, then the ender chest, then the cursor, then the open top inventory
	 * unless it is view-only. Every removal is added to one shared list in that order.
	 */
	@Override public List<String> purgeArchived(PlayerId player) {
		Optional<Player> found = players.player(player);
		if (found.isEmpty()) return List.of();
		Player bukkit = found.get();
		List<String> removed = new ArrayList<>();
		purge(bukkit.getInventory(), removed);
		purge(bukkit.getEnderChest(), removed);

		ItemStack cursor = bukkit.getItemOnCursor();
		if (tag.isTagged(cursor)) {
			removed.add(describe(cursor));
			bukkit.setItemOnCursor(null);
		} else if (tag.isArchived(cursor)) {
			removed.addAll(tag.stripNested(cursor));
			// The stripped cursor stack is set back, so the change made by stripNested is applied
			// to the cursor.
			bukkit.setItemOnCursor(cursor);
		}

		Inventory top = bukkit.getOpenInventory().getTopInventory();
		if (!PaperMenus.isViewOnly(top)) purge(top, removed);
		return removed;
	}

	@Override public Optional<List<Optional<NeutralItem>>> container(Position block) {
		Optional<World> world = PaperPositions.world(block.dimension());
		// Shifting right by 4 gives the chunk coordinate, rounding down for negatives: block x 37
		// is chunk 2 and block x −1 is chunk −1.
		if (world.isEmpty() || !world.get().isChunkLoaded(block.blockX() >> 4, block.blockZ() >> 4)) {
			return Optional.empty(); // Unloaded chunks are not loaded just to read them
		}

		// getState(false) reads the block's state without taking a snapshot copy. A block that
		// does not hold an inventory gives empty.
		BlockState state = world.get().getBlockAt(block.blockX(), block.blockY(), block.blockZ()).getState(false);
		if (!(state instanceof BlockInventoryHolder holder)) return Optional.empty();
		return Optional.of(encode(holder.getInventory().getContents()));
	}

	/** Removes archived items from the inventory, returning a description of each one removed. */
	List<String> purge(Inventory inventory) {
		List<String> removed = new ArrayList<>();
		purge(inventory, removed);
		return removed;
	}

	@Override public int dataVersion() {
		if (dataVersion == 0) {
			// Encodes a plain stone stack and reads its DataVersion tag. A missing or non-integer
			// tag, or unreadable NBT, gives −1.
			byte[] probe = codec.encode(ItemStack.of(Material.STONE)).orElseThrow().nbt();
			try {
				dataVersion = Nbt.read(probe).get("DataVersion") instanceof Integer found ? found : -1;
			} catch (IOException unreadable) {
				dataVersion = -1;
			}
		}
		return dataVersion;
	}

	@Override public boolean isArchived(NeutralItem item) {
		return isArchived(codec.decode(item));
	}

	boolean isArchived(@Nullable ItemStack item) {
		return tag.isArchived(item);
	}

	/** Amount and item id, for reporting a removed stack. */
	static String describe(ItemStack item) {
		// For example, a stack of 16 dirt reads "16 × minecraft:dirt".
		return item.getAmount() + " × " + item.getType().getKey().asString();
	}

	/** Removes tagged items and strips archived contents nested in others, reporting what went. */
	private void purge(Inventory inventory, List<String> removed) {
		// Tagged items are removed whole. Items that only contain archived items keep their slot
		// and are written back after stripNested changes them.
		@Nullable ItemStack[] contents = inventory.getContents();
		for (int slot = 0; slot < contents.length; slot++) {
			ItemStack item = contents[slot];
			if (tag.isTagged(item)) {
				// A tagged item is removed whole
				removed.add(describe(item));
				inventory.setItem(slot, null);
			}
			// An item that only holds archived items keeps its place, with those stripped out
			else if (item != null && tag.isArchived(item)) {
				removed.addAll(tag.stripNested(item));
				inventory.setItem(slot, item);
			}
		}
	}

	private Player online(PlayerId player) {
		return players.player(player).orElseThrow(() -> new IllegalStateException(player + " is offline"));
	}

	private List<Optional<NeutralItem>> encode(@Nullable ItemStack[] contents) {
		// Keeps one entry per slot, using an empty Optional for null, so positions still line up
		// with slots.
		return Arrays.stream(contents).map(item -> item == null ? Optional.<NeutralItem>empty() : codec.encode(item)).toList();
	}

	private ItemStack[] decode(List<Optional<NeutralItem>> items, int size) {
		ItemStack[] contents = new ItemStack[size];
		for (int slot = 0; slot < size; slot++) {
			// Slots beyond the list's length are filled with ItemStack.empty() rather than left
			// null.
			contents[slot] = slot < items.size() ? codec.decode(items.get(slot)) : ItemStack.empty();
		}
		return contents;
	}
}
