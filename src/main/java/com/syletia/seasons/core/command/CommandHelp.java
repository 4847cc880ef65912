package com.syletia.seasons.core.command;

import com.syletia.seasons.core.message.Message;
import com.syletia.seasons.core.message.Messages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * The command help: the pages come from the same tree as the commands, and
 * what a source is not permitted to use is not listed.
 *
 * <p>A node with children and no action of its own shows the help of its path.
 * Every decorated root gets a {@value HELP} word, and behind nodes whose
 * children are all fixed words an unknown word is named and the page of the
 * path is shown.
 */
public final class CommandHelp {

    public static final String HELP = "help";

    /** The name of the catch-all argument that answers unknown subcommands. */
    static final String UNKNOWN = "subcommand";

    private final Supplier<Messages> messages;
    private final BiPredicate<CommandSource, String> permitted;
    private final BooleanSupplier hintsOn;
    // The decorated trees, by their root word
    private final Map<String, CommandNode> roots = new LinkedHashMap<>();

    // The fixed choices of an argument; by default none, and the argument is described by its keys
    private Choices choices = (path, argument) -> Optional.empty();

    public CommandHelp(final Supplier<Messages> messages, final BiPredicate<CommandSource, String> permitted,
                       final BooleanSupplier hintsOn) {
        this.messages = messages;
        this.permitted = permitted;
        this.hintsOn = hintsOn;
    }

    public void choices(final Choices choices) {
        this.choices = choices;
    }

    @FunctionalInterface
    public interface Suggestions {

        /** The suggester for the argument at the end of this path, if there is one. */
        Optional<Suggester> forArgument(List<String> path, CommandNode argument);

    }

    /** The fixed values an argument node accepts, if there are any; otherwise the help falls back to its keys. */
    @FunctionalInterface
    public interface Choices {

        Optional<List<String>> of(List<String> path, CommandNode argument);

    }

    /** Shows the help page of a path. */
    private record HelpAction(List<String> path, CommandHelp help) implements CommandAction {

        @Override
        public void run(final CommandSource source, final Arguments arguments) {
            this.help.show(source, this.path);
        }

    }

    /**
     * Decorates the tree of a command word: suggesters for its arguments, help
     * for nodes without an action of their own, a catch-all for unknown
     * subcommands, and a {@value HELP} word under the root, replacing any
     * existing one. The decorated tree is remembered for the help pages.
     */
    public CommandNode decorate(final CommandNode root, final Suggestions suggestions) {
        final CommandNode decorated = buildCommandNode(root, List.of(), List.of(), suggestions);

        // Replace any own help word with the generated one
        final List<CommandNode> children = new ArrayList<>(decorated.children());
        children.removeIf(child -> child.isLiteral() && child.name().equals(HELP));
        children.add(CommandNode.literal(HELP)
                        .executes((source, arguments) -> this.show(source, List.of(root.name())))
                        .then(CommandNode.argument("words", ArgumentType.greedy())
                                .suggests((source, rest) -> this.helpWords(source, root.name(), rest))
                                .executes((source, arguments) -> {
                                    final List<String> path = new ArrayList<>();
                                    path.add(root.name());
                                    for (final String word : Words.of(arguments.string("words"))) {
                                        if (!word.isEmpty()) {
                                            path.add(word);
                                        }
                                    }
                                    this.show(source, path);
                                })
                        )
                        .build()
        );
        final CommandNode result = decorated.withChildren(children);
        this.roots.put(root.name(), result);
        return result;
    }

