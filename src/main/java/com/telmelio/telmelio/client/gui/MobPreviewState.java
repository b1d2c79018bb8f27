/*
 * create() asks the renderer for a fresh state and rejects any that is not a living-entity state.
 * It fills in size, eye height, age, pose, hurt tint and light from the entity type and arguments,
 * then sets fixed defaults on piglin, villager, slime and iron golem states.
 */
package com.telmelio.telmelio.client.gui;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.IronGolemRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.PiglinRenderState;
import net.minecraft.client.renderer.entity.state.SlimeRenderState;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Crackiness;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.piglin.PiglinArmPose;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;

/** Builds a living-entity render state for a static mob preview, without a live
 * entity, seeding the fields some renderers need. */
public final class MobPreviewState {
    private MobPreviewState() {}

    /**
     * ticks becomes the state's age for animation, and hurt turns on the red damage tint.
     */
    public static LivingEntityRenderState create(EntityRenderer<?, ?> renderer, EntityType<?> type,
                                                 float ticks, boolean hurt) {
        EntityRenderState raw = renderer.createRenderState();
        // A renderer whose state is not a LivingEntityRenderState makes this throw
        // IllegalArgumentException.
        if (!(raw instanceof LivingEntityRenderState state))
            throw new IllegalArgumentException("Not a living renderer: " + type);
        EntityDimensions dim = type.getDimensions();
        state.entityType = type;
        state.boundingBoxWidth = dim.width();
        state.boundingBoxHeight = dim.height();
        state.eyeHeight = dim.eyeHeight();
        state.ageInTicks = ticks;
        state.ageScale = 1f;
        state.scale = 1f;
        state.pose = Pose.STANDING;
        state.hasRedOverlay = hurt;
        // Full brightness.
        state.lightCoords = 15728880;
        if (state instanceof PiglinRenderState piglin) piglin.armPose = PiglinArmPose.DEFAULT;
        if (state instanceof VillagerRenderState villager) {
            // A plains villager with no profession at level 1.
            villager.villagerData = new VillagerData(
                    BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.PLAINS),
                    BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE), 1);
        }
        // Size 1 is used for every slime preview, whatever its live size would be.
        if (state instanceof SlimeRenderState slime) slime.size = 1;
        if (state instanceof IronGolemRenderState golem) golem.crackiness = Crackiness.Level.NONE;
        return state;
    }
}
