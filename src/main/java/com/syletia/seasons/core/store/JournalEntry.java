package com.syletia.seasons.core.store;

import com.syletia.seasons.core.port.PlayerId;

import java.time.Instant;
import java.util.Optional;

/**
 * One line of the journal: an operation's start, step or done marker.
 *
 * @param sequence increasing, starting at 1
 * @param payloadHash a single word naming the operation's payload
 */
public record JournalEntry(long sequence, Instant time, JournalKind kind,
                           Optional<PlayerId> player, int season, String payloadHash) {
}
