// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package com.mojang.brigadier.exceptions;

/** A command line that does not parse or a command that refuses its source. */
public class CommandSyntaxException extends Exception {
    /**
     * Built from a plain message, not a CommandExceptionType as in Brigadier.
     */
    public CommandSyntaxException(String message) { super(message); }
}
