// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;

/**
 * The overworld: seed, clock (game time and day time, advanced by server ticks), saved data. The world itself is air
 * and not simulated: particles are dropped, sounds only logged, added entities kept but inert.
 */
public final class ServerLevel extends Level {
    private final MinecraftServer server;
    private final long seed;
    private final DimensionDataStorage dataStorage;
    private final RandomSource random;
    private final LevelData levelData = new LevelData();
    private final List<Entity> entities = new ArrayList<>();
    private long clock;

    public ServerLevel(MinecraftServer server, long seed) {
        this.server = server;
        this.seed = seed;
        this.random = RandomSource.create(seed);
        this.dataStorage = new DimensionDataStorage(this, server.getWorldPath(LevelResource.DATA));
    }

    /** One server tick of time. */
    public void tickTime() { clock++; gameTime++; }

    @Override public MinecraftServer getServer() { return server; }
    public long getSeed() { return seed; }
    public long getOverworldClockTime() { return clock; }
    public RandomSource getRandom() { return random; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public LevelData getLevelData() { return levelData; }
    public ResourceKey<Level> dimension() { return OVERWORLD; }

    public int getMinY() { return -64; }
    public int getMaxY() { return 319; }
    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinY() || pos.getY() > getMaxY(); }
    public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }
    /** The world keeps no blocks: placing one does not take. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return false; }
    /**
     * Returns a new empty chunk on every call, so changes made to it are lost; the game returns
     * the loaded chunk.
     */
    public LevelChunk getChunk(int x, int z) { return new LevelChunk(); }
    public BlockEntity getBlockEntity(BlockPos pos) { return null; }
    public <T> T getCapability(BlockCapability<T> cap, BlockPos pos, BlockState state, BlockEntity be, Object context) { return null; }
    public void sendBlockUpdated(BlockPos pos, BlockState before, BlockState after, int flags) {}

    /**
     * Always returns true and keeps a repeated entity twice; the game refuses an entity whose UUID
     * is already present.
     */
    public boolean addFreshEntity(Entity e) { entities.add(e); return true; }
    /** Entities added to the world (kept, not simulated). */
    public List<Entity> entities() { return entities; }
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        // Tests each entity's position against the box; the game tests whether the entity's
        // bounding box intersects it.
        return entities.stream().filter(e -> e != except && box.contains(e.getX(), e.getY(), e.getZ()) && filter.test(e)).toList();
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        System.out.println("[sound] " + sound.location());
    }
}
