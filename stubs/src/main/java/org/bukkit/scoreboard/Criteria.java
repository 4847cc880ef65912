// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.scoreboard;

/** A scoreboard criterion, by its name. */
public record Criteria(String getName) {
    public static final Criteria DEATH_COUNT = new Criteria("deathCount");
}
