package com.telmelio.telmelio.common.event;

import com.telmelio.telmelio.common.data.CreditServer;
import com.telmelio.telmelio.common.data.GodServer;
import com.telmelio.telmelio.common.data.MailServer;
import com.telmelio.telmelio.common.data.QuestServer;
import com.telmelio.telmelio.common.data.ShulkerServer;
import com.telmelio.telmelio.common.data.SkinServer;
import com.telmelio.telmelio.common.data.UpgradeAudio;
import com.telmelio.telmelio.common.registry.ModRegistry;
import com.telmelio.telmelio.common.value.Cosmetics;
import com.telmelio.telmelio.common.value.Cosmetics.Slot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import static net.minecraft.core.particles.ParticleTypes.*;

/**
 * Effets des cosmétiques côté serveur (particules et sons), plus la
 * progression des défis (kill, minage, saut, marche) et le nettoyage
 * des tables par joueur.
 */
@EventBusSubscriber(modid = "telmelio")
public class FxEvents {

    /** Flèches en vol portant une traîne Shot. */
    private static final List<Trail> TRAILS = new ArrayList<>();

    /** Dernière position XZ par joueur. */
    private static final Map<UUID, double[]> LAST = new HashMap<>();

    /** 60 % de particules en moins sur tous les effets de cosmétiques. */
    private static final double FX_SCALE = 0.4;
    /** n() pondéré par un facteur de volume. */
    private static int nv(int n, float f) {
        // Same as n(), with an extra density factor. At least one particle is always sent: n = 10
        // with f = 0.55 gives round(2.2) = 2.
        return Math.max(1, (int) Math.round(n * FX_SCALE * f));
    }

    /** Dernier proc par joueur pour l'effet d'armure Super. */
    private static final Map<UUID, Long> ARMOR_CD = new HashMap<>();

    private record Trail(AbstractArrow arrow, Cosmetics.Cos fx) {
    }

    /** Nombre de particules à l'échelle (60 % de moins). */
    private static int n(int base) {
        // Scales the base count by FX_SCALE with a floor of 1. For example, 16 gives round(6.4) =
        // 6, and 1 still gives 1.
        return Math.max(1, (int) Math.round(base * FX_SCALE));
    }

    private static void emit(ServerLevel lv, Cosmetics.Cos c, double x, double y,
                             double z, double spread, double speed, int count) {
        // Vertical spread is 60 % of the horizontal spread, which keeps the cloud flatter than it
        // is wide.
        lv.sendParticles(c.part().get(), x, y, z,
                n(count), spread, spread * 0.6, spread, speed);
    }

    /** Son enregistré {@code id} à la position voulue (volume fixe). */
    private static void sound(ServerLevel lv, String id, double x, double y,
                              double z, float vol, float pitch) {
        // An unknown sound id simply plays nothing. The volume is always 0.65.
        var h = ModRegistry.SKIN_SOUNDS.get(id);
        if (h != null)
            lv.playSound(null, x, y, z, h.get(),
                    SoundSource.PLAYERS, 0.65f, pitch);
    }

    /** Cosmétique d'arme du coup : flèche → arc ou arbalète, sinon outil
     * en main, seulement pour un coup direct de l'arme. */
    private static Cosmetics.Cos weaponSkin(ServerPlayer p, DamageSource src) {
        var direct = src.getDirectEntity();
        if (direct instanceof AbstractArrow a) {
            ItemStack w = a.getWeaponItem();
            // The slot follows the weapon that fired the arrow. If the weapon is null or anything
            // other than a crossbow, the bow skin is used.
            return SkinServer.equipped(p, w != null
                    && w.getItem() instanceof CrossbowItem
                    ? Slot.CROSSBOW : Slot.BOW);
        }
        // Only melee damage dealt by the player's own body continues past here. Thrown or indirect
        // damage gets no weapon effect.
        if (direct != p) return null; // pas un coup direct du joueur
        Cosmetics.Cos skin = handToolSkin(p);
        if (skin == null) return null;
        // attaque directe, coup de lance ou écrasement de masse uniquement
        boolean armed = src.is(DamageTypes.PLAYER_ATTACK)
                || (skin.slot() == Slot.SPEAR && src.is(DamageTypes.SPEAR))
                || (skin.slot() == Slot.MACE && src.is(DamageTypes.MACE_SMASH));
        return armed ? skin : null;
    }

