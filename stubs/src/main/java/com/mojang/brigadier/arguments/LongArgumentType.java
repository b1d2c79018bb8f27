// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Parses one whole word with Long.parseLong and checks min and max as longs, unlike Brigadier,
 * which reads from a StringReader.
 */
public final class LongArgumentType implements ArgumentType<Long> {
    private final long min, max;

    private LongArgumentType(long min, long max) { this.min = min; this.max = max; }

    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }
    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, Long.class); }

    @Override public Long parse(String word) throws CommandSyntaxException { return parse(word, min, max, "Long"); }

    static long parse(String word, long min, long max, String what) throws CommandSyntaxException {
        long v;
        try { v = Long.parseLong(word); } catch (NumberFormatException e) { throw new CommandSyntaxException("Expected " + what.toLowerCase() + ", found " + word); }
        if (v < min) throw new CommandSyntaxException(what + " must not be less than " + min + ", found " + v);
        if (v > max) throw new CommandSyntaxException(what + " must not be more than " + max + ", found " + v);
        return v;
    }
}
