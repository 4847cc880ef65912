/*
 * Finds every block behind a chest block or a block-backed inventory and turns those blocks into
 * core Position values.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.port.Position;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.data.type.Chest;
import org.bukkit.inventory.BlockInventoryHolder;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Double chests are two blocks sharing one inventory; these helpers treat them as one.
 */
final class PaperChests {

    private PaperChests() {}

    static List<Block> halves(Block block) {
        if (block.getBlockData() instanceof Chest chest && chest.getType() != Chest.Type.SINGLE) {
            BlockFace facing = chest.getFacing();
            // A LEFT half's partner lies clockwise of its facing, and a RIGHT half's lies
            // counter-clockwise: a LEFT chest facing NORTH pairs with the block to its EAST, a
            // RIGHT one with the block to its WEST.
            BlockFace side = chest.getType() == Chest.Type.LEFT
                    ? clockwise(facing)
                    : clockwise(facing).getOppositeFace();
            return List.of(block, block.getRelative(side));
        }
        return List.of(block);
    }

    static List<Block> blocks(Inventory inventory) {
        InventoryHolder holder = inventory.getHolder(false);
        // A double chest holder is resolved through its left side, which halves then expands to
        // both blocks. A holder with no block gives an empty list.
        if (holder instanceof DoubleChest chest
                && chest.getLeftSide() instanceof BlockState left) {
            return halves(left.getBlock());
        }
        if (holder instanceof BlockInventoryHolder block) {
            return halves(block.getBlock());
        }
        return List.of();
    }

    static List<Position> positions(List<Block> blocks) {
        return blocks.stream()
                .map(block -> PaperPositions.toPosition(block.getLocation()))
                .toList();
    }

    private static BlockFace clockwise(BlockFace face) {
        return switch (face) {
            case NORTH -> BlockFace.EAST;
            case EAST -> BlockFace.SOUTH;
            case SOUTH -> BlockFace.WEST;
            case WEST -> BlockFace.NORTH;
            // Faces that are not horizontal are returned unchanged.
            default -> face;
        };
    }
}
