// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.transaction.Transaction;

/** Slots of some resource a block exposes. */
public interface ResourceHandler<T> {
    int size();
    T getResource(int index);
    long getAmountAsLong(int index);
    int extract(int index, T resource, int amount, Transaction transaction);
}
