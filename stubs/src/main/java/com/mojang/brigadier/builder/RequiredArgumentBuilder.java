// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A word its type rejects throws at once in this stub, so sibling nodes are never tried.
 */
public final class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>> {
    final String name;
    private final ArgumentType<T> type;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type) { this.name = name; this.type = type; }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type) { return new RequiredArgumentBuilder<>(name, type); }

    @Override RequiredArgumentBuilder<S, T> getThis() { return this; }
    @Override Object accept(String word) throws CommandSyntaxException { return type.parse(word); }
}
