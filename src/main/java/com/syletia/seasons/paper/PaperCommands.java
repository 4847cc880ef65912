/*
 * Renders the command port's CommandNode tree into Brigadier builders and registers every root on
 * Paper's commands lifecycle event. Nodes become literals or typed arguments with permission
 * checks, executors and suggestions. Executors and suggesters do not hold the node they were built
 * from: at run time they look up the node again by its path of names through current. Each
 * executor gathers the values of all argument nodes on its path into an Arguments map. source
 * wraps a Bukkit CommandSender as the port's CommandSource for replies, player lookup and entity
 * selectors.
 */
package com.syletia.seasons.paper;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.syletia.seasons.core.command.ArgumentType;
import com.syletia.seasons.core.command.Arguments;
import com.syletia.seasons.core.command.CommandNode;
import com.syletia.seasons.core.command.CommandSource;
import com.syletia.seasons.core.log.DebugArea;
import com.syletia.seasons.core.log.SeasonsLog;
import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.port.Commands;
import com.syletia.seasons.core.port.PlayerId;

import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.CustomArgumentType;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.key.Key;

import org.bukkit.Bukkit;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * {@link Commands} backed by Paper's Brigadier registration. The {@link CommandNode}/
 * {@link ArgumentType} tree is rendered into Brigadier nodes, replies go through {@link PaperText},
 * and every root is registered through the plugin's lifecycle commands event.
 */
final class PaperCommands implements Commands {

    /**
     * Holds a registered root with its aliases; the aliases list is copied on register.
     */
    private record Root(CommandNode node, List<String> aliases) {}

    /**
     * Keyed by root name, so registering a name twice replaces the earlier root while keeping its
     * first insertion position.
     */
    private final Map<String, Root> roots = new LinkedHashMap<>();
    private final PaperText text;

