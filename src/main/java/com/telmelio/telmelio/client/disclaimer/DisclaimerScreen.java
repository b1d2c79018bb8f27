package com.telmelio.telmelio.client.disclaimer;

import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Notice shown in place of the title screen once per session until it has been accepted. */
@EventBusSubscriber(modid = "telmelio", value = Dist.CLIENT)
public final class DisclaimerScreen extends Screen {
	/** Version stored in the acceptance file; a different stored value shows the notice again. */
	private static final int VERSION = 3;
	/** Ticks before the button becomes active (5 s). */
	private static final int WAIT_TICKS = 5 * 20;

	private static boolean shownThisSession;

	static final String[] LINES = {
			"Telmelio is a fictional entertainment mod for Minecraft.",
			"",
			"The mod does NOT promote, encourage or advertise gambling, betting, casinos, loans, investments, fraud or any other illegal activity.",
			"",
			"All coins, cases, casinos, sites, banks, cards, codes and characters exist only inside the game. They cannot be bought, sold, deposited or withdrawn for real money and have no real-world value.",
			"",
			"Any resemblance of in-game sites, brands, people or messages to real ones is coincidental and is used for parody.",
			"",
			"Never share real card details, passwords or SMS codes with anyone. In real life, gambling can be addictive and online fraud is a crime.",
			"",
			"Optional author support opens DonationAlerts and grants no in-game rewards. The public donation feed can be disabled in telmelio-client.toml.",
			"",
			"By pressing the button below you confirm that you understand this and play at your own discretion.",
	};

	private final Screen next;
	private Button accept;
	private int ticks;
	private double scrollY;
	private final List<FormattedCharSequence> wrapped = new ArrayList<>();

	public DisclaimerScreen(Screen next) {
		super(Component.literal(Tr.t("Disclaimer")));
		this.next = next;
	}

	// ================================================================
	// Gate: the first title screen of the session is replaced by the notice unless it was already accepted.
	// ================================================================

	private static Path flag() {
		return FMLPaths.CONFIGDIR.get().resolve("telmelio-disclaimer.txt");
	}

	private static boolean accepted() {
		try {
			var f = flag();
			// A missing or unreadable file, or content that doesn't begin with "accepted=" plus
			// VERSION, counts as not accepted.
			return Files.exists(f) && Files.readString(f).trim()
					.startsWith("accepted=" + VERSION);
		} catch (Exception ignored) {
			return false;
		}
	}

	private static void markAccepted() {
		try {
			// Write failures are ignored, so in that case the notice appears again next session.
			Files.createDirectories(flag().getParent());
			Files.writeString(flag(), "accepted=" + VERSION + "\n");
		} catch (Exception ignored) {
		}
	}

	@SubscribeEvent
	public static void onOpen(ScreenEvent.Opening e) {
		// Only the first title screen of the session is checked. Every later opening passes
		// through untouched.
		if (shownThisSession) {
			return;
		}
		if (e.getNewScreen() instanceof TitleScreen) {
			// The flag is set before the file check, so the file is read at most once per session
			// even if already accepted.
			shownThisSession = true;
		} else {
			return;
		}
		if (accepted()) {
			return;
		}
		e.setNewScreen(new DisclaimerScreen(e.getNewScreen()));
	}

	private final Random rnd = new Random();
	private final float[][] dots = new float[70][]; // [x,y,speed,phase,colorIdx]
	private long openedAt = -1;

	@Override
	protected void init() {
		wrapped.clear();
		scrollY = 0;
		int w = Math.min(340, width - 60);
		for (String l : LINES) {
			if (l.isEmpty()) {
				wrapped.add(FormattedCharSequence.EMPTY);
			} else {
				wrapped.addAll(font.split(Component.literal(Tr.t(l)), w));
			}
		}
		for (int i = 0; i < dots.length; i++) {
			// Dots are created only once. init runs again on resize, and the existing positions
			// are kept.
			if (dots[i] == null) {
				dots[i] = new float[] { rnd.nextFloat() * width, rnd.nextFloat() * height,
						0.15f + rnd.nextFloat() * 0.5f, rnd.nextFloat() * 6.28f, rnd.nextInt(4) };
			}
		}
		int bw = Math.min(200, width - 40);
		// The label counts down the seconds left to wait.
		accept = addRenderableWidget(Button.builder(Component.literal(label()), b -> {
			markAccepted();
			if (minecraft != null) {
				minecraft.gui.setScreen(next);
			}
		}).bounds(width / 2 - bw / 2, buttonY(), bw, 20).build());
		// Widgets are rebuilt on every init, so the enabled state is restored from ticks here.
		accept.active = ticks >= WAIT_TICKS;
	}

