package com.syletia.seasons.core.port;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Reading an area's contents out of the world, emptying and filling containers,
 * and spawning stands and frames back. The scan reports everything importable
 * in a single pass, so adapters only classify.
 */
public interface Imports {

    /** Scan the area between two corners. */
    CompletableFuture<Scan> scan(Position from, Position to);

    /** Empty an inventory holder; false when that was not done. */
    boolean emptyContainer(Position block);

    /** Put items into a container at a position, overwriting its slots in
     * order; false when that was not done. */
    boolean fillContainer(Position block, List<Optional<NeutralItem>> slots);

    /** Remove an entity by id; false when that was not done. */
    boolean remove(UUID entity);

    /** Spawn a stand from its properties with equipment and return its id. */
    UUID spawnStand(Position at, Map<String, Object> properties, List<Optional<NeutralItem>> equipment);

    /** Spawn a frame from its properties with its contents and return its id. */
    UUID spawnFrame(Position at, Map<String, Object> properties, Optional<NeutralItem> item);

    /** Save the named world. */
    void saveWorld(String name);

    /** Everything importable in one area. */
    record Scan(
        List<Container> containers,
        List<Stand> stands,
        List<Frame> frames,
        /** full text per sign */
        List<String> signs,
        /** non-empty stores the other lists do not model */
        List<Other> others) {

        public Scan {
            containers = List.copyOf(containers);
            stands = List.copyOf(stands);
            frames = List.copyOf(frames);
            signs = List.copyOf(signs);
            others = List.copyOf(others);
        }
    }

    record Container(Position block, String type, List<Optional<NeutralItem>> slots) {

        public Container {
            slots = List.copyOf(slots);
        }
    }

    record Stand(UUID id, Position at, List<Optional<NeutralItem>> equipment, List<Head> heads, Map<String, Object> properties) {

        public Stand {
            equipment = List.copyOf(equipment);
            heads = List.copyOf(heads);
            properties = Map.copyOf(properties);
        }
    }

    record Head(Optional<PlayerId> owner, Optional<String> name, Optional<Skin> skin) {
    }

    record Frame(UUID id, Position at, Optional<NeutralItem> item, Map<String, Object> properties) {

        public Frame {
            properties = Map.copyOf(properties);
        }
    }

    /** A store whose contents the scan does not model: where it is, its type
     * and how many items it holds. */
    record Other(Position block, String type, int items) {
    }
}
