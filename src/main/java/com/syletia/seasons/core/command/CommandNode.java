package com.syletia.seasons.core.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * One node of the command tree: a fixed word, or a parameter with an
 * {@link ArgumentType}.
 *
 * <p>A node with children leads on, a node with an action runs.
 *
 * @param name          the fixed word or the parameter name
 * @param argument      the type of a parameter, or empty for a fixed word
 * @param permission    the permission the node requires, if any
 * @param children      the nodes that follow this one
 * @param action        what runs at this node, if anything
 * @param suggester     what suggests values for the parameter, if anything
 */
public record CommandNode(
        String name,
        Optional<ArgumentType> argument,
        Optional<String> permission,
        List<CommandNode> children,
        Optional<CommandAction> action,
        Optional<Suggester> suggester
) {

    public CommandNode(final String name, final Optional<ArgumentType> argument, final Optional<String> permission,
                       final List<CommandNode> children, final Optional<CommandAction> action) {
        this(name, argument, permission, children, action, Optional.empty());
    }

    public CommandNode(
            final String name, final Optional<ArgumentType> argument, final Optional<String> permission,
            List<CommandNode> children, final Optional<CommandAction> action, final Optional<Suggester> suggester
    ) {
        // A node is exactly one word of the command line
        if (name.isBlank() || name.chars().anyMatch(Character::isWhitespace)) {
            throw new IllegalArgumentException("A command word is one word: '" + name + "'");
        }
        children = List.copyOf(children);
        // A node must lead on or run
        if (children.isEmpty() && action.isEmpty()) {
            throw new IllegalArgumentException("'" + name + "' has neither children nor an action");
        }
        // A greedy argument takes the rest of the line, so nothing can follow it
        if (argument.orElse(null) instanceof ArgumentType.GreedyArgument && !children.isEmpty()) {
            throw new IllegalArgumentException("'" + name + "' takes the rest of the line, so it ends it");
        }

        this.name = name;
        this.argument = argument;
        this.permission = permission;
        this.children = children;
        this.action = action;
        this.suggester = suggester;
    }

    public boolean isLiteral() {
        return this.argument.isEmpty();
    }

    /**
     * Combines this node with another: children with the same fixed word are
     * merged, the other children are added. Where both have a permission, action
     * or suggester, this node's wins.
     */
    public CommandNode merge(final CommandNode more) {
        final List<CommandNode> merged = new ArrayList<>(this.children);
        for (final CommandNode child : more.children()) {
            int at = -1;
            for (int i = 0; i < merged.size(); i++) {
                final CommandNode mine = merged.get(i);
                if (mine.isLiteral() && child.isLiteral() && mine.name().equals(child.name())) {
                    at = i;
                }
            }
            if (at < 0) {
                merged.add(child);
            } else {
                merged.set(at, merged.get(at).merge(child));
            }
        }
        return new CommandNode(
                this.name, this.argument, this.permission.or(more::permission), merged, this.action.or(more::action),
                this.suggester.or(more::suggester)
        );
    }

    public CommandNode withChildren(final List<CommandNode> next) {
        return new CommandNode(this.name, this.argument, this.permission, next, this.action, this.suggester);
    }

    public CommandNode withAction(final CommandAction next) {
        return new CommandNode(this.name, this.argument, this.permission, this.children, Optional.of(next), this.suggester);
    }

    public CommandNode withSuggester(final Suggester next) {
        return new CommandNode(this.name, this.argument, this.permission, this.children, this.action, Optional.of(next));
    }

    public static CommandNode.Builder literal(final String literal) {
        return new Builder(literal, null);
    }

    public static CommandNode.Builder argument(final String name, final ArgumentType type) {
        return new Builder(name, type);
    }

    public static final class Builder {

        private final String name;
        @Nullable
        private final ArgumentType argument;
        @Nullable
        private String permission;
        private final List<CommandNode> children = new ArrayList<>();
        @Nullable
        private CommandAction action;
        @Nullable
        private Suggester suggester;

        private Builder(final String name, @Nullable final ArgumentType argument) {
            this.name = name;
            this.argument = argument;
        }

        public Builder permission(final String node) {
            this.permission = node;
            return this;
        }

        public CommandNode.Builder then(final CommandNode child) {
            this.children.add(child);
            return this;
        }

        public CommandNode.Builder then(final CommandNode.Builder child) {
            return this.then(child.build());
        }

        public CommandNode.Builder executes(final CommandAction action) {
            this.action = action;
            return this;
        }

        public CommandNode.Builder suggests(final Suggester suggester) {
            this.suggester = suggester;
            return this;
        }

        public CommandNode build() {
            return new CommandNode(
                    this.name, Optional.ofNullable(this.argument), Optional.ofNullable(this.permission),
                    this.children, Optional.ofNullable(this.action), Optional.ofNullable(this.suggester)
            );
        }

    }

}
