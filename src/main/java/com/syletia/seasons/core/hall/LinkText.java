/*
 * Filters formatting tags in player-written link text. Only tags that the given palette names are
 * kept, line breaks become spaces, and the result is cut to a fixed length. It can also strip
 * every tag, whatever the palette.
 */
package com.syletia.seasons.core.hall;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LinkText {

    /**
     * Matches any angle-bracket tag whose body starts with a letter, underscore or '#'; group 1
     * holds a closing slash, group 2 a '!', and group 3 the body with any ':' arguments.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)(!?)([a-zA-Z_#][^<>]*)>");

    private static final Set<String> COLOURS = Set.of(
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "grey", "dark_gray", "dark_grey", "blue", "green", "aqua", "red", "light_purple", "yellow",
            "white");

    private static final Set<String> DECORATIONS = Set.of(
            "bold", "b", "italic", "i", "em", "underlined", "u", "strikethrough", "st", "obfuscated", "obf");

    public static final int MAX_LINE = 120;

    private LinkText() {}

    public static String clean(String text, List<String> palette) {
        String previous;
        do {
            previous = text;
            Matcher matcher = TAG.matcher(text);
            StringBuilder out = new StringBuilder();
            // Keep only tags the palette allows; drop the rest.
            while (matcher.find()) {
                String body = matcher.group(3);
                // Kept tags are quoted because appendReplacement would otherwise read '$' or '\' in
                // the tag text as group references.
                matcher.appendReplacement(out, allowed(body, palette)
                        ? Matcher.quoteReplacement(matcher.group())
                        : "");
            }
            matcher.appendTail(out);
            text = out.toString();
        } while (!text.equals(previous));
        String cleaned = text.replace("\n", " ");
        // The limit counts characters of the kept tags too, so for example 130 characters
        // including tags end up as the first 120.
        return cleaned.length() > MAX_LINE ? cleaned.substring(0, MAX_LINE) : cleaned;
    }

    /**
     * Only the tag name before the first ':' is checked, lowercased and trimmed, so "<Color:red>"
     * is tested as "color" and "<#ff0000>" passes as a hex colour when the palette has "color".
     */
    static boolean allowed(String body, List<String> palette) {
        int colon = body.indexOf(':');
        String name = (colon < 0 ? body : body.substring(0, colon)).toLowerCase(java.util.Locale.ROOT).trim();
        if (palette.contains("color") && (COLOURS.contains(name)
                || name.startsWith("#")
                || name.equals("color")
                || name.equals("colour")
                || name.equals("c"))) {
            return true;
        }
        if (palette.contains("decorations") && DECORATIONS.contains(name)) return true;
        if (palette.contains("shadow_color") && name.equals("shadow")) return true;
        return switch (name) {
            case "gradient" -> palette.contains("gradient");
            case "rainbow" -> palette.contains("rainbow");
            case "reset" -> palette.contains("reset");
            default -> false;
        };
    }

    /**
     * Removes every tag-shaped match, whatever the palette allows.
     */
    public static String plain(String text) {
        String previous;
        do {
            previous = text;
            text = TAG.matcher(text).replaceAll("");
        } while (!text.equals(previous));
        return text;
    }
}
