// Stand-in for Mojang's brigadier (no registry serves it here): a small working command tree.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.jspecify.annotations.Nullable;

/**
 * Runs and completes command lines (without the slash) against the tree under its root. A word that names a
 * literal child takes that child; otherwise the argument children are tried in order, backtracking on failure.
 * Children the source may not use are invisible.
 */
public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, source -> true);

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments) {}

    public LiteralCommandNode<S> getRoot() { return root; }

    /** Adds the node under its name and each alias, each also as {@code namespace:label}; gives the labels. */
    public Set<String> register(LiteralCommandNode<S> node, String namespace, Collection<String> aliases) {
        // Brigadier's own register takes a literal builder and returns the built node, whereas
        // this one takes a built node and also adds each alias and a namespace:label copy that
        // share the original's children.
        Set<String> labels = new LinkedHashSet<>();
        List<String> names = new ArrayList<>(List.of(node.getLiteral()));
        names.addAll(aliases);
        for (String label : names) {
            for (String name : List.of(label, namespace + ":" + label)) {
                LiteralCommandNode<S> copy = name.equals(node.getLiteral()) ? node : new LiteralCommandNode<>(name, node.getCommand(), node.getRequirement());
                if (copy != node) node.getChildren().forEach(copy::addChild);
                root.addChild(copy);
                labels.add(name);
            }
        }
        return labels;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parse(root, new StringReader(input), source, Map.of());
        // Brigadier reports an unknown command and a wrong argument with separate built-in
        // exceptions, whereas here any failure to reach an executable node gives this single
        // message.
        if (parsed == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return parsed.node().getCommand().run(new CommandContext<>(source, input, parsed.arguments()));
    }

    private @Nullable Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) {
        if (!reader.canRead()) return node.getCommand() == null ? null : new Parsed<>(node, arguments);
        if (node != root) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        for (CommandNode<S> child : candidates(node, reader, source)) {
            reader.setCursor(start);
            Map<String, Object> next = read(child, reader, arguments, start);
            Parsed<S> found = next == null ? null : parse(child, reader, source, next);
            if (found != null) return found;
        }
        return null;
    }

    /** The arguments with the child's value added, or null if the child does not read a whole word here. */
    private static <S> @Nullable Map<String, Object> read(CommandNode<S> child, StringReader reader, Map<String, Object> arguments, int start) {
        try {
            Object value = child.parse(reader);
            if (reader.getCursor() == start || reader.canRead() && reader.peek() != ' ') return null;
            if (!(child instanceof ArgumentCommandNode)) return arguments;
            Map<String, Object> next = new HashMap<>(arguments);
            next.put(child.getName(), value);
            return next;
        } catch (CommandSyntaxException e) {
            return null;
        }
    }

    private List<CommandNode<S>> candidates(CommandNode<S> node, StringReader reader, S source) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        return (literal instanceof LiteralCommandNode ? List.of(literal) : node.getChildren().stream()
            .filter(ArgumentCommandNode.class::isInstance).toList()).stream().filter(c -> c.canUse(source)).toList();
    }

    /** Completions for the last, partly typed word of the line. */
    public Suggestions suggest(String input, S source) {
        // Completion works synchronously here, unlike brigadier's getCompletionSuggestions, which
        // takes ParseResults and returns a CompletableFuture.
        List<Suggestions.Suggestion> found = new ArrayList<>();
        suggest(root, new StringReader(input), source, Map.of(), found);
        return new Suggestions(found.stream().distinct()
            .sorted(Comparator.comparing(Suggestions.Suggestion::text, String.CASE_INSENSITIVE_ORDER)).toList());
    }

    private void suggest(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, List<Suggestions.Suggestion> found) {
        if (node != root) reader.skip();
        int start = reader.getCursor();
        for (CommandNode<S> child : candidates(node, reader, source)) {
            reader.setCursor(start);
            Map<String, Object> next = read(child, reader, arguments, start);
            if (next != null && reader.canRead()) {
                suggest(child, reader, source, next, found);
                return;
            }
        }
        CommandContext<S> context = new CommandContext<>(source, reader.getString(), arguments);
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                found.addAll(child.listSuggestions(context, new SuggestionsBuilder(reader.getString(), start)).join().list());
            } catch (CommandSyntaxException e) {
                // no completions from this child
            }
        }
    }
}