    /** Skin de l'outil tenu en main principale, null sinon. */
    private static Cosmetics.Cos handToolSkin(ServerPlayer p) {
        ItemStack held = p.getMainHandItem();
        Slot slot = Cosmetics.skinSlotOf(held.getItem());
        if (slot == null) return null;
        return switch (slot) {
            case SWORD, AXE, PICKAXE, SHOVEL, HOE, MACE, SPEAR ->
                    SkinServer.skinFor(p, held);
            default -> null;
        };
    }

    /** Effet Super selon la clé fx du skin, autour d'un point ; le
     * volume règle la densité des particules. */
    private static void superHit(ServerLevel lv, Cosmetics.Cos skin,
                                 double x, double y, double z) {
        superHit(lv, skin, x, y, z, 1f);
    }

    private static void superHit(ServerLevel lv, Cosmetics.Cos skin,
                                 double x, double y, double z, float volume) {
        String id = skin.fxKey();
        // petit écart de pitch à chaque appel
        float pitch = 0.9f + lv.getRandom().nextFloat() * 0.25f;
        switch (id) {
            case "rgb" -> {
                // anneau arc-en-ciel tournant autour du point
                for (int i = 0; i < 14; i++) {
                    double a = Math.PI * 2 * i / 14;
                    // The hue moves by 0.05 per game tick, so the ring's colours rotate over time.
                    // rainbow() keeps only the fractional part.
                    lv.sendParticles(rainbow(i / 14.0 + lv.getGameTime() * 0.05, 1.4f),
                            x + Math.cos(a) * 0.5, y, z + Math.sin(a) * 0.5,
                            1, 0, 0, 0, 0);
                }
                lv.sendParticles(rainbow(lv.getRandom().nextDouble(), 1.2f), x, y, z,
                        nv(16, volume), 0.35, 0.4, 0.35, 0);
                lv.sendParticles(FIREWORK, x, y, z, nv(12, volume), 0.3, 0.3, 0.3, 0.12);
                lv.sendParticles(ELECTRIC_SPARK, x, y, z, nv(10, volume), 0.4, 0.4, 0.4, 0.3);
            }
            case "aether" -> {
                lv.sendParticles(CLOUD, x, y, z, nv(16, volume), 0.35, 0.3, 0.35, 0.07);
                lv.sendParticles(END_ROD, x, y, z, nv(12, volume), 0.4, 0.5, 0.4, 0.12);
                lv.sendParticles(SNOWFLAKE, x, y, z, nv(10, volume), 0.4, 0.4, 0.4, 0.05);
            }
            case "white" -> {
                lv.sendParticles(END_ROD, x, y, z, nv(26, volume), 0.35, 0.4, 0.35, 0.09);
                lv.sendParticles(ENCHANTED_HIT, x, y, z, nv(14, volume), 0.4, 0.4, 0.4, 0.2);
            }
            case "blackandwhite" -> {
                DustParticleOptions wh = new DustParticleOptions(0xFFFFFF, 1.3f);
                DustParticleOptions blk = new DustParticleOptions(0x0D0D0D, 1.3f);
                for (int i = 0; i < 16; i++) { // anneau N/B
                    double a = Math.PI * 2 * i / 16;
                    lv.sendParticles(i % 2 == 0 ? wh : blk,
                            x + Math.cos(a) * 0.55, y, z + Math.sin(a) * 0.55, 1, 0, 0, 0, 0);
                }
                lv.sendParticles(wh, x, y, z, nv(14, volume), 0.3, 0.35, 0.3, 0);
                lv.sendParticles(blk, x, y, z, nv(14, volume), 0.3, 0.35, 0.3, 0);
                lv.sendParticles(SQUID_INK, x, y, z, nv(6, volume), 0.25, 0.25, 0.25, 0.05);
                lv.sendParticles(WHITE_ASH, x, y, z, nv(30, volume), 0.5, 0.5, 0.5, 0.02);
                lv.sendParticles(ColorParticleOption.create(FLASH, 0xFFFFFF), x, y, z, 1, 0, 0, 0, 0);
            }
            case "lighting" -> {
                lv.sendParticles(ELECTRIC_SPARK, x, y, z, nv(34, volume), 0.45, 0.6, 0.45, 0.45);
                lv.sendParticles(CRIT, x, y, z, nv(14, volume), 0.4, 0.5, 0.4, 0.4);
                // éclair VFX rare (décoratif, visual-only) à pleine puissance
                if (volume >= 1f && lv.getRandom().nextFloat() < 0.20f) {
                    LightningBolt b = EntityTypes.LIGHTNING_BOLT
                            .create(lv, EntitySpawnReason.TRIGGERED);
                    if (b != null) {
                        b.setPos(x, y - 0.5, z);
                        b.setVisualOnly(true);
                        lv.addFreshEntity(b);
                    }
                }
            }
            case "glitch" -> {
                lv.sendParticles(ELECTRIC_SPARK, x, y, z, nv(22, volume), 0.45, 0.5, 0.45, 0.35);
                lv.sendParticles(SQUID_INK, x, y, z, nv(10, volume), 0.3, 0.3, 0.3, 0.12);
                lv.sendParticles(ENCHANT, x, y, z, nv(24, volume), 0.5, 0.5, 0.5, 0.8);
            }
            case "glass" -> {
                var gb = new BlockParticleOption(
                        ParticleTypes.BLOCK,
                        Blocks.GLASS.defaultBlockState());
                lv.sendParticles(gb, x, y, z, nv(34, volume), 0.35, 0.45, 0.35, 0.25);
                lv.sendParticles(CRIT, x, y, z, nv(12, volume), 0.4, 0.4, 0.4, 0.3);
            }
            default -> { }
        }
        // The sound key is built from the fx key. Keys with no registered sound, including unknown
        // fx keys, play silently.
        sound(lv, "skin_" + id, x, y, z, 0.9f * volume, pitch);
    }

