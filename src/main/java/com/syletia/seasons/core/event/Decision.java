package com.syletia.seasons.core.event;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.Position;

import java.util.Optional;

/** What a handler tells the loader to do with the event it was shown. */
public sealed interface Decision {

    /** Let the event through untouched. */
    static Decision allow() {
        return Allow.INSTANCE;
    }

    /** Cancel the event, telling the player {@code message}. */
    static Decision deny(Message message) {
        return new Deny(Optional.of(message));
    }

    /** Let the event through, but without its drops. */
    static Decision allowWithoutDrops() {
        return AllowWithoutDrops.INSTANCE;
    }

    enum Allow implements Decision {
        INSTANCE
    }

    /** Allow, with the event's drops suppressed. */
    enum AllowWithoutDrops implements Decision {
        INSTANCE
    }

    /** Cancel the event; an empty message cancels silently. */
    record Deny(Optional<Message> message) implements Decision {
    }

    /** Set the player down at {@code to} instead of letting the event through as is. */
    record Redirect(Position to, Optional<Message> message) implements Decision {
    }
}
