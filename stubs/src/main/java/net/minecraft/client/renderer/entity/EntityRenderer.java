// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.function.Supplier;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

/** Turns an entity into its render state; the state is all there is (nothing is drawn). */
public class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private final Supplier<S> factory;

    public EntityRenderer(Supplier<S> factory) { this.factory = factory; }

    public S createRenderState() { return factory.get(); }

    public S createRenderState(T entity, float partialTick) {
        S s = factory.get();
        s.id = entity.getId();
        s.boundingBoxWidth = entity.getBbWidth();
        s.boundingBoxHeight = entity.getBbHeight();
        s.ageInTicks = entity.tickCount + partialTick;
        s.partialTick = partialTick;
        s.isInvisible = entity.isInvisible();
        // Light is a fixed value here, while the game works it out from the level.
        s.lightCoords = 0x00f000f0;
        extractRenderState(entity, s, partialTick);
        return s;
    }

    protected void extractRenderState(T entity, S state, float partialTick) {}
}
