// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerModelType;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;

/** The renderers: one avatar renderer per skin model for players, a plain living renderer for the rest. */
public class EntityRenderDispatcher {
    public final List<AvatarRenderStateModifier> avatarModifiers = new ArrayList<>();
    public final Map<PlayerModelType, AvatarRenderer<AbstractClientPlayer>> players = new EnumMap<>(PlayerModelType.class);

    public EntityRenderDispatcher() {
        for (PlayerModelType t : PlayerModelType.values()) players.put(t, new AvatarRenderer<>(t == PlayerModelType.SLIM, avatarModifiers));
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer p) return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) getPlayerRenderer(p);
        return new EntityRenderer<T, LivingEntityRenderState>(LivingEntityRenderState::new);
    }

    public AvatarRenderer<AbstractClientPlayer> getPlayerRenderer(AbstractClientPlayer player) { return players.get(player.getSkin().model()); }
}
