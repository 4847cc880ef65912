// Part of the stand-in server: what blocks do by themselves (pistons, flowing liquids, fire), and /kill.
package standin;

import java.util.List;
import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;

/** The verbs {@code piston}, {@code flow}, {@code burn} and {@code kill}, in the overworld: each fires the event the game would, then acts unless it ends cancelled. */
final class WorldVerbs {
    private WorldVerbs() {}

    static void act(SWorld world, String[] w) {
        Block block = world.getBlockAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
        BlockFace face = w.length > 4 ? BlockFace.valueOf(w[4].toUpperCase(Locale.ROOT)) : BlockFace.UP;
        Block next = (Block) Obj.<SBlock>of(block).getRelative(face);
        switch (w[0]) {
            case "piston" -> {
                // Only the one block in front is pushed here, and an empty space counts as nothing
                // to move; in the game a piston pushes a row of up to twelve blocks.
                List<Block> moved = next.getType().isAir() ? List.of() : List.of(next);
                if (!done(world, new BlockPistonExtendEvent(block, moved, face), "piston push")) return;
                for (Block b : moved) ((Block) Obj.<SBlock>of(b).getRelative(face)).setBlockData(b.getBlockData(), false);
                next.setType(Material.AIR);
            }
            case "flow" -> {
                if (done(world, new BlockFromToEvent(block, next), "flow")) next.setType(block.getType());
            }
            case "burn" -> {
                if (done(world, new BlockBurnEvent(block), "burning")) block.setType(Material.AIR);
            }
            default -> {
                SBlock at = Obj.of(block);
                List<SEntity> hit = world.entities().stream().filter(e -> !(e instanceof SPlayer) && e.type != EntityType.INTERACTION
                        && (int) Math.floor(e.x) == at.x && (int) Math.floor(e.y) == at.y && (int) Math.floor(e.z) == at.z).toList();
                hit.forEach(SEntity::remove);
                Log.line("[server] killed " + hit.size() + " entities");
            }
        }
    }

    private static boolean done(SWorld world, org.bukkit.event.Event event, String what) {
        boolean done = world.server.call(event);
        Log.line("[server] the " + what + (done ? " went ahead" : " was cancelled"));
        return done;
    }
}
