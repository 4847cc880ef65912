/*
 * Maps the plugins Seasons can run beside to their feature keys and, given a test for which
 * plugins are present, lists the keys of those installed in a fixed order.
 */
package com.syletia.seasons.integrations.coexistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Knows which other plugins Seasons can act alongside, and which feature key each one maps to.
 */
public final class Coexistence {

    /** Plugin name to Seasons feature key. */
    static final Map<String, String> KNOWN = Map.of("WorldGuard", "worldguard", "CoreProtect", "coreprotect");

    private Coexistence() {
    }

    /**
     * @param installed answers "is this plugin present?"
     * @return the feature keys to advise, sorted by feature key
     */
    public static List<String> advisories(Predicate<String> installed) {
        List<String> out = new ArrayList<>();
        // Sorting by value before filtering gives an order that does not depend on Map.of
        // iteration: with both plugins present the result is [coreprotect, worldguard], and with
        // neither it is empty.
        KNOWN.entrySet().stream().sorted(Map.Entry.comparingByValue())
                .filter(e -> installed.test(e.getKey()))
                .forEach(e -> out.add(e.getValue()));
        return out;
    }
}
