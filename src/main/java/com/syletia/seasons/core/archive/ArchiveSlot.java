package com.syletia.seasons.core.archive;

import java.util.List;
import java.util.Optional;

/**
 * Where an item sits in an archive: a section and an index within it, and for a container also the
 * slot within that container. Slots key as dotted strings (storage.17, container.2.5).
 */
public record ArchiveSlot(String section, int index, int slot) {

    public static final String STORAGE = "storage";
    public static final String ARMOUR = "armour";
    public static final String OFFHAND = "offhand";
    public static final String OVERFLOW = "overflow";
    public static final String ENDER = "ender";
    public static final String STAND = "stand";
    public static final String CONTAINER = "container";
    public static final String FRAME = "frame";

    public static final List<String> SECTIONS = List.of(STORAGE, ARMOUR, OFFHAND, OVERFLOW, ENDER,
        STAND, CONTAINER, FRAME);

    public ArchiveSlot {
        if (!SECTIONS.contains(section) || index < 0 || slot < 0)
            throw new IllegalArgumentException("No such archive slot: " + section + " " + index);
    }

    /** A slot addressed by section and index alone. */
    public static ArchiveSlot of(String section, int index) {
        return new ArchiveSlot(section, index, 0);
    }

    /** The string a machine addresses the slot by. */
    public String key() {
        return section.equals(CONTAINER) ? section + "." + index + "." + slot : section + "." + index;
    }

    /** The slot the key names; empty for a key that names no slot. */
    public static Optional<ArchiveSlot> parse(String key) {
        String[] parts = key.split("\\.", -1);
        try {
            if (parts.length == 3 && parts[0].equals(CONTAINER))
                return Optional.of(new ArchiveSlot(CONTAINER, Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
            if (parts.length == 2 && !parts[0].equals(CONTAINER))
                return Optional.of(of(parts[0], Integer.parseInt(parts[1])));
        } catch (IllegalArgumentException ignored) {
            // a number that isn't one, a section that isn't one — the key names nothing
        }
        return Optional.empty();
    }
}
