package com.syletia.seasons.core.port;

/**
 * The chat hook: given who spoke and what they said, answer whether a pending
 * prompt claimed the message.
 */
@FunctionalInterface
public interface ChatInput {
    boolean typed(PlayerId player, String text);

    /** Nobody ever captures a message. */
    ChatInput NONE = (player, text) -> false;
}