    // --- Formes

    /** Anneau horizontal. */
    private static void ring(ServerLevel lv, ParticleOptions o,
                             double x, double y, double z, double r, int pts, double speed) {
        for (int i = 0; i < pts; i++) {
            double a = Math.PI * 2 * i / pts;
            double cx = Math.cos(a), cz = Math.sin(a);
            // With a count of 0, the three offset values are used as a direction and speed as its
            // magnitude, so the particles fly outward from the ring's centre instead of being
            // scattered.
            lv.sendParticles(o, x + cx * r, y, z + cz * r, 0, cx, 0.05, cz, speed);
        }
    }

    /** Hélice verticale (un ou plusieurs brins). */
    private static void helix(ServerLevel lv, ParticleOptions o,
                              double x, double y, double z, double r, double h,
                              int pts, double phase, int strands) {
        for (int s = 0; s < strands; s++) {
            for (int i = 0; i < pts; i++) {
                double t = i / (double) pts;
                // Each strand makes two full turns (4π) over its height. Strands are spaced evenly
                // around the circle: two strands sit half a turn apart.
                double a = phase + t * Math.PI * 4 + s * Math.PI * 2 / strands;
                lv.sendParticles(o, x + Math.cos(a) * r, y + t * h, z + Math.sin(a) * r,
                        1, 0, 0, 0, 0);
            }
        }
    }

    /** Burst d'un cosmétique d'impact (kill), enrichi selon la rareté. */
    private static void burst(ServerLevel lv, Cosmetics.Cos c, double x, double y,
                              double z, double spread, double speed, int count) {
        emit(lv, c, x, y, z, spread, speed, count); // pluie de base
        var o = c.part().get();
        // Extra shapes appear only at higher rarity. Rarity 1 adds a fast ring, 2 adds a second,
        // higher ring, and 3 adds a double helix whose phase follows the game time.
        if (c.rarity() >= 1) ring(lv, o, x, y, z, 0.25, 6 + c.rarity() * 3, 0.12 + c.rarity() * 0.04);
        if (c.rarity() >= 2) ring(lv, o, x, y + 0.4, z, 0.15, 8, 0.08);
        if (c.rarity() >= 3) helix(lv, o, x, y - 0.3, z, 0.45, 1.6, 8, lv.getGameTime() * 0.2, 2);
    }

