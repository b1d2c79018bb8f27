/*
 * Replaces the vanilla elytra layer on living-entity renderers with a wrapper that draws a
 * chest-slot elytra using its elytra-skin cosmetic texture. Without a skin, the wrapper hands off
 * to the layer it replaced. installAll uses reflection to get the event's entity model set,
 * collects every LivingEntityRenderer held in the event's Map fields, and passes each one to
 * install. install swaps each exact ElytraLayer in the renderer's List fields for an ElytraSkins
 * that keeps the replaced layer. render picks between that kept layer and its own wings model on
 * every call.
 */
package com.telmelio.telmelio.client.render;

import com.telmelio.telmelio.common.value.Cosmetics;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.ElytraModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class ElytraSkins<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    /**
     * The replaced vanilla layer, which renders whenever no skin applies.
     */
    private final RenderLayer<T, M> original;
    private final ElytraModel<T> wings;

    private ElytraSkins(RenderLayerParent<T, M> parent, RenderLayer<T, M> original, EntityModelSet models) {
        super(parent);
        this.original = original;
        // Each wrapper bakes its own elytra model, so wrappers on different renderers never share
        // animation state.
        this.wings = new ElytraModel<>(models.bakeLayer(ModelLayers.ELYTRA));
    }

    static void installAll(Object event) {
        try {
            Object models = event.getClass().getMethod("getEntityModels").invoke(event);
            // The event keeps its renderers in map fields; scan them to reach every living renderer.
            for (Field field : event.getClass().getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(field.getType())) continue;
                field.setAccessible(true);
                for (Object value : ((Map<?, ?>) field.get(event)).values()) {
                    if (value instanceof LivingEntityRenderer<?, ?> renderer)
                        install(renderer, (EntityModelSet) models);
                }
            }
        } catch (ReflectiveOperationException ex) {
            // Reflection failures become unchecked, so registration stops instead of leaving some
            // renderers patched and others not.
            throw new IllegalStateException("Telmelio entity layer registration", ex);
        }
    }

    static void install(LivingEntityRenderer renderer, EntityModelSet models) {
        try {
            // Replace the vanilla elytra layer in the renderer's layer list with a wrapping layer.
            for (Field field : LivingEntityRenderer.class.getDeclaredFields()) {
                if (field.getType() != List.class) continue;
                field.setAccessible(true);
                List<RenderLayer> layers = (List<RenderLayer>) field.get(renderer);
                for (int i = 0; i < layers.size(); i++) {
                    // The exact class comparison skips ElytraLayer subclasses and ElytraSkins
                    // itself, so a second install call wraps nothing twice.
                    if (layers.get(i).getClass() == ElytraLayer.class) {
                        layers.set(i, new ElytraSkins<>((RenderLayerParent) renderer, layers.get(i), models));
                    }
                }
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Telmelio elytra skin layer", ex);
        }
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float swing, float amount,
            float partial, float age, float yaw, float pitch) {
        ItemStack stack = entity.getItemBySlot(EquipmentSlot.CHEST);
        Cosmetics.Cos skin = SkinRender.skin(stack, Cosmetics.Slot.ELYTRA_SKIN);
        // A skin on a non-elytra chest item, such as a chestplate, also falls back to the original
        // layer.
        if (skin == null || !stack.is(Items.ELYTRA)) {
            original.render(pose, buffers, light, entity, swing, amount, partial, age, yaw, pitch);
            return;
        }
        pose.pushPose();
        try {
            // The 0.125 z offset only lasts until the pop below, so later layers draw at the
            // unshifted pose.
            pose.translate(0, 0, 0.125);
            // Parent model properties are copied before setupAnim so the wings follow the body's
            // current posture.
            getParentModel().copyPropertiesTo(wings);
            wings.setupAnim(entity, swing, amount, age, yaw, pitch);
            ResourceLocation texture = SkinRender.frameTex("entity/elytra/" + skin.key(), skin.key());
            // The foil buffer adds the enchantment glint only when the stack has foil.
            VertexConsumer vertices = ItemRenderer.getArmorFoilBuffer(
                    buffers, RenderType.armorCutoutNoCull(texture), stack.hasFoil());
            // 0xFFFFFFFF is an opaque white tint, so the skin texture is drawn without recoloring.
            wings.renderToBuffer(pose, vertices, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        } finally {
            // Popping in finally keeps the pose stack balanced even if a texture lookup or draw
            // throws.
            pose.popPose();
        }
    }
}
