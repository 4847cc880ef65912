package com.syletia.seasons.core.port;

import java.time.Duration;

/** Where a player is and what they are standing in. */
public record Presence(Position at, String biome, Duration idle, boolean vanished) { }
