/*
 * Shows one donation alert at a time as a toast that slides down from the top edge, stays for
 * SHOW_MS, then slides back up. render runs every frame; when no alert is held or the current one
 * has expired, it takes the next from DonateClient.pollAlert, plays a sound and restarts the
 * timer, so a new alert replaces the current one only after it expires. State lives in static
 * fields shared by every caller.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.DonateClient;
import com.telmelio.telmelio.client.youtube.YouTubeMode;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Donation alert shown as a slide-down toast at the top of the screen
 * (not shown in YouTube mode). Polls {@link DonateClient#pollAlert()}
 * whenever no toast is showing.
 */
public final class DonateToast {
    /**
     * ANIM_MS is used both ways: k reaches 1 after 350 ms and falls back to 0 over the last 350
     * ms.
     */
    private static final long SHOW_MS = 7000, ANIM_MS = 350;
    private static DonateClient.Don cur;
    private static long start;

    private DonateToast() {
    }

    public static void render(GuiGraphicsExtractor g) {
        // no toast in YouTube mode
        if (YouTubeMode.enabled()) return;
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        // After expiry, pollAlert is called on each frame until it returns an alert.
        if (cur == null || now - start > SHOW_MS) {
            cur = DonateClient.pollAlert();
            if (cur == null) return;
            start = now;
            // level-up sound for a new alert
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.PLAYER_LEVELUP, 1.6f, 0.65f));
        }
        long el = now - start;
        float in = Mth.clamp(el / (float) ANIM_MS, 0, 1), out = Mth.clamp((SHOW_MS - el) / (float) ANIM_MS, 0, 1);
        float k = Math.min(in, out);
        // Smoothstep easing, e.g. el = 175 gives in = 0.5 and k stays 0.5.
        k = k * k * (3 - 2 * k);

        net.minecraft.client.gui.Font font = mc.font;
        String head = Tr.t("%s donated %s!", cur.name(), DonateClient.show(cur));
        String msg = cur.msg();
        int sw = g.guiWidth(),
                w = Math.min(sw - 20, Math.max(font.width(head), Math.min(260, font.width(msg))) + 40);
        List<FormattedCharSequence> lines = msg.isEmpty() ? List.of()
                : font.split(Component.literal(msg), w - 16);
        // Message text is limited to three wrapped lines.
        if (lines.size() > 3) lines = lines.subList(0, 3);
        // 20px for the headline, 10 per message line, plus 3 padding when there is a message, e.g.
        // two lines → 43.
        int h = 20 + lines.size() * 10 + (lines.isEmpty() ? 0 : 3);
        int x = (sw - w) / 2;
        // At k = 0 the toast sits fully above the screen at -h - 4; at k = 1 it rests at y = 8.
        int y = Math.round(-h - 4 + (h + 12) * k); // slides down from above the top edge

        g.pose().pushMatrix();
        GuiCompat.translate(g, 0, 0, 990);
        g.fillGradient(x, y, x + w, y + h, 0xEE2A1F55, 0xEE140F30);
        RouletteScreen.border(g, x, y, w, h, 1, 0xFFFFD84A);
        // shrinking bar — visible lifetime countdown
        float p = 1f - el / (float) SHOW_MS;
        g.fill(x + 1, y + h - 2, x + 1 + Math.round((w - 2) * Mth.clamp(p, 0, 1)), y + h - 1, 0xFFFFD84A);
        g.text(font, "❤", x + 7, y + 6, 0xFFFF5577, false); // ❤ heart
        g.centeredText(font, head, x + w / 2, y + 6, 0xFFFFD84A);
        for (int i = 0; i < lines.size(); i++)
            g.centeredText(font, lines.get(i), x + w / 2, y + 19 + i * 10, 0xFFDDDDDD);
        g.pose().popMatrix();
    }
}
