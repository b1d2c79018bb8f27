// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The world part of a frame: players through their renderers, and the first-person arm. */
public class GameRenderer {
    private final Minecraft mc;
    private final Camera camera = new Camera();
    private SubmitNodeCollector lastFrame = new SubmitNodeCollector();

    public GameRenderer(Minecraft mc) { this.mc = mc; }

    public Camera mainCamera() { return camera; }

    /** What the last frame submitted. */
    public SubmitNodeCollector lastFrame() { return lastFrame; }

    /**
     * Every player in view is extracted (render-state modifiers included) and its renderer's layers submit; the
     * local player is not in view in first person, where its empty main hand shows the arm (RenderArmEvent; a
     * cancelled event keeps the plain arm away, which would draw nothing here anyway).
     */
    public void renderLevel(float partialTick) {
        SubmitNodeCollector nodes = new SubmitNodeCollector();
        LocalPlayer self = mc.player;
        // Always at the eyes, third person too; Minecraft moves the camera back behind the player
        // there.
        camera.setPosition(new Vec3(self.getX(), self.getEyeY(), self.getZ()));
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        for (AbstractClientPlayer p : mc.level.players()) {
            if (p == self && firstPerson) continue;
            AvatarRenderer<AbstractClientPlayer> r = mc.getEntityRenderDispatcher().getPlayerRenderer(p);
            r.submit(r.createRenderState(p, partialTick), new PoseStack(), nodes);
        }
        if (firstPerson && self.getMainHandItem().isEmpty()) {
            AvatarRenderer<AbstractClientPlayer> r = mc.getEntityRenderDispatcher().getPlayerRenderer(self);
            PlayerRenderState state = new PlayerRenderState();
            state.avatarRenderState = r.createRenderState(self, partialTick);
            NeoForge.EVENT_BUS.post(new RenderArmEvent(new PoseStack(), nodes, state.avatarRenderState.lightCoords, HumanoidArm.RIGHT,
                    r.getModel().rightArm, true, state.avatarRenderState.skin.texture(), state));
        }
        lastFrame = nodes;
    }
}