	/* Layout, top to bottom: title block (58) → paragraph (lines × 10) → button → bottom margin.
	   The panel is centered vertically; the paragraph scrolls when it doesn't fit. */
	private int textH() {
		return wrapped.size() * 10;
	}

	private int top() {
		// Total panel height is the 58 px title block, the text, and 16 + 34 px for the button
		// area. The top is clamped to at least 34 px.
		int need = 58 + textH() + 16 + 34;
		return Math.max(34, (height - need) / 2);
	}

	private int textTop() {
		return top() + 58 + 8;
	}

	private int buttonY() {
		// Keeps the button at least 26 px above the bottom of the screen, even when the text is
		// taller than the space.
		return Math.min(height - 26, textTop() + textH() + 14);
	}

	private int textBottom() {
		// The visible text area is never shorter than one 10 px line.
		return Math.max(textTop() + 10, buttonY() - 18);
	}

	private double maxScroll() {
		// For example, 40 lines give 400 px. With a 200 px area, the maximum scroll is 200.
		return Math.max(0, textH() - (textBottom() - textTop()));
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double dx, double dy) {
		// Positive dy scrolls up, 20 px per notch, clamped to 0..maxScroll.
		scrollY = Math.max(0, Math.min(maxScroll(), scrollY - dy * 20));
		return true;
	}

	// Key 78 scrolls a page down, key 75 a page up.
	public boolean keyPressed(int key, int scan, int mods) {
		if (key == 78 || key == 75) {
			// A page is the visible text height, but never less than one line.
			int page = Math.max(10, textBottom() - textTop());
			scrollY = Math.max(0, Math.min(maxScroll(), scrollY + (key == 78 ? page : -page)));
			return true;
		}
		return super.keyPressed(new KeyEvent(key, scan, mods));
	}

	/** ESC doesn't close the notice. */
	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	private String label() {
		if (ticks >= WAIT_TICKS) {
			return Tr.t("I understand");
		}
		// Rounds the remaining seconds up. At ticks 0 this gives (100 + 19) / 20 = 5, and at ticks
		// 81 it gives 38 / 20 = 1.
		return Tr.t("I understand") + " ("
				+ ((WAIT_TICKS - ticks + 19) / 20) + ")";
	}

	@Override
	public void tick() {
		// Once the wait is over the button stays enabled, and its label is no longer rewritten.
		if (ticks < WAIT_TICKS) {
			ticks++;
			accept.active = ticks >= WAIT_TICKS;
			accept.setMessage(Component.literal(label()));
		}
	}

	private static int argb(int a, int rgb) {
		// The alpha is clamped because sine-based values can fall below 0 or exceed 255. rgb is
		// masked to 24 bits.
		return (Math.max(0, Math.min(255, a)) << 24) | (rgb & 0xFFFFFF);
	}

	private static int hsv(float h, float s, float v) {
		// Wraps the hue into [0,1), so steadily growing t*k hues cycle.
		return Mth.hsvToRgb(h - (float) Math.floor(h), s, v) & 0xFFFFFF;
	}

	private float time() {
		long now = Util.getMillis();
		// Time counts from the first frame drawn, not from construction.
		if (openedAt < 0) {
			openedAt = now;
		}
		return (now - openedAt) / 1000f;
	}

