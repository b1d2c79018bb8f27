// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package com.mojang.blaze3d.pipeline;

/** A named render pipeline; nothing is rendered. */
public record RenderPipeline(String name) {}
