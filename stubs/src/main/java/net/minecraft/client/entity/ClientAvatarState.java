// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/** Cloak and walk animation; the stand-in world does not move players, so the cloak hangs at the body and nothing bobs. */
public class ClientAvatarState {
    private final Entity entity;

    public ClientAvatarState(Entity entity) { this.entity = entity; }

    public double getInterpolatedCloakX(float partialTick) { return Mth.lerp(partialTick, entity.xo, entity.getX()); }
    public double getInterpolatedCloakY(float partialTick) { return Mth.lerp(partialTick, entity.yo, entity.getY()); }
    public double getInterpolatedCloakZ(float partialTick) { return Mth.lerp(partialTick, entity.zo, entity.getZ()); }
    public float getInterpolatedBob(float partialTick) { return 0f; }
    public float getInterpolatedWalkDistance(float partialTick) { return 0f; }
}