	/** Procedural background: a vertical gradient of two drifting hues + 3 light "blobs" + rising dots + dark edge bands. */
	public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
		float t = time();
		// Base: vertical gradient between two hues, very slowly shifting.
		int c1 = hsv(0.72f + 0.04f * (float) Math.sin(t * 0.4), 0.75f, 0.16f);
		int c2 = hsv(0.88f + 0.05f * (float) Math.sin(t * 0.3 + 1), 0.8f, 0.07f);
		g.fillGradient(0, 0, width, height, argb(255, c1), argb(255, c2));
		// 3 soft "blobs" drifting — a glow made of nested translucent rectangles.
		for (int b = 0; b < 3; b++) {
			float cx = width * (0.5f + 0.38f * (float) Math.sin(t * (0.21 + b * 0.07) + b * 2.1));
			float cy = height * (0.5f + 0.33f * (float) Math.cos(t * (0.17 + b * 0.05) + b));
			int col = hsv(0.08f + b * 0.30f + t * 0.02f, 0.8f, 1.0f);
			for (int r = 90; r > 0; r -= 10) {
				// Alpha rises toward the centre. At r=90 it is 2, and at r=10 it is 8 + 2 = 10.
				int a = (int) (9f * (1f - r / 90f)) + 2;
				g.fill((int) cx - r, (int) cy - r / 2, (int) cx + r, (int) cy + r / 2, argb(a, col));
			}
		}
		// Rising dots: 1-2 px, twinkling.
		int[] cols = { 0xFFD84A, 0x6AF0FF, 0xFF6AD5, 0x8CFF6A };
		for (float[] d : dots) {
			d[1] -= d[2] * 0.6f;
			d[0] += (float) Math.sin(t + d[3]) * 0.15f;
			// A dot that leaves above the top respawns just below the bottom at a new x.
			if (d[1] < -4) {
				d[1] = height + 4;
				d[0] = rnd.nextFloat() * width;
			}
			// Alpha ranges from 10 to 170.
			int a = (int) (90 + 80 * Math.sin(t * 2f + d[3]));
			int x = (int) d[0], y = (int) d[1];
			// Dots faster than 0.45 are drawn 2 px and get a faint horizontal halo.
			int sz = d[2] > 0.45f ? 2 : 1;
			g.fill(x, y, x + sz, y + sz, argb(a, cols[(int) d[4]]));
			if (sz == 2) {
				g.fill(x - 1, y, x + 3, y + 1, argb(a / 4, cols[(int) d[4]]));
			}
		}
		// Dark bands fading in from the top and bottom edges.
		for (int i = 0; i < 24; i++) {
			int a = (int) (110f * (1f - i / 24f));
			g.fill(0, i, width, i + 1, argb(a / 3, 0x000000));
			g.fill(0, height - i - 1, width, height - i, argb(a / 3, 0x000000));
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
		float t = time();
		// Fade-in over ~0.8s.
		float fade = Math.min(1f, t / 0.8f);
		extractBackground(g, mx, my, pt);

		int pw = Math.min(380, width - 20);
		int px = width / 2 - pw / 2;
		int py = top(), pb = buttonY() + 30;
		int ia = (int) (fade * 255);

		// Panel: a dark plate behind the text.
		g.fill(px, py, px + pw, pb, argb((int) (fade * 175), 0x0B0716));
		// A pulsing 1px border with a slowly shifting hue.
		int border = hsv(0.12f + t * 0.05f, 0.7f, 1.0f);
		int bA = (int) (fade * (150 + 80 * Math.sin(t * 2f)));
		g.fill(px, py, px + pw, py + 1, argb(bA, border));
		g.fill(px, pb - 1, px + pw, pb, argb(bA, border));
		g.fill(px, py, px + 1, pb, argb(bA, border));
		g.fill(px + pw - 1, py, px + pw, pb, argb(bA, border));
		// A light sweep moving along the top edge.
		int sx = px + (int) ((t * 90) % (pw + 60)) - 30;
		for (int i = -30; i < 30; i++) {
			int x = sx + i;
			if (x >= px && x < px + pw) {
				g.fill(x, py, x + 1, py + 2, argb((int) (fade * 200 * (1f - Math.abs(i) / 30f)), 0xFFFFFF));
			}
		}

		// The title "TELMELIO": scaled up, bobbing, each letter waving with its own hue.
		String title = "TELMELIO";
		float sc = 3.4f;
		int tw = font.width(title);
		float bob = (float) Math.sin(t * 2.2) * 1.5f;
		// The block starts 20 px higher and reaches its place when fade hits 1.
		float slide = (1f - fade) * -20f; // the whole block slides down into place
		g.pose().pushMatrix();
		GuiCompat.translate(g, width / 2f - tw * sc / 2f, py + 8 + bob + slide, 0);
		g.pose().scale(sc, sc);
		int cx = 0;
		for (int i = 0; i < title.length(); i++) {
			String ch = String.valueOf(title.charAt(i));
			int col = hsv(0.10f + i * 0.09f + t * 0.12f, 0.75f, 1.0f);
			float wave = (float) Math.sin(t * 4f + i * 0.8) * 0.8f;
			g.pose().pushMatrix();
			GuiCompat.translate(g, cx, wave, 0);
			g.text(font, ch, 1, 1, argb(ia / 2, 0x3A1060), false); // shadow
			g.text(font, ch, 0, 0, argb(ia, col), false);
			g.pose().popMatrix();
			cx += font.width(ch);
		}
		g.pose().popMatrix();

		// Subtitle under the title.
		String sub = Tr.t("a fictional entertainment mod");
		g.centeredText(font, sub, width / 2, py + 40, argb(ia, 0xC9B8FF));
		// "Read carefully" — the heading line with a gold dash on both sides
		String head = Tr.t("Read carefully before playing");
		int hy = py + 58 - 6;
		int hw = font.width(head);
		g.fill(width / 2 - hw / 2 - 30, hy + 4, width / 2 - hw / 2 - 6, hy + 5, argb(ia / 2, 0xFFD25A));
		g.fill(width / 2 + hw / 2 + 6, hy + 4, width / 2 + hw / 2 + 30, hy + 5, argb(ia / 2, 0xFFD25A));
		g.centeredText(font, head, width / 2, hy, argb(ia, 0xFFD25A));

		// Paragraph: scrolling inside the panel, lines fade in one after another.
		g.enableScissor(px + 10, textTop(), px + pw - 10, textBottom());
		int y = textTop() - (int) scrollY;
		int n = 0;
		for (FormattedCharSequence l : wrapped) {
			// Line n starts appearing after 0.4 + 0.05n s and is fully opaque 1/3 s later.
			float la = Math.max(0, Math.min(1, (t - 0.4f - n * 0.05f) * 3f));
			if (la > 0.02f) {
				g.centeredText(font, l, width / 2, y, argb((int) (la * 255), 0xE6E6E6));
			}
			y += 10;
			n++;
		}
		g.disableScissor();
		if (maxScroll() > 0) {
			g.centeredText(font, Tr.t("Scroll to read / Page Up, Page Down"), width / 2,
					buttonY() - 12, argb(ia, 0xC9B8FF));
		}

		accept.extractRenderState(g, mx, my, pt);
		// Progress bar under the button: golden while waiting, pulsing green when ready.
		int bx = accept.getX(), bw = accept.getWidth(), by = accept.getY() + accept.getHeight() + 3;
		// Adds the partial tick pt while waiting, so the bar grows smoothly between ticks.
		float prog = Math.min(1f, (ticks + (ticks < WAIT_TICKS ? pt : 0)) / (float) WAIT_TICKS);
		g.fill(bx, by, bx + bw, by + 3, argb(ia / 2, 0x000000));
		int barCol = prog >= 1f ? hsv(0.33f, 0.6f, 0.4f + 0.6f * (float) Math.abs(Math.sin(t * 3))) : hsv(0.12f, 0.8f,
				1f);
		g.fill(bx, by, bx + (int) (bw * prog), by + 3, argb(ia, barCol));
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Forwards to the int overload, which handles the paging keys.
		return keyPressed(event.key(), event.keycode(), event.modifiers());
	}
}
