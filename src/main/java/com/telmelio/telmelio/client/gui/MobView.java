/*
 * Draws live entity previews inside a GUI rectangle: one of a fixed list of mob types, another
 * player looked up by UUID, or the local player. Mob previews build a fresh render state and
 * submit it with a fitted scale and a mouse-following rotation. Player previews go through the
 * inventory-screen entity renderer after temporarily overriding tick and hurt fields, which
 * finally blocks restore. A fall value from 0 to 1 tips the figure over sideways. After a failure,
 * mob and local-player previews are skipped for five seconds, and at most one warning is logged
 * across both.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.compat.GuiCompat;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.slf4j.Logger;

final class MobView {
    /**
     * The type argument of draw indexes both this array and retryAt, so the two must stay the same
     * length.
     */
    private static final EntityType<?>[] TYPES = {EntityTypes.ZOMBIE, EntityTypes.SKELETON, EntityTypes.CREEPER, EntityTypes.SPIDER, EntityTypes.VILLAGER, EntityTypes.PIGLIN, EntityTypes.ENDERMAN, EntityTypes.WITCH, EntityTypes.PILLAGER, EntityTypes.BLAZE, EntityTypes.SLIME, EntityTypes.DROWNED, EntityTypes.WITHER_SKELETON, EntityTypes.IRON_GOLEM};
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Shared by draw and drawPlayer, so only the first failure from either one logs a stack trace.
     */
    private static boolean warned;
    // Per-type time (nanoTime) before which rendering is not retried after a failure.
    private static final long[] retryAt = new long[TYPES.length];
    private static long playerRetryAt;

    private MobView() {
    }

    /**
     * A negative fall means standing and 0 to 1 means falling; at 1 or more nothing is drawn but
     * true is returned. False means nothing was drawn.
     */
    static boolean draw(GuiGraphicsExtractor gfx, int type, int x, int y, int w, int h, float lookX, float lookY, float ticks, boolean hurt, float fall) {
        // Zero means no failure is recorded. The subtraction form stays correct across nanoTime
        // wraparound: failing at t sets t+5e9, so at t+1e9 the difference is negative and the
        // preview is skipped.
        if (retryAt[type] != 0 && System.nanoTime() - retryAt[type] < 0) return false;
        try {
            if (fall >= 1f) return true;
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return false;
            // A bare state that carries only the entity type is enough for the dispatcher to pick
            // the renderer.
            EntityRenderState key = new EntityRenderState();
            key.entityType = TYPES[type];
            EntityRenderer<?, EntityRenderState> renderer = mc.getEntityRenderDispatcher().getRenderer(key);
            LivingEntityRenderState state = MobPreviewState.create(renderer, TYPES[type], ticks, hurt || fall >= 0f);
            submitMob(gfx, state, x, y, w, h, lookX, lookY, fall);
            return true;
        } catch (RuntimeException ex) {
            retryAt[type] = System.nanoTime() + 5_000_000_000L;
            if (!warned) {
                LOG.warn("Telmelio entity preview unavailable; using bundled portrait", ex);
                warned = true;
            }
            return false;
        }
    }

    private static void submitMob(GuiGraphicsExtractor gfx, LivingEntityRenderState state, int x, int y, int w, int h, float mx, float my, float fall) {
        // The 0.6 and 0.3 floors keep tiny boxes from blowing up the scale. For a 40x60 box and a
        // 0.6x1.95 mob: min(60*0.82/1.95, 40*0.85/0.6) = min(25.2, 56.7) = 25.2.
        float bh = Math.max(state.boundingBoxHeight, 0.6F),
                bw = Math.max(state.boundingBoxWidth, 0.3F),
                scale = Math.min(h * 0.82F / bh, w * 0.85F / bw);
        // Mobs wider than they are tall are further capped to 62% of the box height.
        if (bw > bh) {
            scale = Math.min(scale, h * 0.62F / bh);
        }
        // The atan of the mouse offset from the box centre, divided by 40, stays under 90°. A
        // mouse 40 px away gives atan(1) ≈ 0.785, so about 15.7° after the ×20.
        float yaw = (float) Math.atan(((x + w / 2.0F) - mx) / 40.0F),
                pitch = (float) Math.atan(((y + h / 2.0F) - my) / 40.0F);
        state.bodyRot = 180.0F + yaw * 20.0F;
        state.yRot = yaw * 20.0F;
        state.xRot = -pitch * 20.0F;
        Quaternionf camera = new Quaternionf().rotateX(pitch * 20.0F * (float) Math.PI / 180f),
                rotation;
        if (fall >= 0f) {
            // Tip the mob over sideways as the fall progresses.
            float angle = (float) Math.sqrt(Math.min(1f, fall * 1.1f)) * (float) Math.PI / 2f;
            rotation = new Quaternionf().rotateZ((float) Math.PI + angle).mul(camera);
        } else {
            rotation = new Quaternionf().rotateZ((float) Math.PI).mul(camera);
        }
        // The entity call takes screen-space bounds, so the corners go through the current pose.
        // guiScale is the length of the pose's first column, so any pose scaling also scales the
        // model.
        Vector2f top = gfx.pose().transformPosition(x, y, new Vector2f()),
                bottom = gfx.pose().transformPosition(x + w, y + h, new Vector2f());
        float guiScale = (float) Math.hypot(gfx.pose().m00(), gfx.pose().m01());
        gfx.enableScissor(x - 2, y - 6, x + w + 2, y + h + 4);
        try {
            // Lifting the pivot by half the box height plus 0.0625 centres the model vertically.
            gfx.entity(state, scale * guiScale, new Vector3f(0.0F, bh / 2.0F + 0.0625F, 0.0F), rotation, camera, Math.round(top.x), Math.round(top.y), Math.round(bottom.x), Math.round(bottom.y));
        } finally {
            gfx.disableScissor();
        }
    }

    /**
     * A malformed UUID throws a RuntimeException and returns false, with no backoff and no log.
     */
    static boolean drawHuman(GuiGraphicsExtractor gfx, String uuid, int x, int y, int w, int h, float lookX, float lookY, float ticks) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return false;
        try {
            Player player = mc.level.getPlayerByUUID(UUID.fromString(uuid));
            if (player == null) return false;
            // render overwrites tickCount for any entity other than the local player, so the value
            // is put back afterwards.
            int savedTick = player.tickCount;
            try {
                return render(gfx, player, x, y, w, h, lookX, lookY, ticks, false, -1f);
            } finally {
                player.tickCount = savedTick;
            }
        } catch (RuntimeException ex) {
            return false;
        }
    }

    static boolean drawPlayer(GuiGraphicsExtractor gfx, int x, int y, int w, int h, float lookX, float lookY, float ticks, boolean hurt, float fall) {
        if (playerRetryAt != 0 && System.nanoTime() - playerRetryAt < 0) return false;
        try {
            LivingEntity player = Minecraft.getInstance().player;
            if (player == null) return false;
            return render(gfx, player, x, y, w, h, lookX, lookY, ticks, hurt, fall);
        } catch (RuntimeException ex) {
            playerRetryAt = System.nanoTime() + 5_000_000_000L;
            if (!warned) {
                LOG.warn("Telmelio entity preview unavailable; using bundled portrait", ex);
                warned = true;
            }
            return false;
        }
    }

    private static boolean render(GuiGraphicsExtractor gfx, LivingEntity entity, int x, int y, int w, int h, float lookX, float lookY, float ticks, boolean hurt, float fall) {
        if (fall >= 1f) return true;
        boolean falling = fall >= 0f;
        hurt |= falling;
        int oldHurt = entity.hurtTime, oldDur = entity.hurtDuration;
        // Only other entities take the caller's tick and get their hurt state cleared; the live
        // local player keeps its own unless hurt is forced.
        if (entity != Minecraft.getInstance().player) entity.tickCount = (int) ticks;
        if (hurt) {
            entity.hurtTime = 10;
            entity.hurtDuration = 10;
        } else if (entity != Minecraft.getInstance().player) {
            entity.hurtTime = 0;
        }
        float bh = Math.max(entity.getBbHeight(), 0.6F);
        // For h=60 and bh=1.8 this gives 27, with 8 as the minimum. The next two lines shrink it
        // for wide entities.
        int scale = Math.max(8, Math.round(h * 0.82F / bh));
        if (entity.getBbWidth() * scale > w * 1.15F) scale = Math.round(w * 1.1F / entity.getBbWidth());
        if (entity.getBbWidth() > bh) scale = Math.min(scale, Math.min(Math.round(w * 0.85F / entity.getBbWidth()), Math.round(h * 0.62F / bh)));
        gfx.enableScissor(x - 2, y - 6, x + w + 2, y + h + 4);
        try {
            if (falling) {
                // Rotate around the bottom centre of the box to tip the entity over.
                float angle = (float) Math.sqrt(Math.min(1f, fall * 1.1f)) * 90f;
                gfx.pose().pushMatrix();
                // Translating to the bottom centre, rotating, then translating back pivots the
                // tilt there.
                GuiCompat.translate(gfx, x + w / 2.0F, y + h, 0);
                gfx.pose().rotate((float) Math.toRadians(angle));
                GuiCompat.translate(gfx, -(x + w / 2.0F), -(y + h), 0);
            }
            PreviewContext.begin();
            // The paired finally makes sure end runs even when rendering throws.
            try {
                InventoryScreen.extractEntityInInventoryFollowsMouse(gfx, x, y, x + w, y + h, scale, 0.0625f, lookX, lookY, entity);
            } finally {
                PreviewContext.end();
            }
            return true;
        } finally {
            // The pop only happens when the falling branch pushed a matrix.
            if (falling) {
                gfx.pose().popMatrix();
            }
            gfx.disableScissor();
            // Restoring the hurt fields keeps the live entity's state unchanged by the preview.
            entity.hurtTime = oldHurt;
            entity.hurtDuration = oldDur;
        }
    }
}
