// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.EntityType;

/** What an entity renderer would draw (kept as data; nothing is drawn), plus the mods' render data by key. */
public class EntityRenderState {
    public EntityType<?> entityType;
    public int id, lightCoords, outlineColor;
    public float boundingBoxWidth, boundingBoxHeight, eyeHeight, ageInTicks, partialTick;
    public boolean isInvisible;
    public final List<Object> shadowPieces = new ArrayList<>();
    private final Map<ContextKey<?>, Object> renderData = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getRenderData(ContextKey<T> key) { return (T) renderData.get(key); }

    public <T> void setRenderData(ContextKey<T> key, T value) {
        if (value == null) renderData.remove(key);
        else renderData.put(key, value);
    }
}
