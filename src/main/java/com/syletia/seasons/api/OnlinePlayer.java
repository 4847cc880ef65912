package com.syletia.seasons.api;

import java.util.Optional;
import java.util.UUID;

/**
 * One currently connected player. {@code skin} is the skin texture, when
 * known. {@code dimension} is the current dimension; {@code region} is the
 * coarse region they are in.
 */
public record OnlinePlayer(
        UUID id,
        String name,
        Optional<String> skin,
        String dimension,
        Region region,
        boolean afk) {

    /** A coarse location region. */
    public record Region(String kind, String name) {}
}
