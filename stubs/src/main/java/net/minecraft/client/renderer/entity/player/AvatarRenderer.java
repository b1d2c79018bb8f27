// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.renderer.entity.player;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;

/** The player renderer: extraction runs the registered render-state modifiers, a frame calls every layer. */
public class AvatarRenderer<T extends LivingEntity & Avatar & ClientAvatarEntity> extends EntityRenderer<T, AvatarRenderState>
        implements RenderLayerParent<AvatarRenderState, PlayerModel> {
    /**
     * The game's player renderer also submits the body model and sets up the pose before calling
     * layers; this stub draws no model, and a frame calls only the added layers, in the order
     * added.
     */
    private final PlayerModel model;
    private final List<AvatarRenderStateModifier> modifiers;
    private final List<RenderLayer<AvatarRenderState, PlayerModel>> layers = new ArrayList<>();

    public AvatarRenderer(boolean slim, List<AvatarRenderStateModifier> modifiers) {
        super(AvatarRenderState::new);
        model = new PlayerModel(slim);
        this.modifiers = modifiers;
    }

    @Override public PlayerModel getModel() { return model; }

    public boolean addLayer(RenderLayer<AvatarRenderState, PlayerModel> layer) { return layers.add(layer); }

    @Override
    protected void extractRenderState(T avatar, AvatarRenderState state, float partialTick) {
        // The game's extraction fills many more fields of the state; this stub sets only these two
        // before running the modifiers.
        state.bodyRot = avatar.yBodyRot;
        state.skin = avatar.getSkin();
        for (AvatarRenderStateModifier m : modifiers) m.accept(avatar, state);
    }

    public void submit(AvatarRenderState state, PoseStack pose, SubmitNodeCollector nodes) {
        for (RenderLayer<AvatarRenderState, PlayerModel> l : layers) l.submit(pose, nodes, state.lightCoords, state, state.yRot, state.xRot);
    }
}
