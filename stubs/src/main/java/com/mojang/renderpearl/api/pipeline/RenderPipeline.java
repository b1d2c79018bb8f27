// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

/** A named render pipeline; nothing is rendered. */
public record RenderPipeline(String name) {}