    // Adds suggesters, catch-alls for unknown subcommands and help actions throughout the tree
    private CommandNode buildCommandNode(final CommandNode node, final List<String> parents, final List<String> literalParents,
                                         final Suggestions suggestions) {
        final List<String> path = new ArrayList<>(parents);
        path.add(node.name());
        final List<String> literalList = new ArrayList<>(literalParents);
        if (node.isLiteral()) {
            literalList.add(node.name());
        }
        final List<String> literals = List.copyOf(literalList);
        CommandNode next = node;
        if (!next.isLiteral() && next.suggester().isEmpty()) {
            final Optional<Suggester> found = suggestions.forArgument(List.copyOf(path), next);
            if (found.isPresent()) {
                next = next.withSuggester(found.get());
            }
        }
        final List<CommandNode> children = new ArrayList<>();
        for (final CommandNode child : next.children()) {
            children.add(this.buildCommandNode(child, path, literals, suggestions));
        }
        // Behind only fixed words, anything else typed is an unknown subcommand
        final boolean onlyLiterals = !children.isEmpty() && children.stream().allMatch(CommandNode::isLiteral);
        if (onlyLiterals) {
            final List<String> here = literals;
            children.add(CommandNode.argument(UNKNOWN, ArgumentType.greedy())
                            .executes((source, arguments) -> this.unknown(source, here, arguments.string(UNKNOWN)))
                            .build()
            );
        }
        next = next.withChildren(children);
        // A node with children but no action of its own shows its help
        if (next.action().isEmpty() && !children.isEmpty()) {
            next = next.withAction(new HelpAction(literals, this));
        }
        return next;
    }

    /** Answers a help request for the given path of fixed words. */
    public void show(final CommandSource source, final List<String> path) {
        final Messages messages = this.messages.get();
        final List<Message> lines = this.lines(source, path);
        source.reply(messages.get("help.header", "command", "/" + String.join(" ", path)));
        if (lines.isEmpty()) {
            // Nothing under this path is available to the source
            source.reply(messages.get("help.none", "command", "/" + String.join(" ", path)));
            return;
        }
        lines.forEach(source::reply);
    }

    /** Names the unknown word behind a path of fixed words and shows the page of that path. */
    private void unknown(final CommandSource source, final List<String> path, final String typed) {
        final String word = Words.of(typed).stream().findFirst().orElse("");
        source.reply(this.messages.get().get("help.unknown", "command", "/" + String.join(" ", path) + " " + word));
        this.show(source, path);
    }

    /**
     * The lines of a help page: one usage line per command group below the path
     * that the source is permitted to use, with optional trailing parts in
     * brackets, its description, and a click that suggests the fixed words.
     */
    public List<Message> lines(final CommandSource source, final List<String> path) {
        final CommandNode root = this.roots.get(path.getFirst());
        if (root == null) {
            return List.of();
        }
        // Every command path below, grouped by its fixed words
        final List<List<CommandNode>> runs = new ArrayList<>();
        this.collect(source, root, new ArrayList<>(), runs);
        final Map<String, List<List<CommandNode>>> groups = new LinkedHashMap<>();
        for (final List<CommandNode> run : runs) {
            final List<String> literals = run.stream().filter(CommandNode::isLiteral).map(CommandNode::name).toList();
            // Only runs that start with the requested path belong to the page
            if (literals.size() >= path.size() && literals.subList(0, path.size()).equals(path)) {
                groups.computeIfAbsent(String.join(".", literals), key -> new ArrayList<>()).add(run);
            }
        }
        final List<Message> lines = new ArrayList<>();
        final Messages messages = this.messages.get();
        for (final Map.Entry<String, List<List<CommandNode>>> group : groups.entrySet()) {
            // Shortest run first
            final List<List<CommandNode>> chain = new ArrayList<>(group.getValue());
            chain.sort(Comparator.comparingInt(List::size));
            for (final String usage : this.usages(chain)) {
                final String key = "help." + group.getKey();
                final String description = messages.has(key) ? messages.text(key) : "";
                final String typed = suggestion(chain.getFirst());
                lines.add(new Message(
                        // Clicking the line puts its fixed words into the chat input
                        "<click:suggest_command:'" + typed.replace("'", "\\'") + "'>"
                                + "<white><usage></white></click>"
                                + " <gray>- <description></gray>",
                        java.util.Map.of("usage", usage, "description", description)
                ));
            }
        }
        return lines;
    }

    /**
     * Every message key the help pages can look up: one per group of fixed
     * words and, per argument, its alternative keys joined by {@code |}.
     */
    public List<String> keys() {
        final List<String> keys = new ArrayList<>();
        for (final CommandNode root : this.roots.values()) {
            final List<List<CommandNode>> runs = new ArrayList<>();
            this.collect(null, root, new ArrayList<>(), runs); // regardless of permissions
            for (final List<CommandNode> run : runs) {
                final String key = "help." + String.join(".", run.stream().filter(CommandNode::isLiteral)
                        .map(CommandNode::name).toList());
                if (!keys.contains(key)) {
                    keys.add(key);
                }
                for (final CommandNode node : run) {
                    if (node.isLiteral()) {
                        continue;
                    }
                    final String argument = String.join("|", argumentKeys(run, node));
                    if (!keys.contains(argument)) {
                        keys.add(argument);
                    }
                }
            }
        }
        return keys;
    }

