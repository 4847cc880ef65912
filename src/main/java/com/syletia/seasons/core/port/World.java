/*
 * Port over the loaded world: dimension checks, spawn, reading and batch-setting blocks, item
 * lookups, signs, chunk state and generation, and biome and stronghold queries. It also carries
 * spans of blocks as opaque byte blobs: capture pairs with restore and captureWhole with
 * placeWhole, each blob being read back by its partner method. Loading, generating, surface and
 * inhabited-time queries return futures, so their answers can arrive later.
 */
package com.syletia.seasons.core.port;

import com.syletia.seasons.core.message.Message;

import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;

/**
 * The defaults fall into two sorts. Queries answer "unknown" with empty, false, zero, 64 or the
 * string "unknown", while every span-carrying method except keepsIn throws
 * UnsupportedOperationException.
 */
public interface World {
    /** Whether the dimension exists. */
    boolean dimensionExists(String level);

    /**
     * The spawn position of the named dimension.
     */
    Position spawn(String level);

    /** Sets where players spawn. */
    void setSpawn(Position position);

    /** What the block at {@code position} is. */
    BlockInfo block(Position position);

    /** Sets many blocks to one state in a single batch. */
    void setBlocks(List<Position> positions, String type);

    /**
     * Whether id names an item; item(id) returns the item itself.
     */
    boolean isItem(String id);

    /** The item with that id, or empty when the platform defines no such item. */
    Optional<NeutralItem> item(String id);

    /** Whether the block type is a gate block. */
    boolean isGateBlock(String type);

    /** Whether the block at the position holds contents. */
    boolean holdsContents(Position position);

    /** Whether the chunk holding the position is loaded. */
    boolean isLoaded(Position position);

    /** The lowest and highest block heights of a dimension. */
    int minHeight(String dimension);

    /**
     * Together with minHeight, gives the span of block heights in a dimension.
     */
    int maxHeight(String dimension);

    /** Writes one line of a sign; false where there is no sign. */
    default boolean writeSignLine(com.syletia.seasons.core.port.Position position, int line,
            com.syletia.seasons.core.message.Message text) {
        // False by default, as though no sign stood there.
        return false;
    }

    /** Lights or darkens a sign's face; false where the block is no sign. */
    default boolean glowSign(com.syletia.seasons.core.port.Position position, boolean glowing) {
        // False by default, as though the block were no sign.
        return false;
    }

    /** How long players have been in the chunk holding the position, in ticks; zero by default. */
    default java.util.concurrent.CompletableFuture<Long> inhabited(
            com.syletia.seasons.core.port.Position position) {
        // Completes at once with 0 unless overridden, so a caller always gets a number rather than
        // a missing value.
        return java.util.concurrent.CompletableFuture.completedFuture(0L);
    }

    /**
     * A block's full state. Falling back to the type keeps a caller that does not know
     * better no worse than {@link #setBlocks blocks}.
     */
    default String blockData(Position position) {
        // Falls back to the block's type alone, so any state beyond the type is not reported
        // unless this is overridden.
        return block(position).type();
    }

    /** Replaces one block's state in place; the default goes through {@link #setBlocks}. */
    default void setBlockData(Position position, String data) {
        // A batch of one, with the whole data string passed to setBlocks as the type.
        setBlocks(List.of(position), data);
    }

    /** Plays the note block at `at`. */
    default void playNote(Position at) { }

    // -------------------------------------------------- carrying a cell's contents

    /** What the span `[min,max]` keeps, by id. */
    default List<String> keepsIn(Position min, Position max) { return List.of(); }

    /** The blocks in a span as one opaque blob, for {@link #restore} to read back. */
    default byte[] capture(Position min, Position max) { throw new UnsupportedOperationException("capture"); }

    /** Lays a span from the blob {@link #capture} gave, with `min` as the blob's origin. */
    default void restore(byte[] data, Position min) { throw new UnsupportedOperationException("restore"); }

    // -------------------------------------------------- whole spans

    /** Captures a whole span into a blob. */
    default byte[] captureWhole(Position min, Position max) { throw new UnsupportedOperationException("captureWhole"); }

    /** Places a span from a blob, landing its origin at `min` and turning it `quarterTurns` times. */
    default void placeWhole(byte[] data, Position min, Position max, int quarterTurns) { throw new UnsupportedOperationException("placeWhole"); }

    /** Empties a span for a move. */
    default void emptyForMove(Position min, Position max) { throw new UnsupportedOperationException("emptyForMove"); }

    /** The decoration in a span. */
    default List<String> decorationIn(Position min, Position max) { throw new UnsupportedOperationException("decorationIn"); }

    // ----------------------------------------------------------------- the living world

    /** The world's seed, when known. */
    default OptionalLong seed() { return OptionalLong.empty(); }

    /** The game version the world runs. */
    default String gameVersion() { return "unknown"; }

    /** The biome the generator gives a position; empty when it cannot say. */
    default Optional<String> computedBiome(String level, int x, int y, int z) { return Optional.empty(); }

    /** The nearest stronghold within `radius` of `x`, `z`, or empty when there is none. */
    default Optional<Position> nearestStronghold(String level, int x, int z, int radius) {
        // Empty by default, the same answer as "no stronghold within radius".
        return Optional.empty();
    }

    /** Whether the chunk has its terrain already, without making it. */
    default boolean chunkGenerated(String level, int chunkX, int chunkZ) { return false; }

    /** Generates the terrain for a chunk. */
    default CompletableFuture<Void> generateChunk(String level, int chunkX, int chunkZ) {
        // Completes at once without generating anything, and chunkGenerated still reports false
        // afterwards unless it is overridden too.
        return CompletableFuture.completedFuture(null);
    }

    /** The surface height at a coordinate; 64 by default. */
    default CompletableFuture<Integer> surface(String level, int x, int z) {
        // A fixed 64 for every coordinate and level unless overridden.
        return CompletableFuture.completedFuture(64);
    }

    // ---------------------------------------------------------------- the server

    /** The server's tick time, in milliseconds. */
    default double tickMillis() { return 0; }

    /** Whether a plugin is enabled here. */
    default boolean pluginEnabled(String plugin) { return false; }

    /** A dimension's world name, if known. */
    default Optional<String> worldName(String level) { return Optional.empty(); }

    /** Runs a server console command. */
    default void console(String command) { }

    /**
     * Loads the chunk holding position; the future completes once that is done.
     */
    CompletableFuture<Void> loadChunk(Position position);
}
