package com.syletia.seasons.core.season;

import com.syletia.seasons.core.port.PlayerId;

import java.time.Instant;

/**
 * The first player in a season to reach something: {@code key} is an advancement {@code advancement:<id>}, an item
 * {@code item:<id>}, the dimension keys {@code nether} and {@code end}, or {@code dragon}; {@code label} is the
 * advancement's title or the item's name (empty for the flat keys); {@code name} is the player's name as shown.
 */
public record SeasonFirst(int season, String key, String label, PlayerId player, String name, Instant at) {
}