    // Every path from the root to a node with an action of its own, skipping the help and catch-all nodes
    // and, with a source, what it is not permitted to use
    private void collect(@Nullable final CommandSource source, final CommandNode node, final List<CommandNode> parents,
                         final List<List<CommandNode>> runs) {
        if (node.name().equals(UNKNOWN)) {
            return;
        }
        if (node.isLiteral() && node.name().equals(HELP)) {
            return;
        }
        if (source != null && node.permission().isPresent() && !this.permitted.test(source, node.permission().get())) {
            return;
        }
        final List<CommandNode> path = new ArrayList<>(parents);
        path.add(node);
        if (node.action().isPresent() && !(node.action().get() instanceof HelpAction)) {
            runs.add(path);
        }
        for (final CommandNode child : node.children()) {
            this.collect(source, child, path, runs);
        }
    }

    // Runs that extend the previous run of a chain are shown as optional, bracketed parts of one usage
    private List<String> usages(final List<List<CommandNode>> runs) {
        final List<List<List<CommandNode>>> chains = new ArrayList<>();
        for (final List<CommandNode> run : runs) {
            final Optional<List<List<CommandNode>>> extended = chains.stream()
                    .filter(chain -> startsWith(run, chain.getLast()))
                    .findFirst();
            if (extended.isPresent()) {
                extended.get().add(run);
            } else {
                final List<List<CommandNode>> chain = new ArrayList<>();
                chain.add(run);
                chains.add(chain);
            }
        }
        final List<String> usages = new ArrayList<>();
        for (final List<List<CommandNode>> chain : chains) {
            final StringBuilder usage = new StringBuilder("/");
            List<CommandNode> before = chain.getFirst();
            usage.append(String.join(" ", this.words(before, before)));
            // Each further run shows only what comes after the run before it
            int open = 0;
            for (int i = 1; i < chain.size(); i++) {
                final List<CommandNode> run = chain.get(i);
                usage.append(" [").append(String.join(" ", this.words(run.subList(before.size(), run.size()), run)));
                open++;
                before = run;
            }
            usage.append("]".repeat(open));
            usages.add(usage.toString());
        }
        return usages;
    }

    private static boolean startsWith(final List<CommandNode> run, final List<CommandNode> prefix) {
        return run.size() > prefix.size() && run.subList(0, prefix.size()).equals(prefix);
    }

    // Fixed words stand for themselves; an argument shows its choices, else the text of its first known key,
    // else its name
    private List<String> words(final List<CommandNode> part, final List<CommandNode> run) {
        final List<String> words = new ArrayList<>();
        for (final CommandNode node : part) {
            if (node.isLiteral()) {
                words.add(node.name());
                continue;
            }
            final List<String> path = new ArrayList<>();
            for (final CommandNode step : run) {
                path.add(step.name());
                if (step.equals(node)) {
                    break;
                }
            }
            final Optional<List<String>> values = this.choices.of(path, node);
            final String what;
            if (values.isPresent()) {
                what = "(" + String.join("|", values.get()) + ")";
            } else {
                final Messages messages = this.messages.get();
                what = argumentKeys(run, node).stream().filter(messages::has)
                        .findFirst().map(messages::text).orElse(node.name());
            }
            words.add("<" + node.name() + ": " + what + ">");
        }
        return words;
    }

    // The keys describing an argument, from the most specific to the most general: under all fixed words
    // before it, under the root word, then anywhere
    private static List<String> argumentKeys(final List<CommandNode> run, final CommandNode node) {
        final List<String> literals = new ArrayList<>();
        for (final CommandNode step : run) {
            if (step.equals(node)) {
                break;
            }
            if (step.isLiteral()) {
                literals.add(step.name());
            }
        }
        return List.of(
                "help.argument." + String.join(".", literals) + "." + node.name(),
                "help.argument." + literals.getFirst() + "." + node.name(),
                "help.argument." + node.name()
        );
    }

