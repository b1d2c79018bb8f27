// Stand-in for the Minecraft/NeoForge host API (see host-standin.md): only what the mod calls.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntityType;

/** What an entity renderer would draw (kept as data; nothing is drawn). */
public class EntityRenderState {
    public EntityType<?> entityType;
    public float boundingBoxWidth, boundingBoxHeight, eyeHeight, ageInTicks;
    public int lightCoords, outlineColor;
    public final List<Object> shadowPieces = new ArrayList<>();
}
