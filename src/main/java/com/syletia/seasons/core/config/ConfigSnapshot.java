/*
 * Bundles every part of the loaded configuration into one value that readers share. The compact
 * constructor makes unmodifiable copies, so later changes to the caller's maps and lists do not
 * show through. Each shorter constructor chains one step toward the canonical one, filling the
 * dropped component with an empty or NONE default. The with… methods build a modified copy and
 * pass it back through the canonical constructor, so every derived snapshot gets the same copying
 * and ordering.
 */
package com.syletia.seasons.core.config;

import com.syletia.seasons.core.hall.Gallery;
import com.syletia.seasons.core.hall.HallLayout;
import com.syletia.seasons.core.map.Waypoints;
import com.syletia.seasons.core.message.Messages;
import com.syletia.seasons.core.port.Position;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * A complete, immutable configuration. A reload builds one of these and then
 * swaps it in; it is never modified in place.
 *
 * <p>{@code seasons} is keyed by season number and {@code galleries} by id, the
 * latter kept in id order.
 *
 * <p>{@code galleriesLeftOut} reports, by gallery id, the problems for which a
 * gallery definition was left out.
 */
public record ConfigSnapshot(
        SeasonsConfig config,
        Messages messages,
        Secrets secrets,
        Map<Integer, SeasonFile> seasons,
        Map<String, Gallery> galleries,
        Map<String, List<ConfigProblem>> galleriesLeftOut,
        Waypoints waypoints,
        // The markers that did not resolve.
        List<ConfigProblem> markersLeftOut,
        // Every leaf of config.yml, path → value, in the file's order.
        Map<String, String> settings,
        // HallLayout.NONE when there is no hall.
        HallLayout hall,
        List<ConfigProblem> hallLeftOut) {

    /**
     * List.copyOf and Map.copyOf reject null elements, keys and values with NullPointerException.
     * galleries and galleriesLeftOut go through a TreeMap, so they iterate in natural string order
     * of ids: b, a, c becomes a, b, c. settings goes through a LinkedHashMap and keeps the
     * caller's insertion order. seasons keeps no particular order.
     */
    public ConfigSnapshot {
        hallLeftOut = List.copyOf(hallLeftOut);
        seasons = Map.copyOf(seasons);
        galleries = Collections.unmodifiableMap(new TreeMap<>(galleries));
        galleriesLeftOut = Collections.unmodifiableMap(new TreeMap<>(galleriesLeftOut));
        markersLeftOut = List.copyOf(markersLeftOut);
        settings = Collections.unmodifiableMap(new LinkedHashMap<>(settings));
    }

    /** Without a hall layout. */
    public ConfigSnapshot(
            SeasonsConfig config, Messages messages, Secrets secrets,
            Map<Integer, SeasonFile> seasons, Map<String, Gallery> galleries,
            Map<String, List<ConfigProblem>> galleriesLeftOut, Waypoints waypoints,
            List<ConfigProblem> markersLeftOut, Map<String, String> settings) {
        // The chain ends here: no hall means HallLayout.NONE and no hall problems.
        this(config, messages, secrets, seasons, galleries, galleriesLeftOut, waypoints,
                markersLeftOut, settings, HallLayout.NONE, List.of());
    }

    /** Without settings. */
    public ConfigSnapshot(
            SeasonsConfig config, Messages messages, Secrets secrets,
            Map<Integer, SeasonFile> seasons, Map<String, Gallery> galleries,
            Map<String, List<ConfigProblem>> galleriesLeftOut, Waypoints waypoints,
            List<ConfigProblem> markersLeftOut) {
        this(config, messages, secrets, seasons, galleries, galleriesLeftOut, waypoints,
                markersLeftOut, Map.of());
    }

    /** Without marker problems. */
    public ConfigSnapshot(
            SeasonsConfig config, Messages messages, Secrets secrets,
            Map<Integer, SeasonFile> seasons, Map<String, Gallery> galleries,
            Map<String, List<ConfigProblem>> galleriesLeftOut, Waypoints waypoints) {
        this(config, messages, secrets, seasons, galleries, galleriesLeftOut, waypoints, List.of());
    }

    /** Without waypoints. */
    public ConfigSnapshot(
            SeasonsConfig config, Messages messages, Secrets secrets,
            Map<Integer, SeasonFile> seasons, Map<String, Gallery> galleries,
            Map<String, List<ConfigProblem>> galleriesLeftOut) {
        this(config, messages, secrets, seasons, galleries, galleriesLeftOut, Waypoints.NONE);
    }

    /** Without left-out galleries. */
    public ConfigSnapshot(
            SeasonsConfig config, Messages messages, Secrets secrets,
            Map<Integer, SeasonFile> seasons, Map<String, Gallery> galleries) {
        this(config, messages, secrets, seasons, galleries, Map.of());
    }

    /**
     * Shortest form: seasons only, with every other component defaulted through the chain above.
     */
    public ConfigSnapshot(
            SeasonsConfig config,
            Messages messages,
            Secrets secrets,
            Map<Integer, SeasonFile> seasons) {
        this(config, messages, secrets, seasons, Map.of());
    }

    /** Whether any gallery or hall definition was left out. */
    public boolean anyGalleryLeftOut() {
        // Hall problems count too, so this is true even when every gallery loaded but the hall did
        // not.
        return !galleriesLeftOut.isEmpty() || !hallLeftOut.isEmpty();
    }

    /** Whether {@code at} is inside the hub, the display area, or a gallery. */
    public boolean inHall(Position at) {
        // The hub and display area are tested on the hall layout first. Galleries are scanned
        // last, in id order, stopping at the first that contains at.
        return hall.inHub(at)
                || hall.inDisplayArea(at)
                || galleries.values().stream().anyMatch(g -> g.contains(at));
    }

    /** The same snapshot with the hall layout swapped. */
    public ConfigSnapshot withHall(HallLayout next) {
        // Every other component passes through unchanged, including hallLeftOut, so the previous
        // hall's problems stay.
        return new ConfigSnapshot(config, messages, secrets, seasons, galleries,
                galleriesLeftOut, waypoints, markersLeftOut, settings, next, hallLeftOut);
    }

    /** The same snapshot with one season swapped in. */
    public ConfigSnapshot withSeason(int number, SeasonFile file) {
        // Copied into a mutable map so that put can replace an existing number; the canonical
        // constructor then freezes it again.
        Map<Integer, SeasonFile> next = new HashMap<>(seasons);
        next.put(number, file);
        return new ConfigSnapshot(config, messages, secrets, next, galleries, galleriesLeftOut,
                waypoints, markersLeftOut, settings, hall, hallLeftOut);
    }

    /** The season {@code season}, if its file is loaded. */
    public Optional<SeasonFile> season(int season) {
        // A number with no loaded file gives empty rather than null.
        return Optional.ofNullable(seasons.get(season));
    }

    /** The gallery {@code id}, if one is defined. */
    public Optional<Gallery> gallery(String id) {
        return Optional.ofNullable(galleries.get(id));
    }

    /** All configured galleries, in id order. */
    public Collection<Gallery> allGalleries() {
        // The returned view cannot be modified, because the map was wrapped unmodifiable.
        return galleries.values();
    }

    /** The same snapshot with {@code id} removed. */
    public ConfigSnapshot withoutGallery(String id) {
        // Removing an absent id leaves galleries as they were but still returns a new snapshot.
        var next = new TreeMap<>(galleries);
        next.remove(id);
        return new ConfigSnapshot(config, messages, secrets, seasons, next, galleriesLeftOut,
                waypoints, markersLeftOut, settings, hall, hallLeftOut);
    }

    /** The same snapshot with {@code gallery} added or replaced. */
    public ConfigSnapshot withGallery(Gallery gallery) {
        var next = new TreeMap<>(galleries);
        // Keyed by the gallery's own id, so a gallery with an existing id replaces the old one.
        next.put(gallery.id(), gallery);
        return new ConfigSnapshot(config, messages, secrets, seasons, next, galleriesLeftOut,
                waypoints, markersLeftOut, settings, hall, hallLeftOut);
    }
}
