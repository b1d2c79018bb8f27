/*
 * Draws a living entity into a GUI target by calling, through reflection, a void method on the
 * target whose nine parameters are a render state, a size, a camera vector, two rotations and four
 * ints; the method is found by parameter types and cached per target class. render builds a render
 * state from the entity's renderer, removes shadow and outline, fixes pose and scale, then invokes
 * the cached method. suppressCape is a separate hook that hides the vanilla cape when parts[0] is
 * non-empty.
 */
package com.telmelio.telmelio.client.gui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * GUI-превью сущности: метод отправки render state ищется по типам параметров
 * и кэшируется по классу цели.
 */
public final class WearPreview {
    /**
     * computeIfAbsent stores nothing when guiMethod throws, so a failed lookup is tried again on
     * the next render.
     */
    private static final ConcurrentHashMap<Class<?>, Method> GUI = new ConcurrentHashMap<>();

    private WearPreview() {}

    /** Скрывает ванильный плащ, если в превью задан свой. */
    public static void suppressCape(AvatarRenderState state, String[] parts) {
        if (WearRules.hasCape(parts)) state.showCape = false;
    }

    /**
     * Scans the public methods, inherited ones included, and returns the first exact signature
     * match, throwing if there is none.
     */
    private static Method guiMethod(Class<?> c) {
        for (Method m : c.getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (m.getReturnType() == void.class && p.length == 9
                    && p[0] == EntityRenderState.class && p[1] == float.class
                    && p[2] == Vector3fc.class && p[3] == Quaternionfc.class && p[4] == Quaternionfc.class
                    && p[5] == int.class && p[6] == int.class && p[7] == int.class && p[8] == int.class) {
                return m;
            }
        }
        throw new IllegalStateException("TELMELIO: GUI entity submission method not found: " + c.getName());
    }

    /**
     * x, y, w and h become the four int arguments, size is passed as a float, turnY is in degrees,
     * and yOffset raises the camera point.
     */
    public static void render(Object target, int x, int y, int w, int h, int size, float yOffset, float turnY, float unused, LivingEntity e) {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderState state = mc.getEntityRenderDispatcher().getRenderer(e).createRenderState(e, 1f);
        // без теней и обводки
        state.shadowPieces.clear();
        state.outlineColor = 0;
        if (state instanceof LivingEntityRenderState living) {
            // фиксированная поза
            living.bodyRot = 180f;
            living.yRot = 0f;
            living.xRot = 0f;
            // размеры бокса приводим к масштабу 1
            if (living.scale > 0f) {
                living.boundingBoxWidth /= living.scale;
                living.boundingBoxHeight /= living.scale;
            }
            living.scale = 1f;
        }

        // Rotates 180° about Z and then by turnY about Y; the camera points at half the box height
        // plus yOffset.
        Quaternionf rotation = new Quaternionf().rotateZ((float) Math.PI).rotateY((float) Math.toRadians(turnY));
        Vector3f camera = new Vector3f(0, state.boundingBoxHeight / 2f + yOffset, 0);
        Method m = GUI.computeIfAbsent(target.getClass(), WearPreview::guiMethod);
        try {
            m.invoke(target, state, (float) size, camera, rotation, new Quaternionf(), x, y, w, h);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new IllegalStateException("TELMELIO accessory preview", cause);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("TELMELIO accessory preview", ex);
        }
    }
}
