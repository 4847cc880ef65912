// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.command.brigadier.argument;

import com.mojang.brigadier.arguments.ArgumentType;

/** An argument the server parses itself while clients see the native type. */
public interface CustomArgumentType<T, N> extends ArgumentType<T> {
    ArgumentType<N> getNativeType();
}
