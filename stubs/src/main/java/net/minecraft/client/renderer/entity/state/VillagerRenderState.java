// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.npc.villager.VillagerData;

public class VillagerRenderState extends LivingEntityRenderState {
    public VillagerData villagerData;
}
