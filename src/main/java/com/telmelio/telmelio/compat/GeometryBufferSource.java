/*
 * Supplies a vertex consumer for a given render type.
 */
package com.telmelio.telmelio.compat;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface GeometryBufferSource {
    VertexConsumer getBuffer(RenderType renderType);
}
