/*
 * Draws cosmetic wear (cape, hat, glasses, gloves, wings) on players and spawns matching ambient
 * particles on the client. When a render state is built, a state modifier copies each player's
 * wear ids and position tweaks from ClientWear into a WearSnapshot on the state. Layer.submit
 * reads it back, puts it in a thread-local so wearPos can reach it from helpers, builds every
 * piece into one DeferredGeometry, and submits once. The arm handler repeats this for the
 * first-person glove, and the client tick spawns particles from live ClientWear data. Wing
 * textures become extruded meshes via alpha masks cached in MASKS; other pieces are coloured boxes
 * on a white texture.
 */
package com.telmelio.telmelio.client.render;

import com.telmelio.telmelio.client.data.ClientWear;
import com.telmelio.telmelio.client.gui.WearPreview;
import com.telmelio.telmelio.compat.DeferredGeometry;
import com.telmelio.telmelio.compat.GeometryBufferSource;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.ClientAvatarEntity;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.renderstate.AvatarRenderStateModifier;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;

import org.joml.Vector3f;

public final class WearRender {

    /**
     * Slot indices into both the wear id array and the position array; WINGS = 4 is why the
     * snapshot builds five position slots.
     */
    public static final int CAPE = 0, HAT = 1, GLASSES = 2, GLOVES = 3, WINGS = 4;

    private WearRender() {}

    private static Identifier rl(String path) { return Identifier.fromNamespaceAndPath("telmelio", path); }
    /**
     * Caches one Identifier per texture name in RLS so per-frame lookups such as "cape_galaxy_3"
     * reuse the same object.
     */
    private static Identifier tex(String name) { return RLS.computeIfAbsent(name, n -> rl("textures/wear/" + n + ".png")); }
    private static final Identifier WHITE = rl("textures/wear/white.png");

    /**
     * Frame counts for animated capes; cape() picks texture "cape_<id>_<frame>" and steps one
     * frame every 3 ticks, e.g. rainbow at age 40 gives (40/3 = 13) % 12 = frame 1.
     */
    private static final Map<String, Integer> CAPE_FRAMES = Map.of("galaxy", 8, "inferno", 8, "rainbow", 12);

    /**
     * Ids in these three sets are drawn with packed light 0x00f000f0, the maximum block and sky
     * light, so they glow regardless of surroundings.
     */
    private static final Set<String> BRIGHT_CAPE = Set.of("galaxy", "inferno", "rainbow");
    private static final Set<String> BRIGHT_WINGS = Set.of("phoenix", "fairy");
    private static final Set<String> BRIGHT_GLASSES = Set.of("visor", "laser");

    /**
     * ARGB colour of the side arms drawn for each glasses kind; a value of 0, listed or defaulted
     * for unknown kinds, means glasses() draws no side arms.
     */
    private static final Map<String, Integer> TEMPLE = Map.of(
            "shades", 0xFF151515, "nerd", 0xFF1A1A1A, "3d", 0xFFF2F2F2, "hearts", 0xFFFF4FA0,
            "thug", 0xFF0A0A0A, "visor", 0xFF2A2F3A, "laser", 0x00000000, "monocle", 0x00000000);

    /**
     * Opacity masks keyed by texture, filled lazily by mask() and emptied by clearCache().
     */
    private static final Map<Identifier, boolean[][]> MASKS = new HashMap<>();
    private static final Map<String, Identifier> RLS = new HashMap<>();

    /**
     * Returns a [width][height] grid where a pixel counts as solid when its top byte (alpha) is
     * above 8. A texture that fails to open or decode yields a 1x1 all-false mask, and that result
     * is cached too, so it is not retried until clearCache().
     */
    private static boolean[][] mask(Identifier rl) {
        return MASKS.computeIfAbsent(rl, id -> {
            try (InputStream in = Minecraft.getInstance().getResourceManager().open(id);
                 NativeImage img = NativeImage.read(in)) {
                boolean[][] m = new boolean[img.getWidth()][img.getHeight()];
                for (int x = 0; x < img.getWidth(); x++)
                    for (int y = 0; y < img.getHeight(); y++)
                        m[x][y] = (img.getPixel(x, y) >>> 24) > 8;
                return m;
            } catch (Exception e) {
                return new boolean[1][1];
            }
        });
    }

    /**
     * Applies a user position tweak: p[0..2] move in tenths of a model pixel (divide by 160 = 10 ×
     * 16, so 5 means half a pixel) and p[3..5] rotate in degrees around X, Y, Z. Left mirrors the
     * X shift and the Y and Z rotations so one setting looks symmetric on both gloves. A null
     * array leaves the pose unchanged.
     */
    static void offset(PoseStack ps, int[] p, float pivX, float pivY, float pivZ, boolean left) {
        if (p == null) return;
        float sx = left ? -1 : 1;
        ps.translate(sx * p[0] / 160f, -p[1] / 160f, -p[2] / 160f);
        // With no rotation, the pivot translations would cancel out, so they are skipped.
        if (p[3] == 0 && p[4] == 0 && p[5] == 0) return;
        // The pivot is given in pixels; moving there, rotating Y then X then Z, and moving back
        // makes the piece turn about that point instead of the parent's origin.
        ps.translate(pivX / 16f, pivY / 16f, pivZ / 16f);
        ps.rotate(Axis.YP.rotationDegrees(-sx * p[4]));
        ps.rotate(Axis.XP.rotationDegrees(-p[3]));
        ps.rotate(Axis.ZP.rotationDegrees(sx * p[5]));
        ps.translate(-pivX / 16f, -pivY / 16f, -pivZ / 16f);
    }

    /**
     * Only the masks are dropped, so wing textures are reread on next use; the Identifier cache is
     * kept.
     */
    public static void clearCache() { MASKS.clear(); }

    /**
     * Frozen copy of one player's wear ids and the five position arrays, taken when the render
     * state is extracted.
     */
    private record WearSnapshot(String[] wear, int[][] pos) {}
    private static final ContextKey<WearSnapshot> WEAR_STATE = new ContextKey<>(
            Identifier.fromNamespaceAndPath("telmelio", "wear_snapshot"));
    /**
     * Set only for the length of Layer.submit, so cape, wings and other helpers can read snapshot
     * positions without a parameter; it may hold null when the state had no snapshot.
     */
    private static final ThreadLocal<WearSnapshot> RENDER_POS = new ThreadLocal<>();
    /**
     * Prefers the snapshot entry while a layer submit is running, otherwise falls back to live
     * ClientWear data. The returned entry may be null, which offset() treats as no tweak.
     */
    private static int[] wearPos(Player p, int i) {
        WearSnapshot s = RENDER_POS.get();
        return s == null ? ClientWear.pos(p, i) : s.pos()[i];
    }

