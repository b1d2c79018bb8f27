// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Level level;
    private final UUID uuid;
    private final int id = NEXT_ID.incrementAndGet();
    private final CompoundTag persistentData = new CompoundTag();
    private final RandomSource random;
    private double x, y, z;
    private float yRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;
    public int tickCount;
    public double fallDistance;

    protected Entity(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
        // Seeded from the host's seed setting, so a run's outcomes repeat.
        this.random = RandomSource.create(new java.util.SplittableRandom(standin.Host.seed() ^ uuid.getLeastSignificantBits()).nextLong());
    }

    /** The entity's level, typed as the caller needs it (a server player's is a ServerLevel). */
    @SuppressWarnings("unchecked")
    public <L extends Level> L level() { return (L) level; }
    public UUID getUUID() { return uuid; }
    public int getId() { return id; }
    public CompoundTag getPersistentData() { return persistentData; }
    public RandomSource getRandom() { return random; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public BlockPos blockPosition() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public float getYRot() { return yRot; }
    /**
     * This ignores pitch, so y is always 0, unlike the game, which tilts the vector by the x
     * rotation; a yRot of 90 gives about (-1, 0, 0).
     */
    public Vec3 getLookAngle() { double r = Math.toRadians(yRot); return new Vec3(-Math.sin(r), 0, Math.cos(r)); }
    /** Height of the hit box; players' 1.8 (the only entities the stand-in world moves). */
    public float getBbHeight() { return 1.8f; }
    /**
     * 1.8 times 0.9 gives 1.62, a standing player's eye height in the game, which reads it from
     * the entity's dimensions instead.
     */
    public double getEyeY() { return y + getBbHeight() * 0.9; }
    /**
     * This is always true here, while the game tracks real ground contact.
     */
    public boolean onGround() { return true; }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public boolean isRemoved() { return removed; }

    public float getBbWidth() { return 0.6f; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    private float xRot;

    public double xo, yo, zo;
    public Vec3 position() { return new Vec3(x, y, z); }
    public double distanceToSqr(Vec3 v) { return new Vec3(x - v.x, y - v.y, z - v.z).lengthSqr(); }
    /**
     * These four flags are fixed false here, unlike the game, which reports the entity's actual
     * state.
     */
    public boolean isInvisible() { return false; }
    public boolean isSprinting() { return false; }
    public boolean isCrouching() { return false; }
    public boolean isPassenger() { return false; }
}