    /** Flèche en vol : traîne par samples le long de la trajectoire.
     * Rareté ≥ 2 : trainée qui tourne autour de l'axe de vol. Vitesse
     * rapide → plus de samples (continuité). */
    private static void trail(ServerLevel lv, Cosmetics.Cos c, AbstractArrow a) {
        Vec3 v = a.getDeltaMovement();
        double len = v.length();
        if (len < 0.03) return;
        var o = c.part().get();
        // Faster arrows cover more distance per tick, so they get more samples: over 1.2 blocks
        // per tick gives 4 samples, over 0.6 gives 3, otherwise 2.
        int samples = len > 1.2 ? 4 : (len > 0.6 ? 3 : 2);
        // base orthonormée autour de la vélocité pour la trainée tournante
        Vec3 dir = v.scale(1.0 / len);
        // The sideways axis is perpendicular to the flight direction in the horizontal plane. For
        // an arrow flying straight up or down it is near zero, so the fixed X axis is used instead
        // of dividing by almost nothing.
        Vec3 side = new Vec3(-dir.z, 0, dir.x);
        double sl = side.length();
        side = sl < 1.0E-4 ? new Vec3(1, 0, 0) : side.scale(1.0 / sl);
        // dir, side and up are unit vectors at right angles to each other. The offset built from
        // side and up therefore circles the flight axis at radius r without drifting along it.
        Vec3 up = dir.cross(side);
        // rotation selon la rareté (en dessous : trainée droite)
        double r = c.rarity() >= 2 ? 0.14 : 0;
        for (int i = 0; i < samples; i++) {
            // The fraction f steps back from the arrow along one tick of movement. With 4 samples
            // it takes 0.125, 0.375, 0.625 and 0.875 times the velocity behind the tip.
            double f = (i + 0.5) / samples; // 0 tête → 1 queue
            double ox = 0, oy = 0, oz = 0;
            if (r > 0) {
                // The angle depends on the arrow's age plus f, so the spiral keeps turning from
                // one tick to the next instead of restarting.
                double ang = (a.tickCount + f) * 1.3; // rotation continue
                double cs = Math.cos(ang) * r, sn = Math.sin(ang) * r;
                ox = side.x * cs + up.x * sn;
                oy = side.y * cs + up.y * sn;
                oz = side.z * cs + up.z * sn;
            }
            lv.sendParticles(o, a.getX() - v.x * f + ox, a.getY() - v.y * f + oy,
                    a.getZ() - v.z * f + oz, 1, 0, 0, 0, 0);
        }
    }

    /** Bouclier : FX Super au blocage si le skin de bouclier est Super. */
    @SubscribeEvent
    public static void onShield(LivingShieldBlockEvent e) {
        // Only hits the shield actually stopped trigger the effect.
        if (!e.getBlocked()) return;
        if (!(e.getEntity() instanceof ServerPlayer p)
                || !(p.level() instanceof ServerLevel lv)) return;
        Cosmetics.Cos skin = SkinServer.equipped(p, Slot.SHIELD);
        if (skin == null || !skin.isSuper()) return;
        // The effect is placed 0.6 blocks in front of the player's eyes, slightly below eye level,
        // where the shield is held.
        Vec3 f = p.getLookAngle().scale(0.6);
        superHit(lv, skin, p.getX() + f.x, p.getEyeY() - 0.4 + f.y * 0.3,
                p.getZ() + f.z, 0.6f);
    }

