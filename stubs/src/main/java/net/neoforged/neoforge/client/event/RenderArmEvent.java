// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.neoforged.bus.api.Event;

/** Game bus: the first-person arm is about to be drawn; cancelling keeps the plain arm away. */
public class RenderArmEvent extends Event {
    private final PoseStack poseStack;
    private final SubmitNodeCollector nodes;
    private final int lightCoords;
    private final HumanoidArm arm;
    private final ModelPart armPart;
    private final boolean sleeve;
    private final Identifier skinTexture;
    private final PlayerRenderState playerRenderState;
    private boolean canceled;

    public RenderArmEvent(PoseStack poseStack, SubmitNodeCollector nodes, int lightCoords, HumanoidArm arm, ModelPart armPart,
            boolean sleeve, Identifier skinTexture, PlayerRenderState playerRenderState) {
        this.poseStack = poseStack;
        this.nodes = nodes;
        this.lightCoords = lightCoords;
        this.arm = arm;
        this.armPart = armPart;
        this.sleeve = sleeve;
        this.skinTexture = skinTexture;
        this.playerRenderState = playerRenderState;
    }

    public PoseStack getPoseStack() { return poseStack; }
    public SubmitNodeCollector getSubmitNodeCollector() { return nodes; }
    public int getLightCoords() { return lightCoords; }
    public HumanoidArm getArm() { return arm; }
    public ModelPart getArmPart() { return armPart; }
    public boolean hasSleeve() { return sleeve; }
    public Identifier getSkinTexture() { return skinTexture; }
    public PlayerRenderState getPlayerRenderState() { return playerRenderState; }
    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean canceled) { this.canceled = canceled; }
}
