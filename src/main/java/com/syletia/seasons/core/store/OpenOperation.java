package com.syletia.seasons.core.store;

import com.syletia.seasons.core.port.PlayerId;

import java.util.List;
import java.util.Optional;

/**
 * An operation the journal left open: its start entry and every step since.
 */
public record OpenOperation(Operation operation, Optional<PlayerId> player,
                            int season, List<JournalEntry> steps) {

    public OpenOperation {
        steps = List.copyOf(steps);
        if (steps.isEmpty()) {
            throw new IllegalArgumentException("An open operation has at least its start entry");
        }
    }

    /** See {@link Operation#instance}. */
    public String instance() {
        return operation.instance(steps.getFirst());
    }

    public JournalEntry lastStep() {
        return steps.getLast();
    }

}
