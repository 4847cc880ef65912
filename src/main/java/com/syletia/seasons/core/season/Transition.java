package com.syletia.seasons.core.season;

/** The outcome of a requested change: a new state, or a refusal. */
public sealed interface Transition {

    record Changed(SeasonState state) implements Transition {
    }

    /** Said by a language key, not a reason: there is no translating here. */
    record Refused(String messageKey) implements Transition {
    }
}
