package com.syletia.seasons.api;

import java.util.UUID;

/** A player's id and name. */
public record PlayerName(UUID id, String name) {}
