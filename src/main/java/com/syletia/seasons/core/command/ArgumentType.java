package com.syletia.seasons.core.command;

/**
 * What a parameter of a command accepts.
 *
 * <p>A {@link #integer(int, int)} accepts the numbers between its limits.
 */
public sealed interface ArgumentType {

    record IntegerArgument(int min, int max) implements ArgumentType {
    }
    record WordArgument() implements ArgumentType {
    }

    record IdArgument() implements ArgumentType {
    }

    record GreedyArgument() implements ArgumentType {
    }

    static ArgumentType integer(final int min, final int max) {
        return new IntegerArgument(min, max);
    }

    static ArgumentType word() {
        return new WordArgument();
    }

    static ArgumentType id() {
        return new IdArgument();
    }

    static ArgumentType greedy() {
        return new GreedyArgument();
    }

}
