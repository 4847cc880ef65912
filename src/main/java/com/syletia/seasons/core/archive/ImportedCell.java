package com.syletia.seasons.core.archive;

import com.syletia.seasons.core.port.NeutralItem;
import com.syletia.seasons.core.port.Position;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * What an import read from a gallery cell: the armour stand and what it wore, the containers slot for
 * slot, the item frames and what they held, and the signs.
 */
public record ImportedCell(
    String gallery,
    String cell,
    Optional<ImportedCell.Stand> stand,
    List<ImportedCell.Container> containers,
    List<ImportedCell.Frame> frames,
    List<String> signs
) {

    public ImportedCell {
        containers = List.copyOf(containers);
        frames = List.copyOf(frames);
        signs = List.copyOf(signs);
    }

    /** The names of a stand's equipment positions, in list order. */
    public static final List<String> EQUIPMENT = List.of("head", "chest", "legs", "feet", "mainhand", "offhand");

    public record Stand(Position at, List<Optional<NeutralItem>> equipment, Map<String, Object> properties) {
        public Stand { equipment = List.copyOf(equipment); properties = Map.copyOf(properties); }
    }

    public record Container(Position block, String type, List<Optional<NeutralItem>> slots) {
        public Container { slots = List.copyOf(slots); }
    }

    /** An item frame and what it holds; empty when the frame holds nothing. */
    public record Frame(Position at, Optional<NeutralItem> item, Map<String, Object> properties) {
        public Frame { properties = Map.copyOf(properties); }
    }

    /** Every item the cell held: the stand's equipment, the containers' slots and the frames' items. */
    public List<NeutralItem> items() {
        return Stream.of(
                stand.stream().flatMap(s -> s.equipment().stream()),
                containers.stream().flatMap(c -> c.slots().stream()),
                frames.stream().map(Frame::item))
            .flatMap(s -> s).flatMap(Optional::stream).toList();
    }
}
