/*
 * Turns core Message objects into Adventure components with MiniMessage. Click arguments are first
 * filled and checked by clicks. The resulting template is then deserialized with each placeholder
 * registered as an unparsed tag, so its value shows as literal text.
 */
package com.syletia.seasons.paper;

import com.syletia.seasons.core.message.Message;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class PaperText {

    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    // Players get the message in their own locale.
    Component render(final Message message, final CommandSender reader) {
        return reader instanceof Player player
                ? render(message.in(player.locale().toString()))
                : render(message);
    }

    Component render(final Message message) {
        final var resolvers = TagResolver.builder();
        // Outside click arguments, placeholder values go in unparsed, so tags inside a value are
        // not interpreted.
        message.placeholders().forEach((name, value) -> resolvers.resolver(
                Placeholder.unparsed(name, value)));

        return miniMessage.deserialize(clicks(message), resolvers.build());
    }

    /**
     * Matches only single-quoted arguments with a lowercase action name; group 1 is the action and
     * group 2 the argument.
     */
    private static final Pattern CLICK = Pattern.compile("<click:([a-z_]+):'([^']*)'>");
    /**
     * Allows letters, digits, space and a few punctuation marks, up to 512 characters, with no
     * quote or angle bracket.
     */
    private static final Pattern SAFE = Pattern.compile("[A-Za-z0-9_:./,~ =-]{0,512}");

    // Fills placeholders inside click arguments; if any filled value has characters outside the
    // safe set, the click is replaced by an empty suggest_command so no extra tags can be injected.
    static String clicks(final Message message) {
        final var click = CLICK.matcher(message.template());
        final var out = new StringBuilder();
        while (click.find()) {
            // For example, "<click:run_command:'/warp <name>'>" with name "spawn" becomes "/warp
            // spawn", while a name containing a quote fails SAFE and makes the whole click empty.
            var argument = click.group(2);
            var safe = true;
            for (final var value : message.placeholders().entrySet()) {
                final var mark = "<" + value.getKey() + ">";
                if (argument.contains(mark)) {
                    safe = safe && SAFE.matcher(value.getValue()).matches();
                    argument = argument.replace(mark, value.getValue());
                }
            }
            // quoteReplacement stops a "$" or "\" in the filled argument from being read as a
            // group reference by appendReplacement.
            click.appendReplacement(out, Matcher.quoteReplacement(safe
                    ? "<click:" + click.group(1) + ":'" + argument + "'>"
                    : "<click:suggest_command:''>"));
        }

        // appendTail adds the text after the last click, so a template with no clicks comes back
        // unchanged.
        return click.appendTail(out).toString();
    }
}
