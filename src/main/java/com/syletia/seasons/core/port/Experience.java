package com.syletia.seasons.core.port;

/** A player's experience as the core sees it: the level and bar as shown, plus
 * the running total. */
public record Experience(int level, float progress, int total) {

    public static final Experience NONE = new Experience(0, 0.0f, 0);
}
