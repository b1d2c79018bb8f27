// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Finds the renderer of an entity: players get avatar states, every other living thing a living state. */
public class EntityRenderDispatcher {
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) (entity instanceof Player ? new EntityRenderer<Player, AvatarRenderState>(AvatarRenderState::new)
                : new EntityRenderer<Entity, LivingEntityRenderState>(LivingEntityRenderState::new));
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> EntityRenderer<?, S> getRenderer(S state) {
        return (EntityRenderer<?, S>) new EntityRenderer<LocalPlayer, LivingEntityRenderState>(LivingEntityRenderState::new);
    }
}
