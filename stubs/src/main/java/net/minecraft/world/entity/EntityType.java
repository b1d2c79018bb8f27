// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.entity;

import java.util.function.Function;

import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final Function<Level, T> factory;

    EntityType(Function<Level, T> factory) { this.factory = factory; }

    public T create(Level level, EntitySpawnReason reason) { return factory.apply(level); }

    /** Every type has the size of a standing mob here. */
    public EntityDimensions getDimensions() { return new EntityDimensions(0.6f, 1.95f, 1.74f); }
}
