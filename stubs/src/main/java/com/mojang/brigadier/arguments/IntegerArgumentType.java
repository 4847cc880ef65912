// Stand-in for Mojang's brigadier (no registry serves it here): a small working command tree.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min, max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor(), value = reader.readInt();
        if (value >= min && value <= max) return value;
        reader.setCursor(start);
        // A single message covers both bounds, whereas brigadier throws separate too-low and
        // too-high errors.
        throw new CommandSyntaxException("Integer must be between " + min + " and " + max + ", found " + value);
    }
}
