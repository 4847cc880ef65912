/*
 * Builds and reads the slash-joined tags on spawned displays: `prefix` and `toString` write
 * gallery/cell/season/kind, `parse` splits a tag back into its four parts, and `isPlaceholder`
 * checks the kind through `parse`.
 */
package com.syletia.seasons.core.hall;

import java.util.Optional;

/**
 * The tag on a spawned display entity that says what it is:
 * {@code <gallery>/<cell>/<season>/<kind>}.
 */
record DisplayTag(String gallery, String cell, int season, String kind) {

    static final String FIGURE = "figure";
    static final String PLAQUE = "plaque";
    static final String TROPHY = "trophy";

    /** The kinds of frames drawn in place of a missing display. */
    static final String PLACEHOLDER = "placeholder";
    static final String PLACEHOLDER_PLAQUE = "placeholder-plaque";

    /** Whether {@code tag} names a placeholder rather than a solid display. */
    static boolean isPlaceholder(String tag) {
        // Both placeholder kinds match by prefix; an unparseable tag counts as not a placeholder.
        return parse(tag).map(t -> t.kind().startsWith("placeholder")).orElse(false);
    }

    /** Everything one slot's tags share. */
    static String prefix(String gallery, String cell, int season) {
        return gallery + "/" + cell + "/" + season + "/";
    }

    @Override
    public String toString() {
        return prefix(gallery, cell, season) + kind;
    }

    static Optional<DisplayTag> parse(String tag) {
        // The limit of -1 keeps trailing empty parts, so "a/b/1/" gives four parts and an empty
        // kind. A slash inside a gallery or cell name gives more than four parts, and the tag is
        // rejected.
        String[] parts = tag.split("/", -1);
        if (parts.length != 4) {
            return Optional.empty();
        }
        try {
            // A season that is not an integer makes the tag not parse.
            return Optional.of(new DisplayTag(parts[0], parts[1], Integer.parseInt(parts[2]), parts[3]));
        } catch (NumberFormatException notOurs) {
            return Optional.empty();
        }
    }
}