    /** Armure Super : FX quand le joueur subit des dégâts. */
    @SubscribeEvent
    public static void onHurt(LivingDamageEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)
                || !(p.level() instanceof ServerLevel lv)) return;
        // Damage fully absorbed by armour or absorption hearts gives zero health damage and shows
        // no effect.
        if (e.getHealthDamage() <= 0) return;
        Cosmetics.Cos skin = null;
        // All four armour pieces are scanned and the last Super one found wins, so feet beats
        // legs, legs beats chest and chest beats head when several are Super.
        for (var es : new EquipmentSlot[]{
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET}) {
            Cosmetics.Cos c = SkinServer.skinFor(p, p.getItemBySlot(es));
            if (c != null && c.isSuper()) skin = c;
        }
        if (skin == null) return;
        long now = lv.getGameTime();
        Long last = ARMOR_CD.get(p.getUUID());
        // The armour cooldown is 10 game ticks, about half a second at 20 ticks per second. A hit
        // within that window of the last proc is skipped, so repeated damage such as fire or
        // poison does not stack effects.
        if (last != null && now - last < 10) return; // 0.5 s
        ARMOR_CD.put(p.getUUID(), now);
        superHit(lv, skin, p.getX(), p.getY() + 1.0, p.getZ(), 0.55f);
    }

    /** Coup infligé par un joueur : cosmétique Hit + FX Super d'arme. */
    @SubscribeEvent
    public static void onHit(LivingDamageEvent.Post e) {
        if (!(e.getSource().getEntity() instanceof ServerPlayer p)
                || !(p.level() instanceof ServerLevel lv)) return;
        Entity v = e.getEntity();
        // Hitting yourself and hits that did no health damage show nothing.
        if (v == p || e.getHealthDamage() <= 0) return;
        double x = v.getX(), y = v.getY() + v.getBbHeight() * 0.6, z = v.getZ();

        // cosmétique Hit, puis l'effet Super de l'arme par-dessus
        Cosmetics.Cos hit = SkinServer.equipped(p, Slot.HIT);
        if (hit != null) emit(lv, hit, x, y, z, 0.3, 0.12, hit.count());
        Cosmetics.Cos skin = weaponSkin(p, e.getSource());
        if (skin != null && skin.isSuper()) {
            // A Super mace hit counts as a smash when the player has fallen more than 1.5 blocks,
            // is not gliding, and struck directly. Any other Super weapon hit uses the plain
            // superHit.
            if (skin.slot() == Slot.MACE
                    && p.fallDistance > 1.5 && !p.isFallFlying()
                    && e.getSource().getDirectEntity() == p) {
                maceSmash(lv, skin, v, (float) p.fallDistance); // vague de choc + hélice
            } else {
                superHit(lv, skin, x, y, z);
            }
        }
    }

    /** Poussière arc-en-ciel de teinte {@code hue} (partie fractionnaire),
     * HSV saturé. */
    private static DustParticleOptions rainbow(double hue, float size) {
        // The value is wrapped into 0 to 1, so any hue, including negative values, maps onto the
        // colour wheel.
        int c = Mth.hsvToRgb((float) (hue - Math.floor(hue)), 1f, 1f);
        return new DustParticleOptions(c, size);
    }

    /** Écrasement de masse Super : anneaux au sol et hélice montante dont
     * l'ampleur croît avec la chute, puis FX Super et son d'impact. */
    private static void maceSmash(ServerLevel lv, Cosmetics.Cos skin, Entity v, float fall) {
        String id = skin.fxKey();
        double x = v.getX(), y = v.getY() + 0.08, z = v.getZ();
        // The power scales linearly up to a 14-block fall. A 7-block fall gives 0.5 and 3 + 2 = 5
        // rings... rather, 2 + round(1.5) = 4 rings.
        float power = Math.min(1f, fall / 14f); // 1.5 → ~0.1, 14+ → 1
        int rings = 2 + Math.round(power * 3f); // 2 … 5
        // même sens de rotation pour tous les anneaux (phase temporelle)
        double phase = lv.getGameTime() * 0.05;
        for (int r = 0; r < rings; r++) {
            // écart entre anneaux qui grandit avec la puissance de la chute
            double rad = 0.5 + r * (0.55 + power * 0.5);
            int pts = 16 + r * 8;
            for (int i = 0; i < pts; i++) {
                double a = Math.PI * 2 * i / pts;
                double cx = Math.cos(a), cz = Math.sin(a);
                double px = x + cx * rad, pz = z + cz * rad;
                switch (id) {
                    case "rgb" -> lv.sendParticles(rainbow(
                            i / (double) pts + r * 0.12 + phase, 1.6f),
                            px, y, pz, 1, 0, 0, 0, 0);
                    case "aether" -> lv.sendParticles(r % 2 == 0 ? CLOUD : SNOWFLAKE,
                            px, y, pz, 0, cx, 0.04, cz, 0.18);
                    case "white" -> lv.sendParticles(END_ROD,
                            px, y, pz, 0, cx, 0.03, cz, 0.15);
                    default -> lv.sendParticles(CRIT,
                            px, y, pz, 0, cx, 0.05, cz, 0.3);
                }
            }
        }
        int h = 10 + Math.round(power * 14f); // tronc de choc plus haut
        for (int i = 0; i < h; i++) {
            double t = i / (double) h;
            double a = t * Math.PI * 6;
            // The column narrows toward the top, from radius 0.45 down to 0.18, over three full
            // turns.
            double rr = 0.45 * (1.0 - t * 0.6);
            double py = y + t * (2.2 + power * 2.0);
            for (int s = 0; s < 2; s++) {
                double ax = x + Math.cos(a + s * Math.PI) * rr;
                double az = z + Math.sin(a + s * Math.PI) * rr;
                switch (id) {
                    case "rgb" -> lv.sendParticles(rainbow(t + s * 0.5 + phase, 1.3f),
                            ax, py, az, 1, 0, 0, 0, 0);
                    // signature minimale : que des END_ROD
                    case "aether" -> lv.sendParticles(END_ROD,
                            ax, py, az, 1, 0, 0, 0, 0);
                    default -> lv.sendParticles(END_ROD,
                            ax, py, az, 1, 0, 0, 0, 0);
                }
            }
        }
        switch (id) { // touche finale au cœur
            case "rgb" -> {
                lv.sendParticles(FIREWORK, x, y + 0.6, z,
                        30 + Math.round(power * 30f), 0.6, 0.5, 0.6, 0.25);
                lv.sendParticles(ELECTRIC_SPARK, x, y + 0.4, z, 20, 0.8, 0.3, 0.8, 0.4);
            }
            case "aether" -> {
                lv.sendParticles(CLOUD, x, y + 0.3, z, 24, 0.8, 0.2, 0.8, 0.06);
                lv.sendParticles(ENCHANT, x, y + 1.0, z, 40, 0.6, 0.8, 0.6, 1.0);
            }
            case "white" -> lv.sendParticles(ENCHANTED_HIT, x, y + 0.6, z,
                    30, 0.7, 0.5, 0.7, 0.4);
        }
        lv.sendParticles(ColorParticleOption.create(FLASH, 0xFFFFFF),
                x, y + 0.8, z, 1, 0, 0, 0, 0);
        lv.sendParticles(EXPLOSION, x, y + 0.4, z,
                1 + Math.round(power * 2f), 0.5, 0.1, 0.5, 0);

        // couche signature au point d'impact
        superHit(lv, skin, x, y + v.getBbHeight() * 0.6, z, 1f);
        // + son d'impact dédié (pitch plus grave selon la chute)
        sound(lv, "skin_mace_slam", x, y, z,
                1.1f + 0.6f * power,
                0.95f + lv.getRandom().nextFloat() * 0.1f - 0.12f * power);
    }

    /** Mort d'une entité tuée par un joueur : défi kill (hostiles) +
     * cosmétique Kill. */
    @SubscribeEvent
    public static void onKill(LivingDeathEvent e) {
        if (!(e.getSource().getEntity() instanceof ServerPlayer p)
                || !(p.level() instanceof ServerLevel lv)) return;
        Entity v = e.getEntity();
        if (v == p) return;
        // défi kill : hostile tué
        if (v instanceof Enemy) {
            QuestServer.progress(p, QuestServer.KILL, 1);
        }

        Cosmetics.Cos k = SkinServer.equipped(p, Slot.KILL);
        if (k != null) burst(lv, k, v.getX(), v.getY() + v.getBbHeight() * 0.5,
                v.getZ(), 0.4, 0.15, k.count());
    }

    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)
                || !(p.level() instanceof ServerLevel lv)) return;
        QuestServer.progress(p, QuestServer.JUMP, 1);
        Cosmetics.Cos j = SkinServer.equipped(p, Slot.JUMP);
        if (j == null) return;
        var o = j.part().get();
        double x = p.getX(), y = p.getY() + 0.04, z = p.getZ();
        // The dust uses half the cosmetic's count, with a minimum of 4 before scaling.
        emit(lv, j, x, y + 0.06, z, 0.3, 0.03, Math.max(4, j.count() / 2)); // poussière
        ring(lv, o, x, y, z, 0.3, 10 + j.rarity() * 3, 0.12 + j.rarity() * 0.05);
        if (j.rarity() >= 1) ring(lv, o, x, y + 0.02, z, 0.62, 12 + j.rarity() * 3, 0.07);
        if (j.rarity() >= 3) ring(lv, o, x, y + 0.04, z, 0.95, 18, 0.05);
    }

    /** Connexion : courrier, puis état des skins et port croisé. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            MailServer.send(p, false); // lettre à la connexion
            // réinitialise puis renvoie l'état des skins
            SkinServer.forget(p);
            SkinServer.sendState(p);
            SkinServer.applyAll(p);
            // Other players are told what this player wears, and this player is told what everyone
            // already online wears.
            SkinServer.broadcastWear(p); // MAJ croisée : slots portés
            SkinServer.sendAllWear(p); // ... et slots des autres joueurs présents
        }
    }

    /** Réapparition : on rejoue l'état complet des skins. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            // Cached skin state is cleared and replayed after respawn.
            SkinServer.forget(p);
            SkinServer.sendState(p);
            SkinServer.applyAll(p);
        }
    }

    /** Déconnexion : purge des tables par joueur. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            SkinServer.forget(p);
            // Every per-player table is cleared on logout, so none keeps entries for players who
            // have left.
            LAST.remove(p.getUUID());
            ARMOR_CD.remove(p.getUUID());
            QuestServer.forget(p);
            ShulkerServer.forget(p);
            MailServer.forget(p);
            CreditServer.forget(p);
        }
    }

    /** Flèche tirée par un joueur : traîne Shot + son du skin Super
     * d'arc ou d'arbalète. */
    @SubscribeEvent
    public static void onArrow(EntityJoinLevelEvent e) {
        // Only server-side arrows owned by a player are handled.
        if (e.getLevel().isClientSide() || !(e.getEntity() instanceof AbstractArrow a)) return;
        if (!(a.getOwner() instanceof ServerPlayer p)) return;
        // traîne FX suivie côté serveur
        Cosmetics.Cos fx = SkinServer.equipped(p, Slot.SHOT);
        // The list is capped at 300 tracked arrows. Beyond that, new arrows get no trail, which
        // bounds the work done in onTick.
        if (fx != null && TRAILS.size() < 300) TRAILS.add(new Trail(a, fx));
        // skin d'arc ou d'arbalète selon l'arme du tir
        ItemStack w = a.getWeaponItem();
        var skin = SkinServer.equipped(p, w != null
                && w.getItem() instanceof CrossbowItem
                ? Slot.CROSSBOW : Slot.BOW);
        if (skin == null || !skin.isSuper() || !(p.level() instanceof ServerLevel lv)) return;
        String id = skin.fxKey();
        sound(lv, "skin_" + id, p.getX(), p.getEyeY(), p.getZ(), 0.55f, 1.25f);
    }

    /** Minage : défi mine + FX Super de l'outil en main. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMine(BreakBlockEvent e) {
        // This runs at the lowest priority, so any earlier handler has had the chance to cancel.
        // Cancelled breaks count for neither the challenge nor the effect.
        if (e.isCanceled() || !(e.getPlayer() instanceof ServerPlayer p)) return;
        // Mining progress is counted before the level check, so it does not depend on the effect
        // being shown.
        QuestServer.progress(p, QuestServer.MINE, 1);
        if (!(p.level() instanceof ServerLevel lv)) return;
        Cosmetics.Cos skin = handToolSkin(p);
        if (skin == null || !skin.isSuper()) return;
        BlockPos pos = e.getPos();
        superHit(lv, skin, pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5, 0.65f);
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        int t = server.getTickCount();

        // traînes FX des flèches en vol
        Iterator<Trail> it = TRAILS.iterator();
        while (it.hasNext()) {
            Trail tr = it.next();
            AbstractArrow a = tr.arrow();
            // A trail is dropped once the arrow is removed, older than 160 ticks, or slower than
            // 0.03 blocks per tick (0.03 squared is 0.0009). The speed limit matches the early
            // return in trail(), so stuck arrows leave the list instead of being checked every
            // tick.
            if (a.isRemoved() || a.tickCount > 160
                    || a.getDeltaMovement().lengthSqr() < 0.0009) {
                it.remove();
                continue;
            }
            // An arrow no longer in a server level cannot receive particles, so its entry is
            // dropped rather than kept forever.
            if (!(a.level() instanceof ServerLevel lv)) {
                it.remove();
                continue;
            }
            // Trails are drawn every other tick of the arrow's own age. This halves the packets,
            // and trail() spreads several samples along the path to keep it looking continuous.
            if (a.tickCount % 2 != 0) continue;
            trail(lv, tr.fx(), a);
        }
        ShulkerServer.tick(server);
        GodServer.tick(server);
        MailServer.tick(server);
        UpgradeAudio.tick(server);

        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!(p.level() instanceof ServerLevel lv) || p.isSpectator()) continue;

            // réapplique les skins toutes les 20 ticks (décalé par joueur)
            if (((t + p.getId()) % 20) == 0) SkinServer.applyAll(p);

            Cosmetics.Cos[] eq = SkinServer.equipped(p);

            // déplacement horizontal depuis le tick précédent
            double[] last = LAST.computeIfAbsent(p.getUUID(), k -> new double[]{p.getX(), p.getZ()});
            double moved = Math.hypot(p.getX() - last[0], p.getZ() - last[1]);
            last[0] = p.getX();
            last[1] = p.getZ();
            // défi marche : au sol et vraies foulées uniquement
            if (moved > 0.01 && moved < 2.0 && p.onGround()) {
                QuestServer.walk(p, moved);
            }

            // élytres : une traînée par aile
            Cosmetics.Cos el = eq[Slot.ELYTRA.ordinal()];
            if (el != null && p.isFallFlying() && t % 3 == 0) {
                Vec3 look = p.getLookAngle();
                // recul derrière le joueur, le long de l'axe de vol
                Vec3 back = look.scale(-0.75);
                // axe latéral horizontal (droite/gauche du joueur)
                Vec3 side = new Vec3(-look.z, 0, look.x);
                double sl = side.length();
                // The wing offset is scaled to 0.55 blocks sideways. Looking straight up or down
                // leaves no horizontal sideways direction, so a fixed X offset is used instead.
                side = sl < 1.0E-4 ? new Vec3(0.6, 0, 0) : side.scale(0.55 / sl);
                int n = Math.max(1, el.count() / 2);
                for (int s = -1; s <= 1; s += 2) { // une traînée par aile
                    emit(lv, el, p.getX() + back.x + side.x * s,
                            p.getY() + 0.95 + back.y,
                            p.getZ() + back.z + side.z * s, 0.12, 0.01, n);
                }
            }

            // pas : trace alternée sous chaque pied
            Cosmetics.Cos st = eq[Slot.STEP.ordinal()];
            if (st != null && p.onGround() && moved > 0.04
                    && (t + p.getId()) % 7 == 0) {
                double yaw = Math.toRadians(p.getYRot());
                // direction du regard horizontal
                double fx = -Math.sin(yaw), fz = Math.cos(yaw);
                // The foot flips each time the 7-tick step timer fires. Because the offset is
                // perpendicular to the facing direction, footprints alternate 0.17 blocks to the
                // right and to the left.
                int foot = ((t + p.getId()) / 7) % 2 == 0 ? 1 : -1;
                double ox = fz * 0.17 * foot, oz = -fx * 0.17 * foot;
                emit(lv, st, p.getX() + ox, p.getY() + 0.04, p.getZ() + oz,
                        0.1, 0.01, Math.max(1, st.count() / 2));
                // rareté ≥ 2 : anneau au sol de temps en temps
                if (st.rarity() >= 2 && (t + p.getId()) % 21 == 0)
                    ring(lv, st.part().get(), p.getX(), p.getY() + 0.03,
                            p.getZ(), 0.34, 7 + st.rarity() * 2, 0.03);
            }

            // aura : particule à un angle et une hauteur aléatoires autour
            // du joueur (rayon 0.72, tous les 6 ticks)
            Cosmetics.Cos au = eq[Slot.AURA.ordinal()];
            if (au != null && (t + p.getId()) % 6 == 0) {
                double a = lv.getRandom().nextDouble() * Math.PI * 2;
                emit(lv, au, p.getX() + Math.cos(a) * 0.72,
                        p.getY() + 0.15 + lv.getRandom().nextDouble() * 1.2, // hauteur aléatoire
                        p.getZ() + Math.sin(a) * 0.72,
                        0.12, 0.02, au.count());
            }

            // hélices & anneau tournant autour du joueur
            if (au != null && au.rarity() >= 2 && (t + p.getId()) % 3 == 0) {
                var o = au.part().get();
                int strands = au.rarity() >= 3 ? 2 : 1;
                double ph = t * 0.25;
                for (int s = 0; s < strands; s++) {
                    double a = ph + s * Math.PI;
                    // The height wraps every 25 ticks (0.04 per tick) over 1.35 blocks. With two
                    // strands, the second strand sits half a cycle higher.
                    double hy = ((t * 0.04 + s * 0.5) % 1.0) * 1.35; // monte
                    lv.sendParticles(o, p.getX() + Math.cos(a) * 0.68,
                            p.getY() + 0.10 + hy, p.getZ() + Math.sin(a) * 0.68,
                            1, 0, 0, 0, 0);
                }
                if (au.rarity() >= 3 && (t + p.getId()) % 40 == 0)
                    ring(lv, o, p.getX(), p.getY() + 0.10, p.getZ(), 0.80, 14, 0);
            }
        }
    }
    /** Joue un son enregistré à la hauteur du joueur. */
    public static void upgradeSound(ServerPlayer player, String id, float pitch) {
        // The sound plays one block above the player's feet.
        sound(player.level(), id, player.getX(), player.getY() + 1.0, player.getZ(), 0.65f, pitch);
    }

}
