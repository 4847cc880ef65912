package com.syletia.seasons.api;

import java.time.Instant;

/** One line of the audit log. */
public record AuditEntry(
        Instant time,
        String actor,
        String action,
        String target,
        String result) {}
