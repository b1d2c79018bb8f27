// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** The camera, at the local player's eyes. */
public class Camera {
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() { return position; }
    public void setPosition(Vec3 position) { this.position = position; }
}
