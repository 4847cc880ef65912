/*
 * Declares two stage constants with no fields or methods.
 */
package com.syletia.seasons.core.season;

public enum Stage {
    /**
     * Declared first, so its ordinal is zero and it sorts before OPEN.
     */
    FRONTIER,
    OPEN
}
