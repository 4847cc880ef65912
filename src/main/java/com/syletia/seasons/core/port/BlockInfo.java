/*
 * Immutable description of a block the core reasons about: its type id plus the solid, passable,
 * bed and interactable flags.
 */
package com.syletia.seasons.core.port;

/** What the core needs to know about a block: what it is and what kind of block it is. */
public record BlockInfo(String type, boolean solid, boolean passable, boolean bed, boolean interactable) {

    /**
     * Built through the four-argument constructor, so air is non-solid, passable, no bed and not
     * interactable.
     */
    public static final BlockInfo AIR = new BlockInfo("minecraft:air", false, true, false);

    /** The common case: a block that is not interactable. */
    public BlockInfo(String type, boolean solid, boolean passable, boolean bed) {
        this(type, solid, passable, bed, false);
    }
}
