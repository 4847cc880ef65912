package com.syletia.seasons.api;

import java.time.Instant;
import java.util.Optional;

/** One live hall cell and its owner's status. */
public record LiveCell(
        int season,
        String gallery,
        String cell,
        PlayerName owner,
        String status,
        Optional<Instant> lastSeen) {}
