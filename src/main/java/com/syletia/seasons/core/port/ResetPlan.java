package com.syletia.seasons.core.port;

/** The season-boundary reset rules. */
public record ResetPlan(boolean xp, boolean effects, boolean respawnPoint, boolean credits) { }
