package com.telmelio.telmelio.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.client.data.ClientSkins;
import com.telmelio.telmelio.common.data.SkinServer;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.network.SkinStatePayload;
import com.telmelio.telmelio.common.value.Cosmetics;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.Client;
import standin.Loader;
import standin.Network;
import standin.Server;

/** Worn cosmetics on the host stand-in: equipped on the server, sent as feature 20, drawn by WearRender each frame. */
class WearRenderTest {
    static final Minecraft MC = Minecraft.getInstance();

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty("telmelio.run", Files.createTempDirectory("telmelio-wear").toString());
        Loader.load();
        // ModNetwork (the join issue) is not in the build: its two client routes of the skin state stand in here,
        // every other payload the server sends the client is dropped.
        Path dir = Path.of(ExtraStatePayload.class.getResource("").toURI());
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String n = f.getFileName().toString();
                if (!n.endsWith("Payload.class")) continue;
                Class<?> c = Class.forName(ExtraStatePayload.class.getPackageName() + "." + n.replace(".class", ""));
                @SuppressWarnings("unchecked")
                StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = (StreamCodec<? super RegistryFriendlyByteBuf, ?>) c.getField("STREAM_CODEC").get(null);
                Network.register(false, (CustomPacketPayload.Type<?>) c.getField("TYPE").get(null), codec, (p, ctx) -> {});
            }
        }
        Network.register(false, ExtraStatePayload.TYPE, ExtraStatePayload.STREAM_CODEC,
                (IPayloadHandler<ExtraStatePayload>) (p, c) -> c.enqueueWork(() -> ClientExtra.set(p)));
        Network.register(false, SkinStatePayload.TYPE, SkinStatePayload.STREAM_CODEC,
                (IPayloadHandler<SkinStatePayload>) (p, c) -> c.enqueueWork(() -> ClientSkins.set(p.owned(), p.equipped())));
    }

    /** The frame in this camera: each submission as "render type, vertex count". */
    static List<String> frame(CameraType camera) {
        MC.options.setCameraType(camera);
        Client.frame();
        return MC.gameRenderer.lastFrame().submissions().stream().map(s -> s.type().name() + " " + s.vertices()).toList();
    }

    /** What the skins tab's equip does on the server (SkinActionPayload 0 → SkinServer.equip), then the client's tick. */
    static void equip(ServerPlayer p, Cosmetics.Slot slot, String id) {
        SkinServer.equip(p, slot.ordinal(), id);
        Client.tick();
    }

    @Test
    void wornCosmeticsReachTheRenderStateAndAreSubmittedUntilTakenOff() {
        Server server = Server.start();
        ServerPlayer p = server.login(new Inventory());
        Client.join(p, Map.of());
        try {
            SkinServer.grant(p, Cosmetics.get("cape_galaxy"));
            SkinServer.grant(p, Cosmetics.get("gloves_boxing"));
            equip(p, Cosmetics.Slot.CAPE, "cape_galaxy");
            equip(p, Cosmetics.Slot.GLOVES, "gloves_boxing");

            // Third person: the layer draws the animated cape (frame 0) and both gloves (glove and cuff each).
            assertEquals(List.of("entity_solid telmelio:textures/wear/cape_galaxy_0.png 24",
                    "entity_translucent telmelio:textures/wear/white.png 96"), frame(CameraType.THIRD_PERSON_BACK));
            assertFalse(MC.getEntityRenderDispatcher().getPlayerRenderer(MC.player).createRenderState(MC.player, 0f).showCape);
            // First person: the arm event reads the gloves from the render state alone and draws the arm (with its
            // sleeve) and the right glove in place of the plain arm.
            assertEquals(List.of("entity_translucent minecraft:skins/" + p.getUUID() + " 48",
                    "entity_translucent telmelio:textures/wear/white.png 48"), frame(CameraType.FIRST_PERSON));

            equip(p, Cosmetics.Slot.CAPE, "");
            equip(p, Cosmetics.Slot.GLOVES, "");
            assertEquals(List.of(), frame(CameraType.THIRD_PERSON_BACK));
            assertEquals(List.of(), frame(CameraType.FIRST_PERSON));
            assertTrue(MC.getEntityRenderDispatcher().getPlayerRenderer(MC.player).createRenderState(MC.player, 0f).showCape);
        } finally {
            Client.leave();
            server.stop();
        }
    }
}
