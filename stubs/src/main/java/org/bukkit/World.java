// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Predicate;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.boss.DragonBattle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.StructureSearchResult;

public interface World extends WorldInfo, Keyed {
    File getWorldFolder();
    Chunk getChunkAt(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);
    /** Completes with null when the chunk is not generated and {@code generate} is false. */
    CompletableFuture<Chunk> getChunkAtAsync(Location at, boolean generate);
    boolean isChunkLoaded(int x, int z);
    boolean isChunkGenerated(int x, int z);
    Block getBlockAt(int x, int y, int z);
    Block getHighestBlockAt(int x, int z, HeightMap map);
    int getHighestBlockYAt(int x, int z, HeightMap map);
    Biome getBiome(int x, int y, int z);
    Biome getComputedBiome(int x, int y, int z);
    /** Runs {@code setup} on the new entity before it is added to the world. */
    <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup);
    Collection<Entity> getNearbyEntities(BoundingBox box);
    Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter);
    Collection<Entity> getNearbyEntities(Location at, double x, double y, double z, Predicate<? super Entity> filter);
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);
    Item dropItem(Location at, ItemStack item);
    void playNote(Location at, Instrument instrument, Note note);
    Location getSpawnLocation();
    boolean setSpawnLocation(Location at);
    StructureSearchResult locateNearestStructure(Location origin, org.bukkit.generator.structure.Structure structure, int radius, boolean findUnexplored);
    DragonBattle getEnderDragonBattle();
    void save();
}
