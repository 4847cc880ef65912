/*
 * Port for spawning and sweeping floating text, item displays, figures and invisible hitboxes,
 * each stamped with a tag so that tagged and removeTagged can find them within a cuboid. Every
 * spawn returns a UUID, which the caller keeps and later hands to remove, scaleText, wears or
 * drawnAs. The overloads taking a scale, a fixed flag or a LinkLook each fall back to a plainer
 * overload. A platform that implements only the abstract methods therefore still shows the text,
 * but without that styling.
 */
package com.syletia.seasons.core.port;

import com.syletia.seasons.core.message.Message;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Floating text and display entities, carrying the seasons' own tags so they can be swept. */
public interface Displays {
    /**
     * @return the display's id
     */
    UUID spawnText(Position position, Message text, String tag);

    /**
     * Like {@link #spawnText} but shown to one player alone.
     *
     * @return the viewer's display, or empty when the platform cannot show one per player
     */
    Optional<UUID> spawnTextFor(PlayerId viewer, Position position, Message text, String tag);

    /** {@link #spawnTextFor} with a scale, fixed or turning to face the viewer. */
    default Optional<UUID> spawnTextFor(PlayerId viewer, Position position, Message text, String tag, double scale,
            boolean fixed) {
        // Scale and fixed are dropped here, so a platform that does not override this shows the
        // plain per-player text.
        return spawnTextFor(viewer, position, text, tag);
    }

    /**
     * {@link #spawnText} with a scale, fixed or turning to face whoever looks.
     */
    default UUID spawnText(Position position, Message text, String tag, double scale) {
        // The scale is ignored by default, giving the same display as the three-argument
        // spawnText.
        return spawnText(position, text, tag);
    }

    /**
     * This drops fixed and passes on to the scale overload, so a platform that overrides only that
     * overload still gets the scale from here.
     */
    default UUID spawnText(Position position, Message text, String tag, double scale, boolean fixed) {
        return spawnText(position, text, tag, scale);
    }

    /** Rescales a display already on screen, without respawning it. */
    default boolean scaleText(UUID display, double scale) { return false; }

    /** What a written link looks like: how big it stands, what it turns to, and how it reads in the dark. */
    record LinkLook(double scale, String billboard, int background, boolean shadow, boolean fullBright) {}

    /** {@link #spawnText} styled as a link by a {@link LinkLook}. */
    default UUID spawnLinkText(Position position, Message text, String tag, LinkLook look) {
        // Only look.scale() reaches the display by default; billboard, background, shadow and
        // fullBright go unused unless this is overridden.
        return spawnText(position, text, tag, look.scale());
    }

    /**
     * An invisible interaction box standing at `position`. An id even when the platform
     * has no such thing, so the caller has one path rather than a special case.
     */
    default UUID spawnHitbox(Position position, double width, double height, String tag) {
        // The default spawns nothing and returns a new random id on each call.
        return UUID.randomUUID();
    }

    /** Spawns a figure. */
    UUID spawnFigure(Figure figure);

    /** Spawns a display of an item. */
    UUID spawnItem(Position at, NeutralItem item, String tag);

    /**
     * Takes away the display or figure with that id.
     */
    void remove(UUID id);

    /**
     * The tagged displays inside the cuboid from min to max, each reported with its id, tag and
     * position.
     */
    List<Shown> tagged(Position min, Position max);

    /** Whether the display still wears `equipment`. */
    boolean wears(UUID display, List<java.util.Optional<NeutralItem>> equipment);

    /** Whether the display still stands as the given kind and, for a mannequin, pose. */
    boolean drawnAs(UUID display, Figure.Kind kind, java.util.Optional<String> pose);

    /** Removes the tagged displays inside a cuboid, returning how many went. */
    int removeTagged(Position min, Position max, String tag);

    /**
     * One tagged display as tagged() reports it: the id that remove accepts, its tag, and where it
     * stands.
     */
    record Shown(UUID id, String tag, Position at) {
    }

    /** Shows `viewer` a preview of a figure. */
    default void preview(PlayerId viewer, java.util.Optional<Figure> figure) {
    }

    /** Shows `viewer` outlined boxes that only this viewer can see. */
    default void outline(PlayerId viewer, java.util.List<Outline> markers) {
    }

    /** One outlined box; `kind` names its style and is one of {@link #KINDS}. */
    record Outline(Position min, Position max, String kind, java.util.Optional<String> label) {

        /** Every style a marker may ask for. */
        public static final java.util.List<String> KINDS = java.util.List.of("hub", "gallery", "cell", "focus", "gate", "entry", "exit", "link", "selection", "preview", "landing", "point", "figure", "archive", "plaque", "trophy", "egg", "face", "ghost", "bad");
    }
}