    PaperCommands(final JavaPlugin plugin, final PaperText text) {
        this.text = text;
        // roots is read when the event fires, not when the handler is added, so every register
        // call made before then is included, and the trees are rebuilt each time the event fires.
        plugin.getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            for (final var root : this.roots.values()) {
                final var built = this.toBrigadier(root.node(), List.of(), List.of()).build();
                // Only roots that build to a literal node are registered; a root with an argument
                // type is skipped silently.
                if (built instanceof LiteralCommandNode<CommandSourceStack> literal) {
                    event.registrar().register(literal, null, root.aliases());
                }
            }
        });
    }

    @Override
    public void register(final CommandNode root, final List<String> aliases) {
        this.roots.put(root.name(), new Root(root, List.copyOf(aliases)));
    }

    /** Resolves the current node at the given path of names, or empty if any name is missing. */
    private Optional<CommandNode> current(final List<String> path) {
        // Paths built by toBrigadier always start with a root name, so getFirst has an element; a
        // root that was later removed or replaced gives empty.
        final var root = this.roots.get(path.getFirst());
        if (root == null) {
            return Optional.empty();
        }

        var node = root.node();
        for (final var name : path.subList(1, path.size())) {
            // Child names are matched exactly, and the first match wins if two children share a
            // name.
            final var child =
                node.children().stream().filter(c -> c.name().equals(name)).findFirst();
            if (child.isEmpty()) {
                return Optional.empty();
            }

            node = child.get();
        }

        return Optional.of(node);
    }

    ArgumentBuilder<CommandSourceStack, ?> toBrigadier(
        final CommandNode node, final List<CommandNode> scope, final List<String> parents) {
        final List<String> path = new ArrayList<>(parents);
        path.add(node.name());

        // node.argument() is null for a plain literal, which the case null branch turns into a
        // Brigadier literal; every argument type except literals goes through suggesting.
        final ArgumentBuilder<CommandSourceStack, ?> builder = switch (node.argument().orElse(null)) {
            case null -> io.papermc.paper.command.brigadier.Commands.literal(node.name());
            case ArgumentType.IntegerArgument integer -> this.suggesting(
                io.papermc.paper.command.brigadier.Commands.argument(
                    node.name(), IntegerArgumentType.integer(integer.min(), integer.max())), node, path);
            case ArgumentType.WordArgument word -> this.suggesting(
                io.papermc.paper.command.brigadier.Commands.argument(node.name(), StringArgumentType.word()), node, path);
            case ArgumentType.IdArgument id -> this.suggesting(
                io.papermc.paper.command.brigadier.Commands.argument(node.name(), new IdArgument()), node, path);
            case ArgumentType.GreedyArgument greedy -> this.suggesting(
                io.papermc.paper.command.brigadier.Commands.argument(
                    node.name(), StringArgumentType.greedyString()), node, path);
        };

        // Literal nodes are not added, so scope ends up holding only the nodes whose values
        // arguments() reads from the context.
        final List<CommandNode> inScope = new ArrayList<>(scope);
        if (!node.isLiteral()) {
            inScope.add(node);
        }

        // Brigadier requires hides this node and everything under it from senders that lack the
        // permission.
        node.permission().ifPresent(permission ->
            builder.requires(source -> source.getSender().hasPermission(permission)));
        if (node.action().isPresent()) {
            // Only nodes with an action get an executor, so stopping at a node without one is not
            // a complete command for Brigadier.
            builder.executes(context -> {
                SeasonsLog.debug(
                    DebugArea.COMMANDS, "{} ran /{}", context.getSource().getSender().getName(), context.getInput());
                // The action is looked up again by path, so it comes from the node registered
                // under that path when the command runs; if the path no longer resolves, nothing
                // happens and the command still returns 1.
                this.current(path).flatMap(CommandNode::action).ifPresent(
                    action -> action.run(
                        this.source(context.getSource().getSender()), PaperCommands.arguments(context, inScope)));
                return 1;
            });
        }

        for (final var child : node.children()) {
            builder.then(this.toBrigadier(child, inScope, path));
        }

        return builder;
    }

    /**
     * A node with no suggester at build time gets no suggestion provider, so changing the
     * suggester later does not add one without rebuilding the tree.
     */
    private <T> RequiredArgumentBuilder<CommandSourceStack, T> suggesting(
        final RequiredArgumentBuilder<CommandSourceStack, T> argument, final CommandNode node, final List<String> path) {
        if (node.suggester().isEmpty()) {
            return argument;
        }

        return argument.suggests((context, suggestions) -> {
            final var suggester = this.current(path).flatMap(CommandNode::suggester);
            if (suggester.isEmpty()) {
                return suggestions.buildFuture();
            }

            // Only the last space-separated word is replaced, and candidates are filtered
            // case-insensitively by that word.
            final var typed = suggestions.getRemaining();
            // For remaining text "add Ba", last is 4 and word is "ba". Candidates "bar", "Baz" and
            // "qux" then yield "bar" and "Baz", placed at start plus 4. With no space, last is 0
            // and the whole text is the word.
            final int last = typed.lastIndexOf(' ') + 1;
            final var word = typed.substring(last).toLowerCase(Locale.ROOT);
            final var offset = suggestions.createOffset(suggestions.getStart() + last);
            for (final var candidate :
                suggester.get().suggest(this.source(context.getSource().getSender()), typed)) {
                if (candidate.toLowerCase(Locale.ROOT).startsWith(word)) {
                    offset.suggest(candidate);
                }
            }

            return offset.buildFuture();
        });
    }

    /**
     * Only the argument nodes on the executing path are read, so every name passed in has a value
     * in this context.
     */
    private static Arguments arguments(
        final CommandContext<CommandSourceStack> context, final List<CommandNode> scope) {
        final Map<String, Object> values = new HashMap<>();
        for (final var argument : scope) {
            // Integer arguments are read as Integer, all others as String.
            final Class<?> type =
                argument.argument().orElseThrow() instanceof ArgumentType.IntegerArgument
                    ? Integer.class
                    : String.class;
            values.put(argument.name(), context.getArgument(argument.name(), type));
        }

        return new Arguments(values);
    }

    /**
     * Builds a new CommandSource for each execution or suggestion request, around the sender
     * Bukkit gave for it.
     */
    private CommandSource source(final CommandSender sender) {
        return new CommandSource() {
            @Override
            public Optional<PlayerId> player() {
                return sender instanceof Player player
                    ? Optional.of(new PlayerId(player.getUniqueId()))
                    : Optional.empty();
            }

            @Override
            public void reply(final Message message) {
                sender.sendMessage(PaperCommands.this.text.render(message, sender));
            }

            @Override
            public Optional<Selected> select(final String selector) {
                try {
                    final var picked = Bukkit.selectEntities(sender, selector);
                    final List<PlayerId> players = new ArrayList<>();
                    int others = 0;
                    for (final var entity : picked) {
                        if (entity instanceof Player player) {
                            players.add(new PlayerId(player.getUniqueId()));
                        } else {
                            others++;
                        }
                    }

                    return Optional.of(new Selected(players, others));
                } catch (final IllegalArgumentException invalid) {
                    return Optional.empty();
                }
            }

            @Override
            public boolean commandBlock() {
                // True only for command blocks; console and players both give false.
                return sender instanceof BlockCommandSender;
            }
        };
    }

    /**
     * A single space-delimited token, sent to clients as {@linkplain ArgumentTypes#key() a key
     * argument} but parsed as plain text.
     */
    private static final class IdArgument implements CustomArgumentType<String, Key> {
        @Override
        public String parse(final StringReader reader) {
            // Reads from the cursor up to, but not including, the next space or the end of input,
            // so "a:b c" gives "a:b" and leaves the cursor at the space. No key syntax is checked
            // on the server.
            final int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }

            return reader.getString().substring(start, reader.getCursor());
        }

        @Override
        public com.mojang.brigadier.arguments.ArgumentType<Key> getNativeType() {
            // Only the client sees this native type; the value the server reads comes from parse.
            return ArgumentTypes.key();
        }
    }

}
