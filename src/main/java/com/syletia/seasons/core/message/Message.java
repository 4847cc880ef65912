package com.syletia.seasons.core.message;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A message to show someone: a template, its placeholder values and its template in each translated locale.
 */
public record Message(String template, Map<String, String> placeholders, Map<String, String> translations) {

    public Message {
        placeholders = Map.copyOf(placeholders);
        translations = Map.copyOf(translations);
    }

    /** An untranslated message. */
    public Message(String template, Map<String, String> placeholders) {
        this(template, placeholders, Map.of());
    }

    /**
     * The message in a locale such as {@code de_DE}: its translation for {@code de_de}, else for {@code de},
     * else this message.
     */
    public Message in(String locale) {
        String wanted = locale.toLowerCase(Locale.ROOT);
        String translated = translations.getOrDefault(wanted, translations.get(wanted.split("_")[0]));
        return translated == null ? this : new Message(translated, placeholders);
    }

    /** A message with nothing to substitute. */
    public static Message of(String template) {
        return new Message(template, Map.of());
    }

    /**
     * The messages joined into one, separated by {@code <newline>}. Each message's
     * placeholders are renamed by its position so equal names in different lines do not
     * collide.
     */
    public static Message lines(List<Message> messages) {
        StringBuilder template = new StringBuilder();
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < messages.size(); i++) {
            var message = messages.get(i);
            String line = message.template();
            for (var placeholder : message.placeholders().entrySet()) {
                String renamed = "l" + i + "_" + placeholder.getKey();
                line = line.replace("<" + placeholder.getKey() + ">", "<" + renamed + ">");
                values.put(renamed, placeholder.getValue());
            }
            if (i > 0) {
                template.append("<newline>");
            }
            template.append(line);
        }
        return new Message(template.toString(), values);
    }

}
