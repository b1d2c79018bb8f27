// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.world.entity;

public enum HumanoidArm { LEFT, RIGHT }
