// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** What dealt damage: its type, the entity that hit and the entity behind it. */
public record DamageSource(Identifier type, Entity getDirectEntity, Entity getEntity) {
    public boolean is(Identifier other) { return type.equals(other); }
}
