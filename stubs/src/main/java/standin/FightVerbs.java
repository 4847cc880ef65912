// Part of the stand-in server: a player's milestones (advancements, respawns) and fights, the End's dragon with its egg.
package standin;

import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent;
import io.papermc.paper.entity.RemovalReason;
import java.util.Comparator;
import java.util.Locale;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;

/** The verbs {@code advancement}, {@code respawn}, {@code summon} and {@code hurt}, each raising the events the game would. */
final class FightVerbs {
    /** Ticks of the dragon's death animation, after which the exit portal opens and the first kill's egg appears. */
    private static final int DRAGON_DYING = 200;

    private FightVerbs() {}

    /** {@code advancement <name> <advancement>}: every criterion awarded, as {@code /advancement grant <name> only <advancement>}. */
    static void advancement(SPlayer p, String key) {
        var advancement = (Advancement) p.server.getAdvancement(NamespacedKey.fromString(key));
        if (advancement == null) Log.line("[server] There is no advancement " + key);
        else if (p.getAdvancementProgress(advancement).isDone()) Log.line("[server] " + p.name + " already has " + advancement.getKey());
        else advancement.getCriteria().forEach(p.getAdvancementProgress(advancement)::awardCriteria);
    }

    /** {@code respawn <name>}: the player dies and respawns at their respawn point, else the overworld's spawn. */
    static void respawn(SPlayer p) {
        p.statistics.merge("DEATHS", 1, Integer::sum);
        var from = p.world;
        p.place(p.props.get("RespawnLocation") instanceof Location at ? at : p.server.overworld().getSpawnLocation());
        p.world.chunk((int) Math.floor(p.x) >> 4, (int) Math.floor(p.z) >> 4, true);
        if (from != p.world) p.server.call(new PlayerChangedWorldEvent((Player) p.self));
        p.server.call(new PlayerPostRespawnEvent((Player) p.self));
        Log.line("[server] " + p.name + " respawned at " + p.world.key + " " + (int) Math.floor(p.x) + " " + (int) Math.floor(p.y) + " "
                + (int) Math.floor(p.z) + (p.props.get("WorldBorder") instanceof org.bukkit.WorldBorder b
                ? String.format(Locale.ROOT, ", in a border %.0f wide", (double) Obj.of(b).props.get("Size")) : ""));
    }

    /** {@code summon <type> <x> <y> <z> [dimension]}: a creature of that type, e.g. {@code ender_dragon 0 80 0 minecraft:the_end}. */
    static void summon(StandIn server, String[] w) {
        var world = w.length > 5 ? server.worlds.get(NamespacedKey.fromString(w[5])) : server.overworld();
        Class<?> type;
        try {
            type = Class.forName("org.bukkit.entity." + java.util.Arrays.stream(w[1].toLowerCase(Locale.ROOT).split("_"))
                    .map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1)).reduce("", String::concat));
        } catch (ClassNotFoundException e) {
            type = null;
        }
        if (world == null || type == null || !LivingEntity.class.isAssignableFrom(type) || Player.class.isAssignableFrom(type)) {
            Log.line("[server] Can't summon " + w[1] + (w.length > 5 ? " in " + w[5] : ""));
            return;
        }
        var at = new Location((World) world.self, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
        SEntity made = Obj.of(SEntity.spawn(server, at, type, e -> {
            SEntity s = Obj.of(e);
            if (s.type == EntityType.ENDER_DRAGON) s.props.put("Health", 200.0);
        }));
        Log.line("[server] Summoned " + made.type + " " + made.id + (made.valid ? "" : " (cancelled)"));
    }

    /** {@code hurt <name> <type> <damage>}: the player strikes the nearest creature of that type in their world; at no health it dies. */
    static void hurt(SPlayer p, String[] w) {
        SEntity target = p.world.entities().stream().filter(e -> e != p && e.type.name().equalsIgnoreCase(w[2]) && e.self instanceof LivingEntity)
                .min(Comparator.comparingDouble(e -> Math.hypot(Math.hypot(e.x - p.x, e.y - p.y), e.z - p.z))).orElse(null);
        if (target == null) {
            Log.line("[server] " + p.name + " sees no " + w[2] + " in " + p.world.key);
            return;
        }
        double damage = Double.parseDouble(w[3]);
        DamageSource source = () -> (Entity) p.self;
        if (!p.server.call(new EntityDamageByEntityEvent((Entity) p.self, (Entity) target.self, DamageCause.ENTITY_ATTACK, source, damage))) {
            Log.line("[server] " + p.name + "'s blow on " + target.type + " was cancelled");
            return;
        }
        double health = Math.max(0, (double) target.props.get("Health") - damage);
        target.props.put("Health", health);
        Log.line("[server] " + p.name + " hit " + target.type + " for " + damage + "; health " + health);
        if (health == 0) die(target, source);
    }

    /** The creature dies; a dragon in the End ends its fight once its death animation is over, as the game's battle does. */
    private static void die(SEntity dying, DamageSource source) {
        dying.server.call(new EntityDeathEvent((LivingEntity) dying.self, source));
        Log.line("[server] " + dying.type + " died");
        if (dying.type != EntityType.ENDER_DRAGON || !dying.world.key.getKey().equals("the_end")) {
            dying.leave(RemovalReason.KILLED);
            return;
        }
        dying.server.ticks.new Sched(null).runDelayed(null, _ -> {
            dying.leave(RemovalReason.KILLED);
            SWorld end = dying.world;
            Obj battle = Obj.of(end.getEnderDragonBattle());
            battle.props.merge("GatewayCount", 1, (a, b) -> (int) a + (int) b);
            if (Boolean.TRUE.equals(battle.props.put("PreviouslyKilled", true))) return;
            var portal = ((org.bukkit.boss.DragonBattle) battle.self).getEndPortalLocation();
            int y = end.getHighestBlockYAt(portal.getBlockX(), portal.getBlockZ(), HeightMap.MOTION_BLOCKING) + 1;
            end.getBlockAt(portal.getBlockX(), y, portal.getBlockZ()).setType(Material.DRAGON_EGG);
            Log.line("[server] The dragon egg appeared on the exit portal at " + portal.getBlockX() + " " + y + " " + portal.getBlockZ());
        }, DRAGON_DYING);
    }
}
