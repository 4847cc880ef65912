// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
}
