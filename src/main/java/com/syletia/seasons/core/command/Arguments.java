/*
 * Holds the parsed values of a command line by node name and reads them back typed, failing with
 * the argument's name when a required one is absent.
 */
package com.syletia.seasons.core.command;

import java.util.Map;
import java.util.Optional;

/** The parsed parameters of a matched command line, by the names of their nodes. */
public record Arguments(Map<String, Object> values) {

    public static final Arguments NONE = new Arguments(Map.of());

    public Arguments {
        // Map.copyOf makes the map unmodifiable and rejects null keys or values, so a missing
        // argument can only mean an absent entry.
        values = Map.copyOf(values);
    }

    public int integer(final String name) {
        return (Integer) this.require(name);
    }

    public String string(final String name) {
        return (String) this.require(name);
    }

    public Optional<String> optionalString(final String name) {
        return Optional.ofNullable((String) this.values.get(name));
    }

    private Object require(final String name) {
        final Object value = this.values.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No argument '" + name + "'");
        }
        return value;
    }

}
