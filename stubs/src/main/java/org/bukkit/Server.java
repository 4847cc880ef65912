// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.advancement.Advancement;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.structure.StructureManager;

/**
 * Declares only some of Paper's Server methods, and unlike the real interface it is not a
 * PluginMessageRecipient.
 */
public interface Server extends Audience {
    String getName();
    String getVersion();
    String getMinecraftVersion();
    boolean getOnlineMode();
    File getWorldContainer();
    File getPluginsFolder();
    List<World> getWorlds();
    World getWorld(NamespacedKey key);
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    BukkitScheduler getScheduler();
    GlobalRegionScheduler getGlobalRegionScheduler();
    RegionScheduler getRegionScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayerExact(String name);
    Player getPlayer(UUID id);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    ConsoleCommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String line);
    /** @throws IllegalArgumentException on a selector it cannot read */
    List<Entity> selectEntities(CommandSender sender, String selector);
    Entity getEntity(UUID id);
    WorldBorder createWorldBorder();
    ScoreboardManager getScoreboardManager();
    int getCurrentTick();
    double getAverageTickTime();
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    BlockData createBlockData(String data);
    Advancement getAdvancement(NamespacedKey key);
    Iterator<Advancement> advancementIterator();
    StructureManager getStructureManager();
}
