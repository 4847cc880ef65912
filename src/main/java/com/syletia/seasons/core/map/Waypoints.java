package com.syletia.seasons.core.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The configured named places: named sets of {@link Waypoint waypoints} read from
 * {@code markers.yml}.
 *
 * <p>Immutable and sorted: sets are ordered by set name, and the waypoints within a set
 * are sorted case-insensitively by name.
 */
public record Waypoints(Map<String, List<Waypoint>> sets) {

    /** No marker sets configured. */
    public static final Waypoints NONE = new Waypoints(Map.of());

    /** A lower-kebab set name of at most 32 characters. */
    public static final Pattern SET = Pattern.compile("[a-z0-9][a-z0-9-]{0,31}");

    /** Longest accepted marker name, in characters. */
    public static final int MAX_NAME = 64;

    /** Whether a name is acceptable for a marker: not blank, not longer than
     * {@link #MAX_NAME}, and without leading or trailing whitespace. */
    public static boolean validName(String name) {
        return !name.isBlank()
                && name.length() <= MAX_NAME
                && name.equals(name.strip());
    }

    /** Copies the sets into a sorted, unmodifiable map, each set's waypoints sorted
     * case-insensitively by name. */
    public Waypoints {
        Map<String, List<Waypoint>> sorted = new TreeMap<>();
        sets.forEach((set, waypoints) -> {
            List<Waypoint> named = new ArrayList<>(waypoints);
            named.sort(Comparator.comparing(w -> key(w.name())));
            sorted.put(set, List.copyOf(named));
        });
        sets = Collections.unmodifiableMap(sorted);
    }

    /** The waypoint a set carries under {@code name} (case-insensitively), if any. */
    public Optional<Waypoint> find(String set, String name) {
        return sets.getOrDefault(set, List.of()).stream()
                .filter(w -> key(w.name()).equals(key(name)))
                .findFirst();
    }

    /** The case-insensitive comparison key of a name. */
    public static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
