package com.telmelio.telmelio.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmelio.telmelio.common.network.SkinActionPayload;
import com.telmelio.telmelio.common.value.Cosmetics;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.junit.jupiter.api.Test;
import standin.Client;
import standin.Game;

/** Worn cosmetics on the host stand-in: equipped from the client, sent back as feature 20, drawn by WearRender each frame. */
class WearRenderTest {
    static final Minecraft MC = Minecraft.getInstance();

    /** The frame in this camera: each submission as "render type, vertex count". */
    static List<String> frame(CameraType camera) {
        // The camera type is set before the frame is drawn, because the frame reads it.
        MC.options.setCameraType(camera);
        Client.frame();
        return MC.gameRenderer.lastFrame().submissions().stream().map(s -> s.type().name() + " " + s.vertices()).toList();
    }

    /** What the skins tab sends to put a cosmetic on (an empty id takes it off), then one host tick. */
    static void equip(Cosmetics.Slot slot, String id) {
        // The slot goes as its ordinal, so reordering Cosmetics.Slot changes what the server sees.
        ClientPacketDistributor.sendToServer(new SkinActionPayload(0, slot.ordinal(), id));
        Game.tick();
    }

    @Test
    void wornCosmeticsReachTheRenderStateAndAreSubmittedUntilTakenOff() throws Exception {
        System.setProperty("telmelio.run", Files.createTempDirectory("telmelio-wear").toString());
        Game.boot();
        try {
            // The equips below only take effect when the cosmetics are available to the player.
            Game.command("/cosmetics all");
            equip(Cosmetics.Slot.CAPE, "cape_galaxy");
            equip(Cosmetics.Slot.GLOVES, "gloves_boxing");

            // Third person: the layer draws the animated cape (frame 0) and both gloves (glove and cuff each).
            assertEquals(List.of("entity_solid telmelio:textures/wear/cape_galaxy_0.png 24",
                    "entity_translucent telmelio:textures/wear/white.png 96"), frame(CameraType.THIRD_PERSON_BACK));
            // While a cosmetic cape is worn, the plain cape is off in the render state.
            assertFalse(MC.getEntityRenderDispatcher().getPlayerRenderer(MC.player).createRenderState(MC.player, 0f).showCape);
            // First person: the arm event reads the gloves from the render state alone and draws the arm (with its
            // sleeve) and the right glove in place of the plain arm.
            assertEquals(List.of("entity_translucent minecraft:skins/" + MC.player.getUUID() + " 48",
                    "entity_translucent telmelio:textures/wear/white.png 48"), frame(CameraType.FIRST_PERSON));

            equip(Cosmetics.Slot.CAPE, "");
            equip(Cosmetics.Slot.GLOVES, "");
            // Once both slots are emptied, neither camera submits anything and the plain cape
            // shows again.
            assertEquals(List.of(), frame(CameraType.THIRD_PERSON_BACK));
            assertEquals(List.of(), frame(CameraType.FIRST_PERSON));
            assertTrue(MC.getEntityRenderDispatcher().getPlayerRenderer(MC.player).createRenderState(MC.player, 0f).showCape);
        } finally {
            // Stopped in finally so a failed assert leaves no running game for other tests.
            Game.stop();
        }
    }
}
