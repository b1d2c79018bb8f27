// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package com.mojang.brigadier.builder;

public final class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    private LiteralArgumentBuilder(String literal) { this.literal = literal; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }

    public String getLiteral() { return literal; }

    @Override LiteralArgumentBuilder<S> getThis() { return this; }
    @Override Object accept(String word) { return word.equals(literal) ? literal : null; }
}
