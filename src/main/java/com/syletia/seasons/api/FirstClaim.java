package com.syletia.seasons.api;

import java.time.Instant;

/** A community first: what was claimed, by whom, and when. */
public record FirstClaim(String key, String label, PlayerName player, Instant at) {}
