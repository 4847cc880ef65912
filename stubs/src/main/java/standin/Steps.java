// Part of the stand-in server: a player's steps and what the world does by itself near them (portals, explosions).
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.PortalCreateEvent;

/** The verbs {@code walk}, {@code portal} and {@code explode}: each fires the event the game would, then acts unless it ends cancelled. */
final class Steps {
    private Steps() {}

    /** {@code walk <name> <x> <y> <z>}: one step there, as the client reports a move. */
    static void walk(SPlayer p, String[] w) {
        Location from = p.getLocation();
        var to = new Location(from.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), from.getYaw(), from.getPitch());
        if (!p.server.call(new PlayerMoveEvent((Player) p.self, from, to))) Log.line("[server] " + p.name + "'s step was cancelled");
        else {
            p.place(to);
            p.world.chunk(to.getBlockX() >> 4, to.getBlockZ() >> 4, true);
        }
    }

    /** {@code portal <name> <x> <y> <z>}: the player lights a nether portal, two wide and three high, from that block up. */
    static void portal(SPlayer p, String[] w) {
        int x = Integer.parseInt(w[2]), y = Integer.parseInt(w[3]), z = Integer.parseInt(w[4]);
        List<BlockState> blocks = new ArrayList<>();
        for (int dx = 0; dx < 2; dx++) for (int dy = 0; dy < 3; dy++) blocks.add(p.world.getBlockAt(x + dx, y + dy, z).getState());
        if (!p.server.call(new PortalCreateEvent(blocks, (org.bukkit.World) p.world.self, (Player) p.self))) {
            Log.line("[server] " + p.name + "'s portal was cancelled");
            return;
        }
        blocks.forEach(b -> b.getBlock().setType(Material.NETHER_PORTAL));
        Log.line("[server] " + p.name + " lit a portal");
    }

    /** {@code explode <x> <y> <z> <radius>}: a blast in the overworld breaks every block in the radius the event keeps. */
    static void explode(SWorld world, String[] w) {
        int x = Integer.parseInt(w[1]), y = Integer.parseInt(w[2]), z = Integer.parseInt(w[3]), r = Integer.parseInt(w[4]);
        List<Block> blocks = new ArrayList<>();
        for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) for (int dz = -r; dz <= r; dz++) {
            Block b = world.getBlockAt(x + dx, y + dy, z + dz);
            if (dx * dx + dy * dy + dz * dz <= r * r && !b.getType().isAir()) blocks.add(b);
        }
        int all = blocks.size();
        var event = new BlockExplodeEvent(world.getBlockAt(x, y, z), blocks);
        world.server.call(event);
        event.blockList().forEach(b -> b.setType(Material.AIR));
        Log.line("[server] the explosion broke " + event.blockList().size() + " of " + all + " blocks");
    }
}
