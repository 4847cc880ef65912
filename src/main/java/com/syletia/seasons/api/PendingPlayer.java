package com.syletia.seasons.api;

/** A player waiting on something for the given season. */
public record PendingPlayer(PlayerName player, int season) {}
