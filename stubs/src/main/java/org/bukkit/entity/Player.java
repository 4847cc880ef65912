// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.time.Duration;
import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Statistic;
import org.bukkit.WorldBorder;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    Locale locale();
    PlayerProfile getPlayerProfile();
    int getLevel();
    void setLevel(int level);
    float getExp();
    void setExp(float exp);
    int getTotalExperience();
    void setTotalExperience(int exp);
    Location getRespawnLocation();
    void setRespawnLocation(Location at);
    void setHasSeenWinScreen(boolean seen);
    void setWorldBorder(WorldBorder border);
    void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra);
    boolean canSee(Player other);
    void showEntity(Plugin plugin, Entity entity);
    Duration getIdleDuration();
    boolean isSneaking();
    void updateInventory();
    void saveData();
    AdvancementProgress getAdvancementProgress(Advancement advancement);
    /** @throws IllegalArgumentException when the statistic takes an argument */
    int getStatistic(Statistic statistic);
    /** @throws IllegalArgumentException when the statistic takes no material */
    int getStatistic(Statistic statistic, Material material);
    /** @throws IllegalArgumentException when the statistic takes no entity type */
    int getStatistic(Statistic statistic, EntityType type);
}
