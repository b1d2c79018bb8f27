// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A node of a command tree: its children, its command and who may use it. */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    Command<S> command;
    Predicate<S> requirement = s -> true;

    abstract T getThis();

    /** The value this node takes from the word, or null when the word is not for this node. */
    abstract Object accept(String word) throws CommandSyntaxException;

    public T then(ArgumentBuilder<S, ?> child) { children.add(child); return getThis(); }
    public T executes(Command<S> command) { this.command = command; return getThis(); }
    public T requires(Predicate<S> requirement) { this.requirement = requirement; return getThis(); }

    /** Walks the trees word by word (the dispatcher's part) and runs the command of the last node. */
    public static <S> int execute(List<? extends ArgumentBuilder<S, ?>> roots, String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        List<? extends ArgumentBuilder<S, ?>> level = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : input.trim().split("\\s+")) {
            ArgumentBuilder<S, ?> next = null;
            // The first accepting child in added order wins, and a parse error ends the line;
            // Brigadier tries a matching literal first and other branches.
            for (ArgumentBuilder<S, ?> c : level) {
                Object v = c.requirement.test(source) ? c.accept(word) : null;
                if (v == null) continue;
                if (c instanceof RequiredArgumentBuilder<?, ?> r) args.put(r.name, v);
                next = c;
                break;
            }
            if (next == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            node = next;
            level = next.children;
        }
        if (node == null || node.command == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.command.run(new CommandContext<>(source, args));
    }
}
