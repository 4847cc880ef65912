package com.syletia.seasons.core.port;

import com.syletia.seasons.core.command.CommandNode;

import java.util.List;

/** Registration of the platform-neutral command tree. */
public interface Commands {

    /** Register without aliases. */
    default void register(CommandNode root) {
        register(root, List.of());
    }

    /**
     * Register a tree, optionally under aliases; an empty {@code aliases} list
     * registers none.
     */
    void register(CommandNode root, List<String> aliases);
}
