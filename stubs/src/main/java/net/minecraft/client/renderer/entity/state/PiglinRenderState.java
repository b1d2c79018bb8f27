// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.monster.piglin.PiglinArmPose;

public class PiglinRenderState extends LivingEntityRenderState {
    public PiglinArmPose armPose;
}