    /**
     * Baked lazily on first use and then reused: a 10x16x1 box on a 64x32 texture with its origin
     * at the top edge, so it hangs down from the pivot.
     */
    private static ModelPart capeMesh;
    private static ModelPart capePart() {
        if (capeMesh == null) {
            MeshDefinition mesh = new MeshDefinition();
            mesh.getRoot().addOrReplaceChild("cape", CubeListBuilder.create()
                    .texOffs(0, 0).addBox(-5, 0, -1, 10, 16, 1), PartPose.ZERO);
            capeMesh = LayerDefinition.create(mesh, 64, 32).bakeRoot().getChild("cape");
        }
        return capeMesh;
    }

    @EventBusSubscriber(modid = "telmelio", value = Dist.CLIENT)
    public static final class ModBus {
        @SubscribeEvent
        public static void snapshots(RegisterRenderStateModifiersEvent e) {
            e.registerAvatarEntityModifier(new AvatarRenderStateModifier() {
                @Override
                public <T extends Avatar & ClientAvatarEntity> void accept(T a, AvatarRenderState state) {
                    // Non-player avatars get nothing, and their state never carries WEAR_STATE.
                    if (!((Object) a instanceof AbstractClientPlayer p)) return;
                    String[] w = ClientWear.of(p);
                    // Called before the null check, so it also sees players without wear (w ==
                    // null).
                    WearPreview.suppressCape(state, w);
                    if (w == null) {
                        // Clearing explicitly leaves no snapshot on the state, so the layer falls
                        // back to live data and the arm handler returns early.
                        state.setRenderData(WEAR_STATE, null);
                        return;
                    }
                    // One slot per wear index; arrays are cloned so later changes in ClientWear
                    // cannot alter a frame already being rendered.
                    int[][] pos = new int[5][];
                    for (int i = 0; i < pos.length; i++) {
                        int[] v = ClientWear.pos(p, i);
                        pos[i] = v == null ? null : v.clone();
                    }
                    state.setRenderData(WEAR_STATE, new WearSnapshot(w.clone(), pos));
                }
            });
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers e) {
            for (PlayerModelType skin : e.getSkins()) {
                AvatarRenderer<AbstractClientPlayer> r = e.getPlayerRenderer(skin);
                r.addLayer(new Layer(r));
            }
        }
    }

    @EventBusSubscriber(modid = "telmelio", value = Dist.CLIENT)
    public static final class GameBus {
        @SubscribeEvent
        public static void arm(RenderArmEvent e) {
            PlayerRenderState ps2 = e.getPlayerRenderState();
            if (ps2 == null || ps2.avatarRenderState == null) return;
            AvatarRenderState state = ps2.avatarRenderState;
            WearSnapshot snap = state.getRenderData(WEAR_STATE);
            if (snap == null || state.isInvisible) return;
            String[] w = snap.wear();
            if (w[GLOVES].isEmpty()) return;
            boolean right = e.getArm() == HumanoidArm.RIGHT;
            ModelPart arm = e.getArmPart();
            arm.resetPose();
            arm.visible = true;
            arm.zRot = right ? 0.1F : -0.1F;
            String slv = right ? "right_sleeve" : "left_sleeve";
            // The sleeve child follows the event's own sleeve flag; the arm itself was forced
            // visible above.
            if (arm.hasChild(slv)) arm.getChild(slv).visible = e.hasSleeve();
            // Cancelling keeps the vanilla arm from being drawn a second time on top of this one.
            e.setCanceled(true);
            PoseStack pose = e.getPoseStack();
            DeferredGeometry buf = new DeferredGeometry();
            arm.render(pose, buf.getBuffer(RenderTypes.entityTranslucent(e.getSkinTexture())),
                    e.getLightCoords(), OverlayTexture.NO_OVERLAY);
            pose.pushPose();
            arm.translateAndRotate(pose);
            // Pivot x is -1 for the right arm and 1 for the left, with mirroring on the left, the
            // same values the third-person layer uses. The glove is drawn non-bulky because chest
            // armour is not considered here.
            offset(pose, snap.pos()[GLOVES], right ? -1 : 1, 8.3f, 0, !right);
            glove(pose, buf, e.getLightCoords(), w[GLOVES], right,
                    state.skin.model() == PlayerModelType.SLIM, false, (int) state.ageInTicks);
            pose.popPose();
            buf.submit(e.getSubmitNodeCollector());
        }

