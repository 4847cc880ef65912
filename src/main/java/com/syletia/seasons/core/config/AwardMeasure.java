package com.syletia.seasons.core.config;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * What an award is measured by: one of the named measures, or a statistic by its id.
 */
public sealed interface AwardMeasure {

    /**
     * The measures the config can name without typing out an id.
     */
    enum Named implements AwardMeasure {
        DEATHS("deaths"),
        TRAVELLED("travelled"),
        PLAY_TIME("play-time"),
        DIAMONDS("diamonds"),
        DRAGON("dragon"),
        FURTHEST_BUILDER("furthest-builder"),
        ADVANCEMENTS("advancements"),
        OFF("off");

        private final String text;

        Named(String text) {
            this.text = text;
        }

        @Override
        public String text() {
            return this.text;
        }
    }

    /**
     * A statistic by its {@code minecraft:} id.
     */
    record Statistic(String id) implements AwardMeasure {

        @Override
        public String text() {
            return this.id;
        }
    }

    /**
     * The word as written, so a command can echo back what was set.
     */
    String text();

    Pattern STATISTIC = Pattern.compile("minecraft:[a-z0-9_]+");

    /**
     * Read a measure the way the config can spell it; {@code false} means off.
     *
     * <p>Empty for anything neither known nor shaped like a statistic id.
     */
    static Optional<AwardMeasure> parse(String text) {
        var trimmed = text.strip().toLowerCase(Locale.ROOT);
        if (trimmed.equals("false")) {
            return Optional.of(Named.OFF);
        }
        var named = Arrays.stream(Named.values())
                .filter(value -> value.text.equals(trimmed))
                .map(value -> (AwardMeasure) value)
                .findFirst();
        if (named.isPresent()) {
            return named;
        }
        return STATISTIC.matcher(trimmed).matches()
                ? Optional.of(new Statistic(trimmed))
                : Optional.empty();
    }

    /**
     * What a measure can be written as, for a message listing the choices.
     */
    static String choices() {
        return String.join(", ", Arrays.stream(Named.values())
                .map(Named::text).toList()) + " or a statistic id such as minecraft:jump";
    }
}
