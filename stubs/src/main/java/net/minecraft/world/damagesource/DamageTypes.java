// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.Identifier;

public final class DamageTypes {
    public static final Identifier PLAYER_ATTACK = Identifier.withDefaultNamespace("player_attack");
    public static final Identifier SPEAR = Identifier.withDefaultNamespace("spear");
    public static final Identifier MACE_SMASH = Identifier.withDefaultNamespace("mace_smash");

    private DamageTypes() {}
}
