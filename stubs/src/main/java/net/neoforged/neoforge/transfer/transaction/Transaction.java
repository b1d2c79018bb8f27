// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.transfer.transaction;

/** Groups changes that take effect on commit; the stand-in has nothing to roll back. */
public final class Transaction implements AutoCloseable {
    private Transaction() {}

    public static Transaction openRoot() { return new Transaction(); }
    public void commit() {}
    @Override public void close() {}
}
