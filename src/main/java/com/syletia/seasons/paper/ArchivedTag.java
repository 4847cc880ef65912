/*
 * Marks item stacks as archived by setting a boolean persistent-data entry, and pushes the mark
 * into stacks nested in bundles and in container block states. The same nesting limit bounds
 * tagging, checking and removal, so all three reach the same stacks. Nested contents are changed
 * by editing a copy of the bundle's item list or the container's snapshot inventory and then
 * writing it back into the item's meta. tag changes the stack it is given, isArchived only reads,
 * and stripNested removes tagged contents in place.
 */
package com.syletia.seasons.paper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.persistence.PersistentDataType;
import org.jspecify.annotations.Nullable;

/**
 * Recursively marks stored items as archived, including stacks nested inside bundles and
 * block-entity containers.
 */
final class ArchivedTag {

    /**
     * Nesting levels below the top stack that tagging, checking and stripping reach: with 3, an
     * item inside three containers is still visited, but one inside four is not.
     */
    private static final int DEPTH = 3;

    /**
     * Only the presence of this key marks a stack; the stored boolean value is never read.
     */
    private final NamespacedKey key;

    ArchivedTag(NamespacedKey key) {
        this.key = key;
    }

    /**
     * The argument is changed in place, and the same instance is returned.
     */
    ItemStack tag(ItemStack copy) {
        tag(copy, DEPTH);
        return copy;
    }

    /**
     * Every non-empty stack it reaches is tagged, including at depth 0, but only stacks above
     * depth 0 are opened, so DEPTH 3 tags the top stack plus three nested levels. Empty stacks get
     * no tag.
     */
    private void tag(ItemStack stack, int depth) {
        if (stack.isEmpty()) {
            return;
        }
        stack.editPersistentDataContainer(data -> data.set(key, PersistentDataType.BOOLEAN, true));
        if (depth > 0) {
            editNested(stack, nested -> tag(nested, depth - 1));
        }
    }

    /**
     * A stack that carries the archived tag itself, without looking inside.
     */
    boolean isTagged(@Nullable ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && stack.getPersistentDataContainer().has(key);
    }

    /**
     * True if the stack or any stack nested within DEPTH levels carries the tag; null or empty
     * input gives false.
     */
    boolean isArchived(@Nullable ItemStack stack) {
        return isArchived(stack, DEPTH);
    }

    private boolean isArchived(@Nullable ItemStack stack, int depth) {
        // This comes before the depth cut-off, so a stack at depth 0 still counts its own tag.
        if (isTagged(stack)) {
            return true;
        }
        if (stack == null || stack.isEmpty() || depth == 0) {
            return false;
        }
        // The search stops at the first tagged hit.
        for (ItemStack nested : nested(stack)) {
            if (isArchived(nested, depth - 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every archived stack nested anywhere inside this one, in place.
     *
     * @return human-readable descriptions of what was removed
     */
    List<String> stripNested(ItemStack stack) {
        List<String> removed = new ArrayList<>();
        // Only contents are examined, so a tagged top-level stack is left as it is.
        strip(stack, DEPTH, removed);
        return removed;
    }

    private void strip(ItemStack stack, int depth, List<String> removed) {
        // Depth 0 stops before contents are read, so removal reaches the same three nested levels
        // that tag and isArchived cover.
        if (depth == 0 || stack.isEmpty()) {
            return;
        }
        if (stack.getItemMeta() instanceof BundleMeta) {
            stack.editMeta(BundleMeta.class, meta -> {
                // Untagged entries are stripped recursively and then kept in their original order;
                // tagged ones are left out.
                List<ItemStack> kept = new ArrayList<>();
                for (ItemStack inside : meta.getItems()) {
                    if (isTagged(inside)) {
                        removed.add(PaperInventories.describe(inside));
                        continue;
                    }
                    strip(inside, depth - 1, removed);
                    kept.add(inside);
                }
                // Setting the list back is what makes removals and nested changes reach the
                // bundle.
                meta.setItems(kept);
            });
        } else if (stack.getItemMeta() instanceof BlockStateMeta blockMeta
                && blockMeta.hasBlockState()
                && blockMeta.getBlockState() instanceof Container) {
            stack.editMeta(BlockStateMeta.class, meta -> {
                Container container = (Container) meta.getBlockState();
                // Edits go to the snapshot inventory and reach the item only once setBlockState
                // stores the container and editMeta applies the meta.
                Inventory inventory = container.getSnapshotInventory();
                @Nullable ItemStack[] contents = inventory.getContents();
                for (int slot = 0; slot < contents.length; slot++) {
                    ItemStack inside = contents[slot];
                    if (inside == null || inside.isEmpty()) {
                        continue;
                    }
                    if (isTagged(inside)) {
                        removed.add(PaperInventories.describe(inside));
                        // Clearing the slot leaves every other slot at its index.
                        inventory.setItem(slot, null);
                    } else {
                        strip(inside, depth - 1, removed);
                        // Written back because the recursive strip may have changed this stack.
                        inventory.setItem(slot, inside);
                    }
                }
                meta.setBlockState(container);
            });
        }
    }

    /**
     * Only reads: returns the bundle's items or the container's non-empty slots, and an empty list
     * for anything else.
     */
    private static List<ItemStack> nested(ItemStack stack) {
        if (stack.getItemMeta() instanceof BundleMeta bundle) {
            return bundle.getItems();
        }
        if (stack.getItemMeta() instanceof BlockStateMeta blockMeta
                && blockMeta.hasBlockState()
                && blockMeta.getBlockState() instanceof Container container) {
            List<ItemStack> inside = new ArrayList<>();
            for (ItemStack item : container.getSnapshotInventory().getContents()) {
                if (item != null && !item.isEmpty()) {
                    inside.add(item);
                }
            }
            return inside;
        }
        return List.of();
    }

    private static void editNested(ItemStack stack, Consumer<ItemStack> edit) {
        if (stack.getItemMeta() instanceof BundleMeta) {
            stack.editMeta(BundleMeta.class, meta -> {
                // The edit changes stacks in place, so the list must be set back before those
                // changes reach the bundle.
                List<ItemStack> items = new ArrayList<>(meta.getItems());
                items.forEach(edit);
                meta.setItems(items);
            });
        } else if (stack.getItemMeta() instanceof BlockStateMeta blockMeta
                && blockMeta.hasBlockState()
                && blockMeta.getBlockState() instanceof Container) {
            stack.editMeta(BlockStateMeta.class, meta -> {
                Container container = (Container) meta.getBlockState();
                Inventory inventory = container.getSnapshotInventory();
                @Nullable ItemStack[] contents = inventory.getContents();
                for (int slot = 0; slot < contents.length; slot++) {
                    ItemStack inside = contents[slot];
                    if (inside == null || inside.isEmpty()) {
                        continue;
                    }
                    // The stack is written back to its slot, and setBlockState then stores the
                    // container in the meta.
                    edit.accept(inside);
                    inventory.setItem(slot, inside);
                }
                meta.setBlockState(container);
            });
        }
    }
}
