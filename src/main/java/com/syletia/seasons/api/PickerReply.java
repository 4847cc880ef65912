/*
 * Carries the result of a picker action. done and refused build success and refusal replies that
 * never carry an id, so a reply with an id needs the canonical constructor.
 */
package com.syletia.seasons.api;

import java.util.Optional;

/**
 * The server's answer to a picker action.
 *
 * @param ok    whether the action happened
 * @param message the line to show
 * @param id    the id of what was created, when there is one
 */
public record PickerReply(boolean ok, String message, Optional<String> id) {

    public static PickerReply done(String message) {
        return new PickerReply(true, message, Optional.empty());
    }

    public static PickerReply refused(String message) {
        return new PickerReply(false, message, Optional.empty());
    }
}
