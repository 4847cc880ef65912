/*
 * Pairs one page of audit entries, made unmodifiable, with an optional cursor.
 */
package com.syletia.seasons.api;

import java.util.List;
import java.util.Optional;

/** A page of the audit log plus the cursor for the next page, if any. */
public record AuditPage(List<AuditEntry> entries, Optional<String> next) {
    public AuditPage {
        entries = List.copyOf(entries);
    }
}
