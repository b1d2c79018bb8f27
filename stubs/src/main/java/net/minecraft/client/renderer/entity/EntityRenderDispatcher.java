// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;

/**
 * Finds the renderer of an entity: client players get the avatar renderer of their skin model (with its layers and
 * the registered render-state modifiers), other players avatar states, every other living thing a living state.
 */
public class EntityRenderDispatcher {
    public final List<AvatarRenderStateModifier> avatarModifiers = new ArrayList<>();
    public final Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> players = new EnumMap<>(PlayerModelType.class);

    public EntityRenderDispatcher() {
        for (PlayerModelType t : PlayerModelType.values()) players.put(t, new AvatarRenderer<>(t == PlayerModelType.SLIM, avatarModifiers));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer p) return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) getPlayerRenderer(p);
        return (EntityRenderer<? super T, ?>) (entity instanceof Player ? new EntityRenderer<Player, AvatarRenderState>(AvatarRenderState::new)
                : new EntityRenderer<Entity, LivingEntityRenderState>(LivingEntityRenderState::new));
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> EntityRenderer<?, S> getRenderer(S state) {
        // Builds a new renderer on each call and ignores the state's entity type, while the game
        // returns the renderer registered for that type.
        return (EntityRenderer<?, S>) new EntityRenderer<LocalPlayer, LivingEntityRenderState>(LivingEntityRenderState::new);
    }

    public AvatarRenderer<AbstractClientPlayer> getPlayerRenderer(AbstractClientPlayer player) { return players.get(player.getSkin().model()); }
}
