/*
 * Describes an audit-log request whose three Optional fields must never be null. last builds the
 * simplest form, with no cursor and no filters.
 */
package com.syletia.seasons.api;

import java.util.Objects;
import java.util.Optional;

/**
 * A request for a page of the audit log, optionally from a cursor and
 * filtered by kind of action and player.
 *
 * @param count how many entries to return
 * @param before the {@link AuditPage#next() cursor} from an earlier page,
 *               or empty for the first page
 * @param kind the action to filter by, empty for everything
 * @param player the player to filter by, empty for everyone
 */
public record AuditQuery(int count, Optional<String> before, Optional<String> kind, Optional<String> player) {

    /**
     * Absence is written as Optional.empty(), so a null here throws NullPointerException at
     * construction; count is not checked.
     */
    public AuditQuery {
        Objects.requireNonNull(before);
        Objects.requireNonNull(kind);
        Objects.requireNonNull(player);
    }

    /** The first {@code count} entries, unfiltered. */
    public static AuditQuery last(int count) {
        // An empty cursor means the first page, as the before parameter describes.
        return new AuditQuery(count, Optional.empty(), Optional.empty(), Optional.empty());
    }
}
