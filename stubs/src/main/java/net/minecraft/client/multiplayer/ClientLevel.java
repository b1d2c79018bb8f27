// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The client's view of the world: it holds the local player only. */
public class ClientLevel extends Level {
    @Override public MinecraftServer getServer() { return null; }

    public Player getPlayerByUUID(UUID id) {
        Player p = Minecraft.getInstance().player;
        return p != null && p.getUUID().equals(id) ? p : null;
    }

    private final RandomSource random = RandomSource.create();

    public Entity getEntity(int id) {
        Player p = Minecraft.getInstance().player;
        return p != null && p.getId() == id ? p : null;
    }

    public List<AbstractClientPlayer> players() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p == null ? List.of() : List.of(p);
    }

    public RandomSource getRandom() { return random; }

    /** Particles are engine work: accepted and dropped. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double vx, double vy, double vz) {}
}
