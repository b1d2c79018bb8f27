/*
 * Signs a small and a large banner contract in the Banners tab, checks that the large banner shows
 * on the HUD, and runs a full day so both contracts pay. The banner is then dragged on the chat
 * screen and put back with a right click. Finally the large contract is broken, and no banner line
 * is left on the HUD.
 */
package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;

/** Job 12: banner ad contracts signed in the Banners tab, paid daily by AdServer, shown on the HUD and dragged in chat. */
class BannersJobTest {
    @Test
    void signedBannersPayDailyShowOnTheHudAndDragInChat() {
        boot("telmelio.seed=2");
        // Signing takes no coins: 1000 plus the day's 150 and 660 gives the 1810 checked below.
        command("/coins add 1000");
        key("key.telmelio.open_roulette");
        tick(20);
        click("Banners");
        click("SIGN CONTRACT");
        click("from 165 / day");
        click("LARGE");
        for (int i = 0; i < 3; i++) click("Position");
        click("SIGN CONTRACT");
        // Once the contract is signed, APPLY CHANGES shows as inactive.
        assertTrue(screen().contains("(inactive) APPLY CHANGES"), screen());
        key(41, 0);
        assertTrue(screen().contains(" 318  627 AD"), screen()); // the large banner, bottom right
        // 24000 ticks is one full in-game day, long enough for each contract's daily payment.
        tick(24000);
        assertTrue(printed().contains("+150 coins (SpinCraft ad revenue)") && printed().contains("+660 coins (Lucky Block Bet ad revenue)"));
        assertEquals(1810, coins());

        ChatScreen chat = new ChatScreen();
        Minecraft.getInstance().gui.setScreen(chat);
        screen();
        // The events go straight onto the NeoForge bus: a press at 500,330 and a drag and release
        // at 110,120 move the banner's row on the HUD.
        NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(chat, 500, 330, 1));
        NeoForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(chat, 110, 120, 1));
        NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(chat, 110, 120, 1));
        assertTrue(screen().contains(" 108  237 AD"), screen());
        click(110, 120, 3); // right click puts it back
        assertTrue(screen().contains(" 318  627 AD"), screen());

        key(41, 0);
        // The casino screen is opened again to reach the contract list.
        key("key.telmelio.open_roulette");
        tick(20);
        click("Banners");
        click("ACTIVE L");
        click("BREAK CONTRACT");
        // The second click confirms the break, which pays nothing.
        click("SURE? NO PAYOUT");
        key(41, 0);
        assertFalse(screen().contains(" AD "), screen());
    }
}
