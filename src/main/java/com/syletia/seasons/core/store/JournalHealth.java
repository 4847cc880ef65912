package com.syletia.seasons.core.store;

import java.util.Optional;

/**
 * A snapshot of the journal's state.
 *
 * @param entries surviving entries
 * @param lastSequence the newest entry's sequence, zero when empty
 * @param damagedLines lines dropped on the last open — a torn tail, an unparseable line, or a crc
 *        mismatch. The file was already rewritten from the rest
 * @param lastError why the last append failed, when it did
 */
public record JournalHealth(int entries, long lastSequence, int damagedLines, Optional<String> lastError) {
}
