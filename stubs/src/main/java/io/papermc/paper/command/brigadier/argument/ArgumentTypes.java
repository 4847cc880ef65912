// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package io.papermc.paper.command.brigadier.argument;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;

public final class ArgumentTypes {
    private ArgumentTypes() {}

    /** A key such as {@code minecraft:stone}, up to the next space. */
    public static ArgumentType<Key> key() {
        return reader -> {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            try {
                return Key.key(reader.getString().substring(start, reader.getCursor()));
            } catch (InvalidKeyException e) {
                reader.setCursor(start);
                throw new CommandSyntaxException(e.getMessage());
            }
        };
    }
}