        @SubscribeEvent
        public static void tick(ClientTickEvent.Post e) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null || mc.isPaused()) return;
            RandomSource rnd = mc.level.getRandom();
            for (Player p : mc.level.players()) {
                String[] w = ClientWear.of(p);
                if (w == null || p.isInvisible() || p.isSpectator()) continue;
                if (p == mc.player && mc.options.getCameraType().isFirstPerson()) continue;
                if (p.distanceToSqr(mc.gameRenderer.mainCamera().position()) > 48d * 48) continue;
                particles(mc, p, w, rnd);
            }
        }
    }

    /**
     * Builds body-relative directions from body yaw; at yaw 0, fwd is (0,0,1) and side is
     * (-1,0,0). Each slot is throttled by tickCount: cape every 3rd tick, gloves every 4th, wings
     * every 3rd, hats every 7th to 15th, with extra random rolls per kind.
     */
    private static void particles(Minecraft mc, Player p, String[] w, RandomSource r) {
        float yaw = p.yBodyRot * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 side = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 base = p.position();
        // Counts as moving when horizontal speed squared exceeds 0.002, about 0.045 blocks per
        // tick.
        boolean moving = p.getDeltaMovement().horizontalDistanceSqr() > 0.002;
        int tk = p.tickCount;

        String cape = w[CAPE];
        if (!cape.isEmpty() && tk % 3 == 0) {
            // Spawn point is 0.35 behind the body, up to 0.25 to either side and 0.3 to 1.3 blocks
            // above the feet.
            Vec3 at = base.add(fwd.scale(-0.35))
                    .add(side.scale((r.nextFloat() - 0.5) * 0.5))
                    .add(0, 0.3 + r.nextFloat() * 1.0, 0);
            switch (cape) {
                // Inferno emits every eligible tick while moving and one time in three at rest; a
                // quarter of them are small flames.
                case "inferno" -> { if (moving || r.nextInt(3) == 0) add(mc, r.nextInt(4) == 0 ? ParticleTypes.SMALL_FLAME : ParticleTypes.FLAME, at, 0, 0.02, 0); }
                case "galaxy" -> { if (r.nextInt(2) == 0) add(mc, ParticleTypes.END_ROD, at, 0, -0.01, 0); }
                case "frost" -> { if (r.nextInt(3) == 0) add(mc, ParticleTypes.SNOWFLAKE, at, 0, -0.02, 0); }
                // Dust colour cycles through hue every 60 ticks, matching the cape's own colour
                // rhythm.
                case "rainbow" -> { if (moving) add(mc, new DustParticleOptions(Mth.hsvToRgb(tk % 60 / 60f, 0.8f, 1f), 0.9f), at, 0, 0, 0); }
                default -> { }
            }
        }

        String hat = w[HAT];
        // Hat particles spawn relative to the bounding-box top, so they follow height changes such
        // as crouching.
        if (hat.equals("halo") && tk % 9 == 0)
            add(mc, ParticleTypes.END_ROD, base.add((r.nextFloat() - 0.5) * 0.5, p.getBbHeight() + 0.35, (r.nextFloat() - 0.5) * 0.5), 0, -0.01, 0);
        if (hat.equals("wizard") && tk % 7 == 0)
            add(mc, ParticleTypes.ENCHANT, base.add(0, p.getBbHeight() + 0.6, 0), (r.nextFloat() - 0.5) * 0.4, 0.1, (r.nextFloat() - 0.5) * 0.4);
        if (hat.equals("crown") && tk % 15 == 0)
            add(mc, ParticleTypes.WAX_OFF, base.add((r.nextFloat() - 0.5) * 0.5, p.getBbHeight() + 0.2, (r.nextFloat() - 0.5) * 0.5), 0, 0, 0);

        String gl = w[GLOVES];
        if (!gl.isEmpty() && tk % 4 == 0) {
            ParticleOptions po = switch (gl) {
                case "flame" -> ParticleTypes.SMALL_FLAME;
                case "void" -> ParticleTypes.PORTAL;
                case "ice" -> ParticleTypes.SNOWFLAKE;
                // Gold spawns only one eligible tick in four; null means no particle this tick.
                case "gold" -> r.nextInt(4) == 0 ? ParticleTypes.WAX_OFF : null;
                default -> null;
            };
            if (po != null) {
                // Picks one hand at random, 0.38 to either side and 0.7 above the feet; portal
                // particles get a stronger -0.3 vertical speed, all others drift up slightly.
                Vec3 hand = base.add(side.scale(r.nextBoolean() ? 0.38 : -0.38)).add(fwd.scale(0.05)).add(0, 0.7, 0);
                add(mc, po, hand, 0, po == ParticleTypes.PORTAL ? -0.3 : 0.005, 0);
            }
        }

        String wi = w[WINGS];
        if (!wi.isEmpty() && tk % 3 == 0) {
            // s picks the left or right wing; the tip lands 0.45 behind, 0.3 to 0.9 sideways and
            // 0.8 to 1.6 blocks up.
            float s = r.nextBoolean() ? 1f : -1f;
            Vec3 tip = base.add(fwd.scale(-0.45)).add(side.scale(s * (0.3 + r.nextFloat() * 0.6))).add(0, 0.8 + r.nextFloat() * 0.8, 0);
            switch (wi) {
                // Dragon smoke and mech sparks only appear while airborne.
                case "dragon" -> { if (!p.onGround() && r.nextInt(2) == 0) add(mc, ParticleTypes.SMOKE, tip, 0, 0, 0); }
                case "fairy" -> { if (r.nextInt(2) == 0) add(mc, ParticleTypes.GLOW, tip, 0, -0.03, 0); }
                case "angel" -> { if (r.nextInt(6) == 0) add(mc, ParticleTypes.END_ROD, tip, 0, -0.03, 0); }
                case "void" -> add(mc, ParticleTypes.REVERSE_PORTAL, tip, 0, 0.01, 0);
                case "phoenix" -> add(mc, r.nextInt(3) == 0 ? ParticleTypes.LAVA : ParticleTypes.FLAME, tip, 0, -0.02, 0);
                case "mech" -> { if (!p.onGround()) add(mc, ParticleTypes.ELECTRIC_SPARK, tip, 0, -0.05, 0); }
                case "butterfly" -> { if (r.nextInt(8) == 0) add(mc, ParticleTypes.CHERRY_LEAVES, tip, 0, 0, 0); }
                default -> { }
            }
        }
    }

    /**
     * Relies on mc.level being non-null, which tick() checks before calling particles().
     */
    private static void add(Minecraft mc, ParticleOptions o, Vec3 at, double vx, double vy, double vz) {
        mc.level.addParticle(o, at.x, at.y, at.z, vx, vy, vz);
    }

    /**
     * Unpacks the 0xRRGGBB value from hsvToRgb into 0..1 channels; the hue loops every 60 ticks,
     * e.g. tk = 15 gives hue 0.25.
     */
    private static Vector3f rainbow(int tk) {
        int c = Mth.hsvToRgb((tk % 60) / 60f, 0.8f, 1f);
        return new Vector3f(((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f);
    }

    /**
     * Render layer drawing every third-person wear piece on a player model.
     */
    static final class Layer extends RenderLayer<AvatarRenderState, PlayerModel> {
        Layer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) { super(parent); }

        @Override
        public void submit(PoseStack pose, SubmitNodeCollector nodes, int light, AvatarRenderState state, float yr, float xr) {
            ClientLevel level = Minecraft.getInstance().level;
            // The live entity is looked up by id because equipment, motion and cloak history come
            // from it rather than from the state.
            if (level == null || !(level.getEntity(state.id) instanceof AbstractClientPlayer p)) return;
            float age = state.ageInTicks;
            float pt = state.partialTick;
            DeferredGeometry buf = new DeferredGeometry();
            WearSnapshot snap = state.getRenderData(WEAR_STATE);
            // Without a snapshot, ids come straight from ClientWear, and RENDER_POS is set to null
            // so positions also come from live data.
            String[] w = snap == null ? ClientWear.of(p) : snap.wear();
            if (w == null || state.isInvisible) return;
            // The finally block always clears the thread-local, even when drawing throws, so a
            // later wearPos outside a submit never sees a stale snapshot.
            RENDER_POS.set(snap);
            try {
            PlayerModel m = getParentModel();
            // An elytra hides the cape and pushes wings 0.06 back. Other chest items count as
            // armour and push cape and wings farther out, while any helmet enlarges hat and
            // glasses.
            boolean elytra = p.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA);
            boolean chest = !p.getItemBySlot(EquipmentSlot.CHEST).isEmpty() && !elytra;
            boolean helmet = !p.getItemBySlot(EquipmentSlot.HEAD).isEmpty();

            if (!w[CAPE].isEmpty() && !elytra) cape(pose, buf, light, p, pt, w[CAPE], chest, age);

            if (!w[WINGS].isEmpty()) {
                pose.pushPose();
                if (elytra) pose.translate(0f, 0f, 0.06f);
                m.body.translateAndRotate(pose);
                // Pivot depth 3.3 or 2.2 pixels matches the depth wings() uses for its root, so
                // rotation tweaks turn around the wing hinge.
                offset(pose, wearPos(p, WINGS), 0, 1.5f, chest ? 3.3f : 2.2f, false);
                wings(pose, buf, light, p, w[WINGS], chest, age);
                pose.popPose();
            }

            if (!w[HAT].isEmpty() || !w[GLASSES].isEmpty()) {
                pose.pushPose();
                m.head.translateAndRotate(pose);
                if (!w[GLASSES].isEmpty()) {
                    pose.pushPose();
                    // Glasses pivot at y -3.4, z -4.6, roughly the face's eye line; the hat pivots
                    // at the top of the head, y -8.
                    offset(pose, wearPos(p, GLASSES), 0, -3.4f, -4.6f, false);
                    glasses(pose, buf, light, w[GLASSES], helmet, age);
                    pose.popPose();
                }
                if (!w[HAT].isEmpty()) {
                    pose.pushPose();
                    offset(pose, wearPos(p, HAT), 0, -8f, 0, false);
                    hat(pose, buf, light, p, w[HAT], helmet, age);
                    pose.popPose();
                }
                pose.popPose();
            }

            if (!w[GLOVES].isEmpty()) {
                boolean slim = p.getSkin().model() == PlayerModelType.SLIM;
                pose.pushPose();
                m.rightArm.translateAndRotate(pose);
                // Right glove pivots at x -1 and the left at x 1 with mirroring, so one stored
                // tweak produces a symmetric pair.
                offset(pose, wearPos(p, GLOVES), -1, 8.3f, 0, false);
                glove(pose, buf, light, w[GLOVES], true, slim, chest, (int) age);
                pose.popPose();
                pose.pushPose();
                m.leftArm.translateAndRotate(pose);
                offset(pose, wearPos(p, GLOVES), 1, 8.3f, 0, true);
                glove(pose, buf, light, w[GLOVES], false, slim, chest, (int) age);
                pose.popPose();
            }
            buf.submit(nodes);
            } finally { RENDER_POS.remove(); }
        }
    }

    /**
     * Swings the cape like a cloak from the gap between the player's smoothed cloak position and
     * body position. That gap is projected onto the body's facing: backward drag becomes back
     * (0..150), sideways drift side (-20..20), and vertical lag pitch (-6..32). Walking bob,
     * crouching (+25) and a ±1.5 degree idle sway are then added. For example, a 0.3-block
     * backward lag gives back = 30 and an X tilt of 6 + 15 + pitch degrees.
     */
    private static void cape(PoseStack pose, GeometryBufferSource buf, int light, AbstractClientPlayer p,
                             float pt, String id, boolean armor, float age) {
        pose.pushPose();
        pose.translate(0f, 0f, armor ? 0.19f : 0.13f);
        offset(pose, wearPos(p, CAPE), 0, 0, 0, false);

        double dx = p.avatarState().getInterpolatedCloakX(pt) - Mth.lerp(pt, p.xo, p.getX());
        double dy = p.avatarState().getInterpolatedCloakY(pt) - Mth.lerp(pt, p.yo, p.getY());
        double dz = p.avatarState().getInterpolatedCloakZ(pt) - Mth.lerp(pt, p.zo, p.getZ());
        float bodyYaw = Mth.rotLerp(pt, p.yBodyRotO, p.yBodyRot);
        double sin = Mth.sin(bodyYaw * Mth.DEG_TO_RAD);
        double cos = -Mth.cos(bodyYaw * Mth.DEG_TO_RAD);
        float pitch = Mth.clamp((float) dy * 10f, -6f, 32f);
        float back = Mth.clamp((float) (dx * sin + dz * cos) * 100f, 0f, 150f);
        float side = Mth.clamp((float) (dx * cos - dz * sin) * 100f, -20f, 20f);
        float bob = p.avatarState().getInterpolatedBob(pt);
        pitch += Mth.sin(p.avatarState().getInterpolatedWalkDistance(pt) * 6f) * 32f * bob;
        if (p.isCrouching()) pitch += 25f;
        pitch += Mth.sin(age * 0.07f) * 1.5f;

        // The 180 degree Y turn makes the mesh face backward; side is split between the Z tilt and
        // the Y turn.
        pose.rotate(Axis.XP.rotationDegrees(6f + back / 2f + pitch));
        pose.rotate(Axis.ZP.rotationDegrees(side / 2f));
        pose.rotate(Axis.YP.rotationDegrees(180f - side / 2f));
        if (armor) pose.scale(1.05f, 1f, 1.05f);

        Integer frames = CAPE_FRAMES.get(id);
        // Static capes use "cape_<id>"; animated ones add the frame index from CAPE_FRAMES.
        String tex = frames == null ? "cape_" + id : "cape_" + id + "_" + ((int) (age / 3f) % frames);
        boolean bright = BRIGHT_CAPE.contains(id);
        // entitySolid draws the cape opaque, ignoring texture alpha.
        VertexConsumer vc = buf.getBuffer(RenderTypes.entitySolid(tex(tex)));
        capePart().render(pose, vc, bright ? 0x00f000f0 : light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    /**
     * Turns the wing texture into a thin solid: two textured quads cover the whole image at z = 0
     * and z = thick, and every opaque mask pixel next to a transparent or out-of-range pixel gets
     * a side wall coloured from that pixel. One texel is one unit, scaled by 0.045 blocks.
     */
    private static void wings(PoseStack pose, GeometryBufferSource buf, int light, AbstractClientPlayer p,
                              String id, boolean chest, float age) {
        Identifier rl = tex("wings_" + id);
        boolean[][] m = mask(rl);
        VertexConsumer vc = buf.getBuffer(RenderTypes.entityTranslucent(rl));
        int li = BRIGHT_WINGS.contains(id) ? 0x00f000f0 : light;
        // Off the ground, not riding and not ability-flying, the player counts as flying unless
        // vertical speed is between 0.05 and 0.1. Otherwise the ability flag decides.
        boolean flying = !p.onGround() && !p.isPassenger() && !p.getAbilities().flying
                ? (p.getDeltaMovement().y < 0.05 || p.getDeltaMovement().y > 0.1)
                : p.getAbilities().flying;
        boolean flutter = id.equals("butterfly") || id.equals("fairy");
        float speed = flying ? 0.55f : p.isSprinting() ? 0.3f : 0.1f;
        float amp = flying ? 28f : p.isSprinting() ? 12f : 5f;
        if (flutter) speed *= 1.8f;
        if (id.equals("mech")) amp *= 0.4f;
        float spread = p.isCrouching() ? 40f : 24f;
        // Open angle swings around spread (24, or 40 crouching) by amp; sprinting gives speed 0.3
        // and amp 12, so the angle ranges 12 to 36 degrees.
        float flap = spread + Mth.sin(age * speed) * amp;

        pose.pushPose();
        pose.translate(0f, 1.5f / 16f, (chest ? 3.3f : 2.2f) / 16f);
        float s = 0.045f;
        // cy = 3 moves the hinge three texels below the image top, so texture rows 0..2 rise above
        // the attachment point.
        int mw = m.length, mh = m[0].length, cy = 3;
        float thick = 0.8f;
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            pose.translate(side * 0.6f / 16f, 0f, 0f);
            pose.rotate(Axis.YP.rotationDegrees(-side * flap));
            pose.rotate(Axis.ZP.rotationDegrees(side * (flutter ? 8f : -6f + Mth.sin(age * speed + 1f) * amp * 0.25f)));
            pose.scale(s, s, s);
            PoseStack.Pose pose1 = pose.last();

            // On the left side x runs to -mw and the u range is swapped, mirroring the texture so
            // texel column 0 sits against the body on both wings.
            float xa = 0f, xb = side * mw, ya = -cy, yb = mh - cy;
            quad(pose1, vc, side > 0 ? xa : xb, ya, 0, side > 0 ? xb : xa, yb, 0,
                    side > 0 ? 0 : 1, side > 0 ? 1 : 0, 0, 1, -1, -1, li, 0, 0, -1);
            quad(pose1, vc, side > 0 ? xa : xb, ya, thick, side > 0 ? xb : xa, yb, thick,
                    side > 0 ? 0 : 1, side > 0 ? 1 : 0, 0, 1, -1, -1, li, 0, 0, 1);

            for (int x = 0; x < mw; x++) {
                for (int y = 0; y < mh; y++) {
                    if (!m[x][y]) continue;
                    float u = (x + 0.5f) / mw, v = (y + 0.5f) / mh;
                    float ax = side * x, bx = side * (x + 1);
                    float ay = y - cy, ayb = ay + 1;
                    // Walls are added only on exposed edges: top, bottom, outer and inner, with
                    // the X normal flipped by side so lighting matches the mirrored wing.
                    if (y == 0 || !m[x][y - 1]) side(pose1, vc, ax, ay, bx, ay, thick, u, v, li, 0, -1, 0);
                    if (y == mh - 1 || !m[x][y + 1]) side(pose1, vc, ax, ayb, bx, ayb, thick, u, v, li, 0, 1, 0);
                    if (x == mw - 1 || !m[x + 1][y]) side(pose1, vc, bx, ay, bx, ayb, thick, u, v, li, side, 0, 0);
                    if (x == 0 || !m[x - 1][y]) side(pose1, vc, ax, ay, ax, ayb, thick, u, v, li, -side, 0, 0);
                }
            }
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Wall strip from (xa, ya) to (xb, yb), extruded from z = 0 to z = t, with every vertex at one
     * uv so it takes that texel's colour.
     */
    private static void side(PoseStack.Pose p, VertexConsumer vc, float xa, float ya, float xb, float yb,
                             float t, float u, float v, int light, float nx, float ny, float nz) {
        v(p, vc, xa, ya, 0, -1, u, v, light, nx, ny, nz);
        v(p, vc, xb, yb, 0, -1, u, v, light, nx, ny, nz);
        v(p, vc, xb, yb, t, -1, u, v, light, nx, ny, nz);
        v(p, vc, xa, ya, t, -1, u, v, light, nx, ny, nz);
    }

    /**
     * Flat quad with corners (x0, y0, z0) and (x1, y1, z1); c0 colours the y0 edge and c1 the y1
     * edge.
     */
    private static void quad(PoseStack.Pose p, VertexConsumer vc, float x0, float y0, float z0,
                             float x1, float y1, float z1, float u0, float u1, float v0, float v1,
                             int c0, int c1, int light, float nx, float ny, float nz) {
        v(p, vc, x0, y0, z0, c0, u0, v0, light, nx, ny, nz);
        v(p, vc, x0, y1, z1, c1, u0, v1, light, nx, ny, nz);
        v(p, vc, x1, y1, z1, c1, u1, v1, light, nx, ny, nz);
        v(p, vc, x1, y0, z0, c0, u1, v0, light, nx, ny, nz);
    }

    /**
     * Emits one full vertex; every vertex in this class uses no overlay, and the normal is
     * transformed by the same pose.
     */
    private static void v(PoseStack.Pose p, VertexConsumer vc, float x, float y, float z,
                          int argb, float u, float v, int light, float nx, float ny, float nz) {
        vc.addVertex(p, x, y, z).setColor(argb).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(p, nx, ny, nz);
    }

    /**
     * Works in head pixel space: a 10x4 textured lens sits at z -4.62, just in front of the face
     * at -4, then coloured side arms and kind extras are added. With a helmet everything is
     * enlarged by 1.2 to sit outside it.
     */
    private static void glasses(PoseStack pose, GeometryBufferSource buf, int light, String kind, boolean helmet, float age) {
        Identifier rl = tex("glasses_" + kind);
        boolean bright = BRIGHT_GLASSES.contains(kind);
        int li = bright ? 0x00f000f0 : light;
        pose.pushPose();
        float ss = 1 / 16f, z = -4.62f;
        if (helmet) pose.scale(1.2f, 1.2f, 1.2f);
        pose.scale(ss, ss, ss);
        PoseStack.Pose pose1 = pose.last();
        quad(pose1, buf.getBuffer(RenderTypes.entityTranslucent(rl)), -5, -5.4f, z, 5, -1.4f, z, 0, 1, 0, 1, -1, -1, li, 0, 0, -1);

        int temple = TEMPLE.getOrDefault(kind, 0);
        VertexConsumer vc = buf.getBuffer(RenderTypes.entityTranslucent(WHITE));
        if (temple != 0) {
            // Side arms run from the lens plane back to z 0.5, drawn in world light even for
            // bright kinds.
            box(pose1, vc, -4.95f, -4.6f, z, -4.6f, -4.1f, 0.5f, temple, shade(temple, 0.8f), light);
            box(pose1, vc, 4.6f, -4.6f, z, 4.95f, -4.1f, 0.5f, temple, shade(temple, 0.8f), light);
        }
        if (kind.equals("monocle"))
            box(pose1, vc, 3.4f, -2.6f, z - 0.05f, 3.7f, 1.5f, z + 0.1f, 0xFFE6B83A, 0xFFB8861A, light);
        if (kind.equals("laser")) {
            // Laser fires during the first 10 ticks of each 70-tick cycle. Length grows to 30
            // pixels by tick 5, then alpha fades; at ph = 7, len = 30 and alpha = 255 × 0.6 = 153.
            float ph = age % 70f;
            if (ph < 10f) {
                float len = Math.min(ph, 5f) * 6f;
                int a = (int) (255 * (1 - Math.max(0, ph - 5) / 5f));
                int c = (a << 24) | 0xFF2020;
                box(pose1, vc, -3.7f, -4.2f, z - len, -2.3f, -3f, z, c, c, 0x00f000f0);
                box(pose1, vc, 2.3f, -4.2f, z - len, 3.7f, -3f, z, c, c, 0x00f000f0);
            }
        }
        if (kind.equals("visor")) {
            // A white stripe sweeps from x -4 across 8 pixels, restarting every 32 ticks (8 /
            // 0.25).
            float sx = -4 + (age * 0.25f) % 8;
            box(pose1, vc, sx, -4.4f, z - 0.06f, sx + 1.2f, -3.5f, z - 0.01f, 0xFFFFFFFF, 0xFFFFFFFF, 0x00f000f0);
        }
        pose.popPose();
    }

    /**
     * Builds each hat from coloured boxes in head pixel space, where y grows downward, so the head
     * top is at -8 and higher parts are more negative. A helmet enlarges the hat by 1.17; unknown
     * kinds draw nothing.
     */
    private static void hat(PoseStack pose, GeometryBufferSource buf, int light, AbstractClientPlayer p, String kind, boolean helmet, float age) {
        VertexConsumer vc = buf.getBuffer(RenderTypes.entityTranslucent(WHITE));
        pose.pushPose();
        if (helmet) pose.scale(1.17f, 1.17f, 1.17f);
        pose.scale(1 / 16f, 1 / 16f, 1 / 16f);
        PoseStack.Pose P = pose.last();
        int L = light;
        switch (kind) {
            case "tophat" -> {
                box(P, vc, -6.2f, -8.8f, -6.2f, 6.2f, -8.1f, 6.2f, 0xFF1A1A1A, 0xFF101010, L);
                box(P, vc, -3.9f, -15.5f, -3.9f, 3.9f, -8.8f, 3.9f, 0xFF2A2A2A, 0xFF141414, L);
                box(P, vc, -4f, -10.4f, -4f, 4f, -9f, 4f, 0xFFC02020, 0xFF901818, L);
            }
            case "cap" -> {
                box(P, vc, -4.45f, -8.9f, -4.45f, 4.45f, -6.3f, 4.45f, 0xFFE03434, 0xFFB82424, L);
                box(P, vc, -3.6f, -9.4f, -3.6f, 3.6f, -8.9f, 3.6f, 0xFFE84040, 0xFFE03434, L);
                box(P, vc, -4.45f, -6.7f, -8.3f, 4.45f, -6.2f, -4.45f, 0xFF9A1A1A, 0xFF7A1212, L);
                box(P, vc, -0.5f, -9.9f, -0.5f, 0.5f, -9.4f, 0.5f, 0xFF9A1A1A, 0xFF9A1A1A, L);
                box(P, vc, -1.2f, -8.3f, -4.6f, 1.2f, -7.1f, -4.45f, 0xFFFFFFFF, 0xFFE0E0E0, L);
            }
            case "horns" -> {
                // Six segments per horn shrink from 1.25 to 0.4 half-width while climbing 4.6
                // pixels and curving out then back; at t = 1, cx = ±(3 + 2.2 - 1.6) = ±3.6 and cy
                // = -12.9. Colour blends from dark to bright red.
                for (int side = -1; side <= 1; side += 2) {
                    for (int i = 0; i < 6; i++) {
                        float t = i / 5f;
                        float seg = 1.25f - t * 0.85f;
                        float cx = side * (3f + t * 2.2f - t * t * 1.6f);
                        float cy = -8.3f - t * 4.6f;
                        float cz = -1.8f + t * 0.6f;
                        int c = mixc(0xFF7A0E0E, 0xFFF04848, t);
                        box(P, vc, cx - seg, cy - 1f, cz - seg, cx + seg, cy + 0.2f, cz + seg, c, shade(c, 0.8f), L);
                    }
                }
            }
            case "wizard" -> {
                box(P, vc, -7.2f, -8.9f, -7.2f, 7.2f, -8.1f, 7.2f, 0xFF2A3AA8, 0xFF1E2A80, L);
                // Eight tiers shrink by 0.52 each while shifting by i² × 0.07, so the upper tiers
                // lean more and more toward +x.
                for (int i = 0; i < 8; i++) {
                    float seg = 4.4f - i * 0.52f;
                    float y = -8.9f - i * 1.45f;
                    float dx = i * i * 0.07f;
                    int c = mixc(0xFF2A3AA8, 0xFF3A4AC8, i / 7f);
                    box(P, vc, -seg + dx, y - 1.45f, -seg + dx * 0.3f, seg + dx, y, seg + dx * 0.3f, c, shade(c, 0.85f), L);
                }
                star(P, vc, -1.5f, -11f, -3.75f);
                star(P, vc, 1.5f, -13.5f, -2.8f);
                star(P, vc, 0.4f, -9.7f, -4.3f);
                box(P, vc, -4.45f, -9.8f, -4.45f, 4.45f, -8.9f, 4.45f, 0xFFFFE14A, 0xFFE0B830, L);
            }
            case "propeller" -> {
                int[] c = {0xFFE03030, 0xFF3060E0, 0xFF30A030, 0xFFFFD030};
                box(P, vc, -4.45f, -8.9f, -4.45f, 0, -6.4f, 0, c[0], shade(c[0], 0.8f), L);
                box(P, vc, 0, -8.9f, -4.45f, 4.45f, -6.4f, 0, c[1], shade(c[1], 0.8f), L);
                box(P, vc, -4.45f, -8.9f, 0, 0, -6.4f, 4.45f, c[2], shade(c[2], 0.8f), L);
                box(P, vc, 0, -8.9f, 0, 4.45f, -6.4f, 4.45f, c[3], shade(c[3], 0.8f), L);
                box(P, vc, -4.45f, -6.8f, -7.6f, 4.45f, -6.3f, -4.45f, 0xFFE03030, 0xFFA02020, L);
                box(P, vc, -0.35f, -11f, -0.35f, 0.35f, -8.9f, 0.35f, 0xFF888888, 0xFF666666, L);
                // Blades spin 55 degrees per tick when airborne or sprinting, otherwise 12.
                boolean spin = !p.onGround() || p.isSprinting();
                pose.pushPose();
                pose.translate(0, -11.2f, 0);
                pose.rotate(Axis.YP.rotationDegrees(age * (spin ? 55f : 12f)));
                PoseStack.Pose R = pose.last();
                box(R, vc, -5.5f, -0.4f, -0.7f, 5.5f, 0.1f, 0.7f, 0xFFFFD030, 0xFFE0A020, L);
                box(R, vc, -0.7f, -0.4f, -5.5f, 0.7f, 0.1f, 5.5f, 0xFFE03030, 0xFFB02020, L);
                pose.popPose();
            }
            case "party" -> {
                pose.pushPose();
                // The whole cone tilts 10 degrees on Z; seven tiers cycle through three colours
                // and finish with a white pom-pom.
                pose.rotate(Axis.ZP.rotationDegrees(10f));
                P = pose.last();
                int[] cs = {0xFFFF5FA8, 0xFF3ED0FF, 0xFFFFE14A};
                for (int i = 0; i < 7; i++) {
                    float seg = 3.6f - i * 0.5f;
                    float y = -8.2f - i * 1.3f;
                    box(P, vc, -seg, y - 1.3f, -seg, seg, y, seg, cs[i % 3], shade(cs[i % 3], 0.85f), L);
                }
                box(P, vc, -0.9f, -18.6f, -0.9f, 0.9f, -16.9f, 0.9f, 0xFFFFFFFF, 0xFFE8E8E8, L);
                pose.popPose();
            }
            case "crown" -> {
                int g = 0xFFF2C230, gd = 0xFFB8861A;
                // Four thin walls form the band; each wall gets three points at offsets -4.5, -0.6
                // and 3.3.
                box(P, vc, -4.5f, -10.4f, -4.5f, 4.5f, -8.2f, -3.9f, g, gd, L);
                box(P, vc, -4.5f, -10.4f, 3.9f, 4.5f, -8.2f, 4.5f, g, gd, L);
                box(P, vc, -4.5f, -10.4f, -3.9f, -3.9f, -8.2f, 3.9f, g, gd, L);
                box(P, vc, 3.9f, -10.4f, -3.9f, 4.5f, -8.2f, 3.9f, g, gd, L);
                for (float a : new float[]{-4.5f, -0.6f, 3.3f}) {
                    box(P, vc, a, -12.2f, -4.5f, a + 1.2f, -10.4f, -3.9f, 0xFFFFE070, g, L);
                    box(P, vc, a, -12.2f, 3.9f, a + 1.2f, -10.4f, 4.5f, 0xFFFFE070, g, L);
                    box(P, vc, -4.5f, -12.2f, a, -3.9f, -10.4f, a + 1.2f, 0xFFFFE070, g, L);
                    box(P, vc, 3.9f, -12.2f, a, 4.5f, -10.4f, a + 1.2f, 0xFFFFE070, g, L);
                }
                // Gem alpha pulses between 145 and 255, and gems use full-bright light.
                int pulse = (int) (200 + 55 * Mth.sin(age * 0.15f));
                box(P, vc, -0.6f, -9.9f, -4.75f, 0.6f, -8.7f, -4.5f, (pulse << 24) | 0xE02040, (pulse << 24) | 0xA01030, 0x00f000f0);
                box(P, vc, -3.2f, -9.6f, -4.7f, -2.4f, -8.8f, -4.5f, (pulse << 24) | 0x2080FF, (pulse << 24) | 0x1060C0, 0x00f000f0);
                box(P, vc, 2.4f, -9.6f, -4.7f, 3.2f, -8.8f, -4.5f, (pulse << 24) | 0x20C060, (pulse << 24) | 0x10A040, 0x00f000f0);
            }
            case "halo" -> {
                pose.pushPose();
                // The ring bobs ±0.6 pixels, spins 2 degrees per tick and tilts 8 degrees; its 20
                // blocks sit on a 4.6-pixel radius.
                pose.translate(0, -11.5f + Mth.sin(age * 0.1f) * 0.6f, 0);
                pose.rotate(Axis.YP.rotationDegrees(age * 2f));
                pose.rotate(Axis.XP.rotationDegrees(8f));
                PoseStack.Pose R = pose.last();
                int n = 20;
                float r = 4.6f;
                for (int i = 0; i < n; i++) {
                    double a = i * Math.PI * 2 / n;
                    float x = (float) Math.cos(a) * r, z = (float) Math.sin(a) * r;
                    int c = i % 2 == 0 ? 0xF0FFE878 : 0xF0FFF4B0;
                    box(R, vc, x - 0.75f, -0.4f, z - 0.75f, x + 0.75f, 0.4f, z + 0.75f, c, c, 0x00f000f0);
                }
                pose.popPose();
            }
            default -> { }
        }
        pose.popPose();
    }

    /**
     * One-pixel full-bright gold square, 0.15 pixels deep, used for the wizard hat's stars.
     */
    private static void star(PoseStack.Pose P, VertexConsumer vc, float x, float y, float z) {
        box(P, vc, x - 0.5f, y - 0.5f, z - 0.15f, x + 0.5f, y + 0.5f, z, 0xFFFFE14A, 0xFFFFC020, 0x00f000f0);
    }

    /**
     * Draws a glove on the lower arm in arm pixel space, with y growing down from the shoulder. A
     * body box covers the arm width: right arm x -3..1 (slim -2..1), left -1..3 (slim -1..2). A
     * cuff ring sits at its upper edge, and extras follow by kind. The box is inflated by g (0.35,
     * or 0.95 over chest armour).
     */
    private static void glove(PoseStack pose, GeometryBufferSource buf, int light, String kind, boolean right, boolean slim, boolean bulky, int tk) {
        VertexConsumer vc = buf.getBuffer(RenderTypes.entityTranslucent(WHITE));
        pose.pushPose();
        pose.scale(1 / 16f, 1 / 16f, 1 / 16f);
        PoseStack.Pose P = pose.last();

        float x0 = right ? (slim ? -2 : -3) : -1;
        float x1 = right ? 1 : (slim ? 2 : 3);
        float g = bulky ? 0.95f : 0.35f;
        int li = light;
        float y0 = 6.2f, y1 = 10.35f;
        int top, bot, cuff, cuffBot;
        float cGrow = 0.6f;
        switch (kind) {
            // Boxing gloves grow another 0.9 pixels and extend from 5.8 to 11.3.
            case "boxing" -> { top = 0xFFE02020; bot = 0xFFA01414; cuff = 0xFFF2F2F2; cuffBot = 0xFFD0D0D0; g += 0.9f; y1 = 11.3f; y0 = 5.8f; }
            case "flame" -> { top = 0xFFFFE060; bot = 0xFFFF4A10; cuff = 0xFFFF7A1A; cuffBot = 0xFFC02A08; li = 0x00f000f0;
                // Lowers the green byte of the top colour by up to 40 on a sine, so the glove
                // flickers between yellow and orange; for example, off = 40 turns green 0xE0 into
                // 0xB8.
                int off = (int) (40 * Mth.sin(tk * 0.4f)); top -= Math.max(0, off) << 8; }
            case "ice" -> { top = 0xD0B8F0FF; bot = 0xD06AC8F0; cuff = 0xE0FFFFFF; cuffBot = 0xE0C8F0FF; li = 0x00f000f0; }
            case "void" -> { top = 0xFF1A0A2A; bot = 0xFF0A0414; cuff = 0xFF8A3AE8; cuffBot = 0xFF5A1AB8; }
            case "gold" -> { top = 0xFFFFD84A; bot = 0xFFC8961E; cuff = 0xFFB8861A; cuffBot = 0xFF8A6010; }
            case "mittens" -> { top = 0xFFD82A2A; bot = 0xFFB01E1E; cuff = 0xFFFFFFFF; cuffBot = 0xFFE6E6E6; cGrow = 0.9f; }
            default -> { top = 0xFF8A5A32; bot = 0xFF6A4224; cuff = 0xFF5E3A1E; cuffBot = 0xFF4A2C14; }
        }
        box(P, vc, x0 - g, y0, -2f - g, x1 + g, y1, 2f + g, top, bot, li);
        // The cuff extends cGrow - 0.35 pixels past the glove on each side and spans 0.9 above to
        // 0.4 below the glove top.
        box(P, vc, x0 - g - cGrow + 0.35f, y0 - 0.9f, -2f - g - cGrow + 0.35f,
                x1 + g + cGrow - 0.35f, y0 + 0.4f, 2f + g + cGrow - 0.35f, cuff, cuffBot, kind.equals("void") ? 0x00f000f0 : li);
        if (kind.equals("void")) {
            // Void band alpha pulses between 50 and 250.
            int pulse = (int) (150 + 100 * Mth.sin(tk * 0.2f));
            int c = (pulse << 24) | 0xB070FF;
            box(P, vc, x0 - g - 0.02f, 8f, -0.6f, x1 + g + 0.02f, 8.5f, 0.6f, c, c, 0x00f000f0);
        }
        // Strap colour is 75% of the top colour; "leather" has no switch case, so it uses the
        // default palette.
        if (kind.equals("gold") || kind.equals("leather")) {
            int gold = shade(top, 0.75f);
            box(P, vc, x0 - g - 0.1f, 9f, -2f - g - 0.1f, x1 + g + 0.1f, 9.6f, -2f - g + 0.4f, gold, gold, li);
        }
        if (kind.equals("flame")) {
            // A translucent outer box, fading from orange to faint red along its height, wraps the
            // flame glove as a glow.
            int c = 0x90FFB020;
            box(P, vc, x0 - g - 0.4f, y0 + 1f, -2f - g - 0.4f, x1 + g + 0.4f, y1 + 0.3f, 2f + g + 0.4f, c, 0x30FF4010, 0x00f000f0);
        }
        pose.popPose();
    }

    /**
     * Scales RGB by f and keeps alpha, clamping each channel at 255; 0xFF8A5A32 at 0.75 gives
     * 0xFF674325.
     */
    static int shade(int c, float f) {
        int r = (int) (((c >> 16) & 255) * f), g = (int) (((c >> 8) & 255) * f), b = (int) ((c & 255) * f);
        return (c & 0xFF000000) | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
    }

    /**
     * Blends RGB channels linearly and forces opaque alpha; t = 0.5 between 0xFF7A0E0E and
     * 0xFFF04848 gives 0xFFB52B2B.
     */
    static int mixc(int a, int b, float t) {
        int r = 0xFF000000;
        for (int sh : new int[]{16, 8, 0}) {
            int x = (a >> sh) & 255, y = (b >> sh) & 255;
            r |= (Math.round(x + (y - x) * t)) << sh;
        }
        return r;
    }

    // axis-aligned box with each face flat (normal per-face); 4 verts per face
    static void box(PoseStack.Pose p, VertexConsumer vc, float x0, float y0, float z0, float x1, float y1, float z1, int top, int bot, int light) {
        float u = 0.5f, vv = 0.5f; // every vertex samples the texture centre
        // The -Y face, the upper one in model space, takes top. The +Y face takes bot, and side
        // faces blend from top along y0 to bot along y1, giving a vertical gradient.
        int side = top;
        // bottom (-Y)
        v(p, vc, x0, y0, z0, top, u, vv, light, 0, -1, 0);
        v(p, vc, x1, y0, z0, top, u, vv, light, 0, -1, 0);
        v(p, vc, x1, y0, z1, top, u, vv, light, 0, -1, 0);
        v(p, vc, x0, y0, z1, top, u, vv, light, 0, -1, 0);
        // top (+Y)
        v(p, vc, x0, y1, z0, bot, u, vv, light, 0, 1, 0);
        v(p, vc, x0, y1, z1, bot, u, vv, light, 0, 1, 0);
        v(p, vc, x1, y1, z1, bot, u, vv, light, 0, 1, 0);
        v(p, vc, x1, y1, z0, bot, u, vv, light, 0, 1, 0);
        // -Z
        v(p, vc, x0, y0, z0, side, u, vv, light, 0, 0, -1);
        v(p, vc, x0, y1, z0, bot, u, vv, light, 0, 0, -1);
        v(p, vc, x1, y1, z0, bot, u, vv, light, 0, 0, -1);
        v(p, vc, x1, y0, z0, side, u, vv, light, 0, 0, -1);
        // +Z
        v(p, vc, x0, y0, z1, side, u, vv, light, 0, 0, 1);
        v(p, vc, x1, y0, z1, side, u, vv, light, 0, 0, 1);
        v(p, vc, x1, y1, z1, bot, u, vv, light, 0, 0, 1);
        v(p, vc, x0, y1, z1, bot, u, vv, light, 0, 0, 1);
        // -X
        v(p, vc, x0, y0, z0, side, u, vv, light, -1, 0, 0);
        v(p, vc, x0, y0, z1, side, u, vv, light, -1, 0, 0);
        v(p, vc, x0, y1, z1, bot, u, vv, light, -1, 0, 0);
        v(p, vc, x0, y1, z0, bot, u, vv, light, -1, 0, 0);
        // +X
        v(p, vc, x1, y0, z0, side, u, vv, light, 1, 0, 0);
        v(p, vc, x1, y1, z0, bot, u, vv, light, 1, 0, 0);
        v(p, vc, x1, y1, z1, bot, u, vv, light, 1, 0, 0);
        v(p, vc, x1, y0, z1, side, u, vv, light, 1, 0, 0);
    }
}
