// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public final class LivingShieldBlockEvent extends LivingEvent {
    private final boolean blocked;

    public LivingShieldBlockEvent(LivingEntity entity, boolean blocked) { super(entity); this.blocked = blocked; }

    public boolean getBlocked() { return blocked; }
}
