/*
 * Draws the shop tab of the roulette screen as a three-column grid of cards built from the
 * server's slot list, lets the player buy a card or pay to refresh the shop, and counts down to
 * the next restock. onState replaces the slot list and records when it arrived, and left() counts
 * down from that record, so the timer keeps moving between packets. enter() and tick() ask the
 * server for state, and click() sends buy requests. render() first eases the per-card hover values
 * and then draws in three passes: card backgrounds, card contents, then the timer. init must run
 * before tick, because tick reads refreshBtn directly.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.youtube.YouTubeMode;
import com.telmelio.telmelio.common.data.ShopServer;
import com.telmelio.telmelio.common.network.ShopBuyPayload;
import com.telmelio.telmelio.common.network.ShopRequestPayload;
import com.telmelio.telmelio.common.network.ShopStatePayload;
import com.telmelio.telmelio.common.value.CaseDefs;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

final class ShopTab extends GuiTab {

    /**
     * Card size and spacing; cardX and cardY step by CARD_W+GAP = 126 across and CARD_H+GAP = 94
     * down.
     */
    private static final int CARD_W = 116;
    private static final int CARD_H = 84;
    private static final int GAP = 10;

    private static final int GOLD = 0xFFFFD84A;
    /**
     * Opaque RGB colors indexed by ItemValues.stackTier, used for the glow and border of item
     * cards; the border ORs in full alpha.
     */
    private static final int TIER_RGB[] = {
            0xB0B0B0, 0x55FF55, 0x55AAFF, 0xBB55FF, 0xFFAA00
    };
    /**
     * ARGB badge fills indexed directly by slot tag, so only tags 0 to 5 have a badge color.
     */
    private static final int TAG_RGB[] = {
            0xFFCC2233, 0xFF555577, 0xFF7A2AE0, 0xFFEE7711, 0xFFDD1177, 0xFF22AA44
    };

    private static final Identifier DEAL_TEX =
            Identifier.fromNamespaceAndPath("telmelio", "textures/gui/shop_deal.png");
    private static final Identifier FREE_TEX =
            Identifier.fromNamespaceAndPath("telmelio", "textures/gui/shop_free.png");
    private static final Identifier MARKUP_TEX =
            Identifier.fromNamespaceAndPath("telmelio", "textures/gui/shop_markup.png");

    private static final int REFRESH_COST = ShopServer.REFRESH_COST;
    /**
     * Badge text for a slot's tag; tag 2 derives its markup from the prices, e.g. price 150 on
     * base 100 gives 1.5 - 1 = 0.5, shown as "+50%". Math.max(1, base) keeps a base of 0 from
     * dividing by zero.
     */
    private static String tagText(ShopStatePayload.ShopSlot sl) {
        return switch (sl.tag()) {
            case 0 -> "-25%";
            case 1 -> Tr.t("FULL");
            case 2 -> {
                long pct = Math.round(((double) sl.price()
                        / Math.max(1, sl.base()) - 1) * 100);
                yield "+" + pct + "%";
            }
            case 3 -> "-50%";
            case 4 -> "-80%";
            case 5 -> Tr.t("FREE");
            default -> Tr.t("FREE");
        };
    }

    private final Minecraft mc = Minecraft.getInstance();
    private final RouletteScreen s;

    /**
     * Replaced wholesale by onState; a card's list index is the slot index sent in ShopBuyPayload.
     */
    private List<ShopStatePayload.ShopSlot> slots = new ArrayList<>();
    /**
     * remainingMs is the restock countdown as received, and recvNanos is the local System.nanoTime
     * at receipt; left() combines the two.
     */
    private long remainingMs, recvNanos;
    private boolean loaded;
    private int pollTick;
    /**
     * flash is the index of the card just bought, or -1; flashTicks counts its white overlay down
     * from 6.
     */
    private int flash = -1, flashTicks;
    /**
     * Per-slot hover progress from 0 to 1, sized to ShopServer.SLOTS; only the first render loop
     * caps at hv.length, so the later loops rely on the server sending no more slots than that.
     */
    private final float hv[] = new float[ShopServer.SLOTS];
    /**
     * Remembers the hovered card so the hover sound plays once per entry rather than every frame.
     */
    private int lastHover = -1;

    private final List<AbstractWidget> widgets = new ArrayList<>();
    private Button refreshBtn;

    ShopTab(RouletteScreen screen) { s = screen; }

    @Override
    void init(Consumer<AbstractWidget> add) {
        widgets.clear();
        refreshBtn = new RouletteScreen.FancyButton(s.cx - 175, s.py + s.btnY(), 230, 28,
                Component.literal(Tr.t("REFRESH  %s", REFRESH_COST)), 0xFFAA00,
                b -> refresh()).card();
        widgets.add(refreshBtn);
        for (AbstractWidget w : widgets) add.accept(w);
        // Starts hidden; the owning screen shows the tab through setVisible.
        setVisible(false);
    }

    @Override
    void setVisible(boolean v) {
        // Does nothing before init has created the button.
        if (widgets.isEmpty()) return;
        refreshBtn.visible = v;
        refreshBtn.active = ClientCoins.get() >= REFRESH_COST;
    }

    @Override
    void enter() {
        // При каждом входе на вкладку запрашиваем актуальное состояние лавки с сервера.
        ClientPacketDistributor.sendToServer(new ShopRequestPayload(false));
    }

    private void refresh() {
        // Client-side coin check that mirrors the button's active state; the request itself
        // carries only the refresh flag.
        if (ClientCoins.get() < REFRESH_COST) return;
        s.sfx("shop_refresh", 1f);
        // true asks for a paid refresh; enter and the tick poll send false for a plain state
        // request.
        ClientPacketDistributor.sendToServer(new ShopRequestPayload(true));
    }

    void onState(ShopStatePayload p) {
        slots = new ArrayList<>(p.slots());
        remainingMs = p.remainingMs();
        recvNanos = System.nanoTime();
        loaded = true;
    }

    /**
     * Remaining restock time, clamped at 0: e.g. 90000 ms received 30 s ago gives 60000.
     */
    private long left() {
        return Math.max(0, remainingMs - (System.nanoTime() - recvNanos) / 1_000_000);
    }

    @Override
    void tick() {
        refreshBtn.active = ClientCoins.get() >= REFRESH_COST;
        // Clears the flash once its countdown reaches zero.
        if (flashTicks > 0 && --flashTicks == 0) flash = -1;
        // Polls only after the countdown has run out. pollTick advances only in that state, so a
        // request goes out every 20 ticks until fresh state brings a positive time.
        if (loaded && left() <= 0 && ++pollTick % 20 == 0) {
            ClientPacketDistributor.sendToServer(new ShopRequestPayload(false));
        }
    }

    /**
     * Maps a slot index to the grid as column i%3 and row i/3, e.g. i=4 lands at px+142, py+134.
     */
    private int cardX(int i) { return s.px + 16 + (i % 3) * (CARD_W + GAP); }
    private int cardY(int i) { return s.py + 40 + (i / 3) * (CARD_H + GAP); }

    /**
     * Returns the first card under the point, or -1 when the point hits none.
     */
    private int cardAt(double mx, double my) {
        for (int i = 0; i < slots.size(); i++) {
            int x = cardX(i), y = cardY(i);
            if (mx >= x && mx < x + CARD_W && my >= y && my < y + CARD_H) return i;
        }
        return -1;
    }

    @Override
    boolean click(double mx, double my) {
        int i = cardAt(mx, my);
        if (i < 0) return false;
        ShopStatePayload.ShopSlot sl = slots.get(i);
        // Buys only unsold, non-empty slots (kind 0 renders as EMPTY) that the current balance
        // covers.
        if (!sl.bought() && YouTubeMode.shopKind(sl.kind()) != 0
                && ClientCoins.get() >= sl.price()) {
            ClientPacketDistributor.sendToServer(new ShopBuyPayload(i));
            s.click(1.5f);
            // Tags 3 and above (-50%, -80%, FREE) play the deal sound.
            s.sfx(sl.tag() >= 3 ? "shop_deal" : "shop_buy", 1f);
            flash = i;
            flashTicks = 6;
        }
        // Any click on a card is consumed, even when no purchase was sent.
        return true; 
    }

    @Override
    List<Component> tooltip(int mx, int my) {
        int i = cardAt(mx, my);
        if (i < 0) return null;
        ShopStatePayload.ShopSlot sl = slots.get(i);
        if (YouTubeMode.shopKind(sl.kind()) == 0) return null;
        List<Component> l = new ArrayList<>(3);
        int was = sl.base();
        // Kind 2 is a case slot: it shows the case name in the case color plus a description line,
        // while item slots show the stack's name.
        if (YouTubeMode.shopKind(sl.kind()) == 2) {
            CaseDefs.Def d = CaseDefs.get(sl.caseId());
            l.add(Component.literal(Tr.t("%s case", Tr.t(d.name())))
                    .withStyle(st -> st.withColor(d.rgb())));
            l.add(Component.literal(Tr.t("One free opening of this case"))
                    .withStyle(st -> st.withColor(0xAAAAAA)));
        } else {
            l.add(sl.stack().getHoverName());
        }
        // Price line: sold-out text in red, then the free text for tag 5, a no-discount note for
        // tag 1, and otherwise the base price plus the badge text; markup tag 2 is orange and the
        // rest green.
        l.add(Component.literal(sl.bought() ? Tr.t("Sold out until restock")
                        : sl.tag() == 5 ? Tr.t("FREE! (normally %s)", was)
                        : Tr.t("Price %s%s", sl.price(),
                sl.tag() == 1 ? Tr.t("  (no discount)")
                        : Tr.t("  (normal %s, %s)", was, tagText(sl))))
                .withStyle(st -> st.withColor(sl.bought() ? 0xFF7777
                        : sl.tag() == 2 ? 0xFFAA55 : 0x55FF88)));
        return l;
    }

    @Override
    void render(GuiGraphicsExtractor gfx, int mx, int my, float t, float pt) {
        Font font = mc.font;
        int hover = cardAt(mx, my);
        long bal = ClientCoins.get();

        if (!loaded) {
            gfx.centeredText(font, Tr.t("Loading..."), s.cx, s.py + 120, 0xFF9999CC);
            return;
        }

        // Eases each card's hover value toward 1 or 0; the hover sound's pitch rises slightly with
        // the card index.
        for (int i = 0; i < slots.size() && i < hv.length; i++) {
            ShopStatePayload.ShopSlot sl = slots.get(i);
            boolean on = i == hover && !sl.bought()
                    && YouTubeMode.shopKind(sl.kind()) != 0;
            hv[i] = s.smooth(hv[i], on ? 1f : 0f, 14);
            if (on && lastHover != i) s.sfx("ui_hover", 0.35f, 1f + i * 0.03f);
            if (on) lastHover = i; else if (lastHover == i) lastHover = -1;
        }

        // First pass: card backgrounds, glow, borders and flash, drawn inside GuiCompat.managed
        // before the card contents.
        GuiCompat.managed(gfx, () -> {
            for (int i = 0; i < slots.size(); i++) {
                ShopStatePayload.ShopSlot sl = slots.get(i);
                int x = cardX(i), y = cardY(i);
                float h = hv[i];
                boolean hot = h > 0.03f;
                // Case cards use their case color, item cards their tier color, and empty slots a
                // neutral gray.
                int rgb = YouTubeMode.shopKind(sl.kind()) == 2
                        ? CaseDefs.get(sl.caseId()).rgb()
                        : YouTubeMode.shopKind(sl.kind()) == 1
                        ? TIER_RGB[ItemValues.stackTier(sl.stack())] : 0x444466;

                gfx.fillGradient(x, y, x + CARD_W, y + CARD_H,
                        RouletteScreen.lerp(0xFF161738, 0xFF26264F, h),
                        RouletteScreen.lerp(0xFF241F50, 0xFF35306E, h));
                gfx.fill(x + 2, y + 2, x + CARD_W - 2, y + 3, 0x22FFFFFF);
                if (hot) RouletteScreen.drawGlow(gfx, x, y, CARD_W, CARD_H, rgb, 0.9f * h);
                RouletteScreen.border(gfx, x, y, CARD_W, CARD_H, 2,
                        0xFF000000 | (sl.bought() ? 0x333355 : rgb));

                if (i == flash) {
                    // Flash alpha is (flashTicks - pt) * 30, e.g. 180 at 6 ticks, fading toward 0.
                    // Math.max keeps it non-negative before it is shifted into the alpha byte.
                    gfx.fill(x, y, x + CARD_W, y + CARD_H,
                            Math.max(0, Math.round((flashTicks - pt) * 30)) << 24 | 0xFFFFFF);
                }
            }
        });

        for (int i = 0; i < slots.size(); i++) {
            ShopStatePayload.ShopSlot sl = slots.get(i);
            int x = cardX(i), y = cardY(i);

            // Sold and empty cards show only a label and skip the rest of the card.
            if (sl.bought() || YouTubeMode.shopKind(sl.kind()) == 0) {
                gfx.centeredText(font, sl.bought() ? Tr.t("SOLD") : Tr.t("EMPTY"),
                        x + CARD_W / 2, y + CARD_H / 2 - 4, 0xFF555577);
                continue;
            }

            String name;
            if (YouTubeMode.shopKind(sl.kind()) == 2) {
                CaseDefs.Def d = CaseDefs.get(sl.caseId());
                // sin*2 - 2 ranges from -4 to 0, scaled by hover, so the case icon bobs only while
                // hovered.
                int bob = Math.round((Mth.sin(t * 0.3f) * 2 - 2) * hv[i]);
                GuiCompat.blit(gfx, d.texture(), x + CARD_W / 2 - 20, y + 6 + bob, 40, 40, 0, 0, 32, 32, 32, 32);
                name = Tr.t("%s CASE", Tr.t(d.name()));
            } else {
                // Draws the 16px item at double scale; offsetting by 16 centers the resulting 32px
                // icon.
                gfx.pose().pushMatrix();
                GuiCompat.translate(gfx, x + CARD_W / 2f - 16, y + 8, 0.0);
                gfx.pose().scale(2f, 2f);
                gfx.item(sl.stack(), 0, 0);
                gfx.pose().popMatrix();
                if (sl.stack().getCount() > 1) {
                    String c = "x" + sl.stack().getCount();
                    gfx.text(font, c, x + CARD_W / 2 + 18, y + 32, 0xFFFFDD44, true);
                }
                name = sl.stack().getHoverName().getString();
            }
            // Names too wide for the card are cut to CARD_W-14 and end with "..".
            if (font.width(name) > CARD_W - 8) name = font.plainSubstrByWidth(name, CARD_W - 14) + "..";
            gfx.centeredText(font, name, x + CARD_W / 2, y + 50, 0xFFFFFFFF);

            // Full-price tag 1 hides the old price.
            String was = sl.tag() == 1 ? "" : Integer.toString(sl.base());
            String now = Integer.toString(sl.price());
            int wW = font.width(was), nW = font.width(now);
            // Row width is old price + 6 gap + 12 for the coin + new price, e.g. 18+6+12+12 = 48,
            // so the row starts 24 pixels left of center.
            int total = (wW > 0 ? wW + 6 : 0) + 12 + nW;
            int sx = x + CARD_W / 2 - total / 2;
            if (wW > 0) {
                gfx.text(font, was, sx, y + 65, sl.tag() == 2 ? 0xFFAA7777 : 0xFF777799, false);
                // Strikes through the old price except on a markup, where the lower base stays
                // unmarked.
                if (sl.tag() != 2) gfx.fill(sx - 1, y + 69, sx + wW + 1, y + 70, 0xFFFF6666);
                sx += wW + 6;
            }
            RouletteScreen.coinIcon(gfx, sx, y + 63, 10);
            String nowTxt = sl.tag() == 5 ? Tr.t("FREE") : now;
            gfx.text(font, nowTxt, sx + 13, y + 65,
                    sl.tag() == 5 ? 0xFF55FF88 : bal >= sl.price() ? GOLD : 0xFFFF7777, true);

            int bw = font.width(tagText(sl)) + 6;
            gfx.fill(x + 3, y + 3, x + 3 + bw, y + 13, TAG_RGB[sl.tag()]);
            gfx.text(font, tagText(sl), x + 6, y + 4, 0xFFFFFFFF, false);

            // Tags 4 and 5 get an icon whose alpha pulses between 0.6 and 1.0; the color is reset
            // afterwards so later draws are unaffected.
            if (sl.tag() >= 4) {
                float pulse = 0.5f + 0.5f * Mth.sin(t * 0.25f);
                GuiCompat.color(gfx, 1f, 1f, 1f, 0.6f + 0.4f * pulse);
                GuiCompat.blit(gfx, sl.tag() == 5 ? FREE_TEX : DEAL_TEX, x + CARD_W - 20, y + 20, 16, 16, 0, 0, 16, 16, 16, 16);
                GuiCompat.color(gfx, 1f, 1f, 1f, 1f);
            } else if (sl.tag() == 2) {
                GuiCompat.blit(gfx, MARKUP_TEX, x + CARD_W - 20, y + 20, 16, 16, 0, 0, 16, 16, 16, 16);
            }

            if (YouTubeMode.shopKind(sl.kind()) == 2) {
                gfx.text(font, Tr.t("CASE"), x + CARD_W - 28, y + 4, GOLD, false);
            }
        }

        // Formats minutes and zero-padded seconds, e.g. 95000 ms gives "1:35", and turns orange
        // under 30 seconds.
        long ms = left();
        String timer = Tr.t("Restock in %s:%s", ms / 60000,
                String.format("%02d", (ms / 1000) % 60));
        gfx.centeredText(font, timer, s.cx, s.py + 222,
                ms < 30_000 ? 0xFFFFAA55 : 0xFF9999CC);
    }
}
