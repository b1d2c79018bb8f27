// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.entity;

public final class EntityTypes {
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = new EntityType<>(LightningBolt::new);

    private EntityTypes() {}

    /** Mobs the GUI previews name; the stand-in world spawns none of them. */
    public static final EntityType<Entity> ZOMBIE = new EntityType<>(level -> null);
    /**
     * Like ZOMBIE, this type and each one below returns null from create, where the game returns a
     * new mob.
     */
    public static final EntityType<Entity> SKELETON = new EntityType<>(level -> null);
    public static final EntityType<Entity> CREEPER = new EntityType<>(level -> null);
    public static final EntityType<Entity> SPIDER = new EntityType<>(level -> null);
    public static final EntityType<Entity> VILLAGER = new EntityType<>(level -> null);
    public static final EntityType<Entity> PIGLIN = new EntityType<>(level -> null);
    public static final EntityType<Entity> ENDERMAN = new EntityType<>(level -> null);
    public static final EntityType<Entity> WITCH = new EntityType<>(level -> null);
    public static final EntityType<Entity> PILLAGER = new EntityType<>(level -> null);
    public static final EntityType<Entity> BLAZE = new EntityType<>(level -> null);
    public static final EntityType<Entity> SLIME = new EntityType<>(level -> null);
    public static final EntityType<Entity> DROWNED = new EntityType<>(level -> null);
    public static final EntityType<Entity> WITHER_SKELETON = new EntityType<>(level -> null);
    public static final EntityType<Entity> IRON_GOLEM = new EntityType<>(level -> null);
}