    // The fixed words up to the first argument, with a trailing space
    private static String suggestion(final List<CommandNode> run) {
        final List<String> words = new ArrayList<>();
        for (final CommandNode node : run) {
            if (!node.isLiteral()) {
                break;
            }
            words.add(node.name());
        }
        return "/" + String.join(" ", words) + " ";
    }

    /**
     * Suggests the next word of a help query: the fixed words below the complete
     * words typed so far, without the help word and without what the source is
     * not permitted to use. An unfinished last word is ignored.
     */
    private List<String> helpWords(final CommandSource source, final String root, final String rest) {
        final List<String> typed = new ArrayList<>(Words.of(rest));
        if (!rest.endsWith(" ") && !typed.isEmpty()) {
            typed.removeLast();
        }
        typed.removeIf(String::isEmpty);
        CommandNode node = this.roots.get(root);
        if (node == null) {
            return List.of();
        }
        for (final String word : typed) {
            final Optional<CommandNode> child = node.children().stream()
                    .filter(candidate -> candidate.isLiteral() && candidate.name().equals(word))
                    .findFirst();
            if (child.isEmpty()) {
                return List.of();
            }
            node = child.get();
        }
        return node.children().stream()
                .filter(CommandNode::isLiteral)
                .filter(child -> !child.name().equals(HELP))
                .filter(child -> child.permission().map(permission -> this.permitted.test(source, permission)).orElse(true))
                .map(CommandNode::name)
                .toList();
    }

    /**
     * Shows a player a "Next:" line after a command, if hints are on. The entries
     * come from the {@code next.<key>} message, separated by {@code |}; commands
     * the source may not run are left out, the rest are joined by commas and
     * commands become clickable suggestions.
     */
    public void after(final CommandSource source, final String key, final String... placeholders) {
        if (!this.hintsOn.getAsBoolean() || source.player().isEmpty()) {
            return;
        }
        final Messages messages = this.messages.get();
        final String messageKey = "next." + key;
        if (!messages.has(messageKey)) {
            return;
        }
        final List<String> entries = new ArrayList<>();
        for (final String entry : Pattern.compile("\\|").splitAsStream(
                messages.text(messageKey, placeholders)).toList()) {
            final String trimmed = entry.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            if (trimmed.startsWith("/") && !this.mayRun(source, trimmed)) {
                continue;
            }
            entries.add(trimmed);
        }
        if (entries.isEmpty()) {
            return;
        }
        final StringBuilder template = new StringBuilder("<gray>Next: ");
        final Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < entries.size(); i++) {
            final String entry = entries.get(i);
            if (i > 0) {
                template.append(", ");
            }
            // The entry text goes in as a placeholder value, not as template text
            final String name = "next" + i;
            values.put(name, entry);
            if (entry.startsWith("/")) {
                template.append("<click:suggest_command:'")
                        .append(entry.replace("'", "\\'"))
                        .append("'><white><u><").append(name).append("></u></white></click>");
            } else {
                template.append('<').append(name).append('>');
            }
        }
        template.append("</gray>");
        source.reply(new Message(template.toString(), values));
    }

    /**
     * Whether the source may run the command: follows its words through the tree,
     * fixed words first and otherwise an argument, and fails on a permission the
     * source lacks. Where the tree ends, the rest is not checked.
     */
    private boolean mayRun(final CommandSource source, final String command) {
        final List<String> words = Words.of(command.substring(1));
        CommandNode node = this.roots.get(words.getFirst());
        if (node == null) {
            return false;
        }
        if (node.permission().isPresent() && !this.permitted.test(source, node.permission().get())) {
            return false;
        }
        for (int i = 1; i < words.size(); i++) {
            final String word = words.get(i);
            Optional<CommandNode> next = node.children().stream()
                    .filter(child -> child.isLiteral() && child.name().equals(word)).findFirst();
            if (next.isEmpty()) {
                next = node.children().stream()
                        .filter(child -> !child.isLiteral() && !child.name().equals(UNKNOWN)).findFirst();
            }
            if (next.isEmpty()) {
                return true;
            }
            node = next.get();
            if (node.permission().isPresent() && !this.permitted.test(source, node.permission().get())) {
                return false;
            }
        }
        return true;
    }

}
