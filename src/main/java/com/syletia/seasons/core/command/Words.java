package com.syletia.seasons.core.command;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The words of one argument line, split on any amount of whitespace.
 */
public final class Words {

    private Words() {
    }

    private static final Pattern SPACE = Pattern.compile("\\s+");

    /**
     * The words of {@code line}, or nothing for a blank one.
     */
    public static List<String> of(String line) {
        return SPACE.splitAsStream(line.trim()).filter(word -> !word.isEmpty()).toList();
    }
}
