// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** Entity render types, named after their kind and texture. */
public final class RenderTypes {
    private RenderTypes() {}

    public static RenderType entitySolid(Identifier texture) { return new RenderType("entity_solid " + texture); }
    public static RenderType entityTranslucent(Identifier texture) { return new RenderType("entity_translucent " + texture); }
}
