// Stand-in for Mojang's brigadier (no registry serves it here): a small working command tree.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** Completions, each replacing the input from its start to the end. */
public record Suggestions(List<Suggestion> list) {
    public record Suggestion(int start, String text) {}
}
