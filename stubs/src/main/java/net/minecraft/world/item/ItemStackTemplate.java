// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.item;

/** An immutable item and count, made into a fresh stack on demand. */
public record ItemStackTemplate(ItemStack stack) {
    public ItemStack create() { return stack.copy(); }
}
