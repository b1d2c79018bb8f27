// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

/** Inert: the stand-in world does not simulate it. */
public final class LightningBolt extends Entity {
    LightningBolt(Level level) { super(level, UUID.randomUUID()); }

    public void setVisualOnly(boolean visualOnly) {}
}
