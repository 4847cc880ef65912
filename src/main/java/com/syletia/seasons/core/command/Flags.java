package com.syletia.seasons.core.command;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reads an argument line made only of flags, each of them one of the words a command allows.
 */
public final class Flags {

    private Flags() {
    }

    /** The outcome of reading a line of flags. */
    public sealed interface Parsed {

        /** The flags read off the line. */
        record Ok(Set<String> flags) implements Parsed {

            public Ok {
                flags = Set.copyOf(flags);
            }

            /** Whether this flag was given. */
            public boolean has(String flag) {
                return this.flags.contains(flag);
            }
        }

        /** The first word on the line that isn't an allowed flag. */
        record Unknown(String word) implements Parsed {
        }
    }

    private static final Pattern WORDS = Pattern.compile("\\s+");

    /**
     * Read every word of {@code line} as a flag from {@code allowed}; an absent or blank line has
     * no flags.
     *
     * <p>Stops at the first word that isn't allowed and reports it.
     */
    public static Parsed parse(Optional<String> line, Set<String> allowed) {
        var flags = new LinkedHashSet<String>();
        for (var word : WORDS.splitAsStream(line.orElse("").trim()).toList()) {
            if (word.isEmpty()) {
                continue;
            }
            if (!allowed.contains(word)) {
                return new Parsed.Unknown(word);
            }
            flags.add(word);
        }
        return new Parsed.Ok(flags);
    }
}
