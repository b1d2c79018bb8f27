/*
 * Runs the cases tab of a roulette screen: a scrollable grid of 15 case cards, a view for one case
 * with a preview of its contents, a reel that spins once the server reports what was won, and a
 * double-or-nothing offer afterwards. Clicking a card moves State from LIST to IDLE. OPEN sends
 * CaseOpenPayload and moves to WAITING. A successful onResult moves to ANIM, and finish returns to
 * IDLE with the prize shown. The gamble runs beside this in x2Phase 0–4; the server decides both
 * outcomes, and the client only animates a strip with the answer placed at a fixed index. tick
 * drives timeouts and animation, and applyActive keeps the OPEN and BACK buttons in step after
 * each change.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.common.network.CaseOpenPayload;
import com.telmelio.telmelio.common.network.CaseResultPayload;
import com.telmelio.telmelio.common.network.DoubleActionPayload;
import com.telmelio.telmelio.common.network.DoubleResultPayload;
import com.telmelio.telmelio.common.value.CaseDefs;
import com.telmelio.telmelio.common.value.Cosmetics;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** CASES tab: list of 15 cases -> contents preview -> spin animation -> result. */
final class CasesTab extends GuiTab {

	/**
	 * Size of each case card in the list; GAP separates card rows, and cardX uses the same 8 px
	 * between columns.
	 */
	private static final int CARD_W = 86, CARD_H = 92, GAP = 8;
	/**
	 * TILE is a reel tile's width in pixels, STRIP the tiles per reel, RESULT_IDX where the
	 * server's prize is placed and ANIM_TICKS the spin length; tiles past index 36 keep the reel
	 * filled on the right once it stops there.
	 */
	private static final int TILE = 56, STRIP = 44, RESULT_IDX = 36, ANIM_TICKS = 80;
	/**
	 * Counted in tick() calls and shared by the case-open wait (waitTick) and the gamble wait
	 * (x2Wait).
	 */
	private static final int WAIT_TIMEOUT = 100;   // client gives up waiting for the server result
	// items-case contents grid
	private static final int COLS = 10, CELL_W = 36, CELL_H = 26;

	/**
	 * LIST shows the card grid, IDLE a selected case ready to open, WAITING a sent request with no
	 * answer yet, ANIM the spinning reel.
	 */
	private enum State { LIST, IDLE, WAITING, ANIM }
	/**
	 * One preview cell of an ITEMS case: coin drops carry an empty stack with coins set, chance is
	 * the drop's share of total weight, and value is unit value times count (or the coin amount),
	 * used for colour and sorting.
	 */
	private record Entry(ItemStack stack, int coins, double chance, double value) {}

	/**
	 * Indexed by tier 0–4 as returned by tierOf and ItemValues.tier; TIER_NAME uses the same
	 * index.
	 */
	private static final int[] TIER_RGB = {0xB0B0B0, 0x55FF55, 0x55AAFF, 0xBB55FF, 0xFFAA00};
	private static final String[] TIER_NAME = {"Common", "Uncommon", "Rare", "Epic", "Legendary"};
	private static final int GOLD = 0xFFFFD84A;

	private final RouletteScreen s;
	private final Minecraft mc = Minecraft.getInstance();
	private final RandomSource rnd = RandomSource.create();

	private State state = State.LIST;
	private CaseDefs.Def sel;
	private final List<CaseDefs.Result> strip = new ArrayList<>();
	private final List<Entry> entries = new ArrayList<>();
	private final double[] tierP = new double[5];   // tier chances (non-items cases)
	private final int[] tierN = new int[5];         // entries per tier (non-items cases)
	private CaseDefs.Result result;
	private boolean hasResult;
	/**
	 * animTick counts spin ticks, waitTick counts ticks since OPEN, and lastTile is the strip
	 * index last under the marker so the tick sound plays once per tile.
	 */
	private int animTick, waitTick, lastTile;
	/**
	 * Offset in tiles added to the reel's stop position.
	 */
	private float jitter;
	private String resultText = "";
	/**
	 * Index into TIER_RGB and TIER_NAME for the shown prize, set in finish.
	 */
	private int resultTier;

	// double-or-nothing gamble offered after a non-cosmetic win
	private static final int X2_SHOW = 30, X2_OFFER = 130, X2_ANIM = 100, X2_STRIP = 40, X2_RES = 31, X2_TILE = 56;
	private int x2Phase;            // 0 hidden, 1 button, 2 waiting for server, 3 animating, 4 settled
	/**
	 * x2Tick counts ticks in the offer (phase 1) and the spin (phase 3); x2Wait counts ticks
	 * waiting in phase 2.
	 */
	private int x2Tick, x2Wait;
	/**
	 * x2Win is the server's outcome, x2Hover remembers button hover so the hover sound fires only
	 * on entry, and x2Erased marks a lost gamble for the status line.
	 */
	private boolean x2Win, x2Hover, x2Erased;
	/**
	 * x2Jitter shifts the gamble reel's stop point; x2LastHover is an eased 0..1 hover glow.
	 */
	private float x2Jitter, x2LastHover;
	private int x2LastTile;
	/**
	 * true draws an "x2" tile, false an "X" tile.
	 */
	private final boolean[] x2Strip = new boolean[X2_STRIP];

	private final List<AbstractWidget> widgets = new ArrayList<>();
	private Button openBtn, backBtn;

	/**
	 * The screen supplies the layout origin (px, py, cx), sounds, particle effects and easing used
	 * throughout.
	 */
	CasesTab(RouletteScreen screen) { s = screen; }

	@Override
	void init(Consumer<AbstractWidget> add) {
		// Clearing first keeps a repeated init from leaving older buttons in the list.
		widgets.clear();
		int by = s.py + s.btnY();
		openBtn = new RouletteScreen.FancyButton(s.cx - 175, by, 110, 28, Component.literal(Tr.t("OPEN")),
			0xFFAA00, b -> open()).card();
		backBtn = new RouletteScreen.FancyButton(s.cx - 55, by, 110, 28, Component.literal(Tr.t("BACK")),
			0x5577DD, b -> back());
		widgets.add(openBtn);
		widgets.add(backBtn);
		for (var w : widgets) add.accept(w);
		// If a case is already selected when init runs, the OPEN label gets its price back.
		if (sel != null) openBtn.setMessage(Component.literal(Tr.t("OPEN  %s", sel.price())));
		// Buttons start hidden; setVisible(true) shows them only outside LIST.
		setVisible(false);
	}

	@Override
	void setVisible(boolean v) {
		// Before init has run there are no buttons to touch.
		if (widgets.isEmpty()) return;
		openBtn.visible = v && state != State.LIST;
		backBtn.visible = v && state != State.LIST;
		applyActive();
	}

	/**
	 * Runs every tick and after every state change, so OPEN is enabled only when IDLE, affordable
	 * and no gamble is in flight. It also rewrites the label so a voucher shows "OPEN FREE xN"
	 * instead of the price.
	 */
	private void applyActive() {
		if (openBtn == null) return;
		openBtn.active = state == State.IDLE && sel != null && canAfford(sel) && !x2Busy();
		if (sel != null) openBtn.setMessage(Component.literal(
			ClientCoins.voucher(sel.id()) > 0 ? Tr.t("OPEN FREE x%s", ClientCoins.voucher(sel.id())) : Tr.t("OPEN  %s", sel.price())));
		backBtn.active = state == State.IDLE && !x2Busy();
	}

	/**
	 * Phases 2 and 3 lock the tab; phases 1 and 4 still allow leaving, which goes through
	 * x2Release.
	 */
	private boolean x2Busy() { return x2Phase == 2 || x2Phase == 3; }

	/** Takes the current prize and ends any gamble. */
	private void x2Release() {
		// Only phases 1 and 4 send action 1, the same action finishX2 and the TAKE click send; any
		// other phase is just reset to 0.
		if (x2Phase == 1 || x2Phase == 4) {
			ClientPacketDistributor.sendToServer(new DoubleActionPayload(1));
		}
		x2Phase = 0;
	}

	/**
	 * A voucher for this case counts as affordable even when the balance is below the price.
	 */
	private static boolean canAfford(CaseDefs.Def d) {
		return ClientCoins.get() >= d.price() || ClientCoins.voucher(d.id()) > 0;
	}

	@Override
	boolean busy() {
		// The tab reports busy while a case request or spin is pending, or while the gamble waits
		// or spins.
		return state == State.WAITING || state == State.ANIM || x2Busy();
	}

	@Override
	void enter() {
		// Entering settles any open gamble first, then shows the grid with no prize.
		x2Release();
		state = State.LIST;
		hasResult = false;
		result = null;
	}

	/**
	 * Reached from a card click: fills the idle reel with random rolls, builds the contents
	 * preview and shows the buttons.
	 */
	private void openCase(CaseDefs.Def def) {
		sel = def;
		state = State.IDLE;
		hasResult = false;
		result = null;
		resultText = "";
		// With null, every tile is a local random roll, since no prize is known yet.
		buildStrip(null);
		buildEntries();
		openBtn.setMessage(Component.literal(Tr.t("OPEN  %s", def.price())));
		s.click(1.2f);
		setVisible(true);
	}

	private void back() {
		// Leaving is refused while a request or either animation is pending, matching
		// backBtn.active.
		if (state != State.IDLE || x2Busy()) return;
		x2Release(); // settle any gamble prize before leaving
		state = State.LIST;
		hasResult = false;
		s.click(0.9f);
		setVisible(true);
	}

	private void open() {
		// Repeats OPEN's enabled rule because open() is also reachable through the button callback
		// directly.
		if (state != State.IDLE || sel == null || !canAfford(sel) || x2Busy()) return;
		x2Phase = 0;
		x2Erased = false;
		ClientPacketDistributor.sendToServer(new CaseOpenPayload(sel.id()));
		// ClientCoins.hold is paired with a release in onResult (every branch), the wait timeout
		// in tick, and finish.
		ClientCoins.hold();
		state = State.WAITING;
		waitTick = 0;
		hasResult = false;
		result = null;
		applyActive();
	}

	/**
	 * Each of the STRIP tiles comes from CaseDefs.roll, except that a known prize is placed at
	 * RESULT_IDX, where posAt stops the reel; every other tile only decorates. Needs mc.level to
	 * be loaded.
	 */
	private void buildStrip(CaseDefs.Result actual) {
		strip.clear();
		var acc = mc.level.registryAccess();
		for (int i = 0; i < STRIP; i++) {
			strip.add(i == RESULT_IDX && actual != null ? actual : CaseDefs.roll(sel, rnd, acc));
		}
	}

	/**
	 * Fills tierP/tierN or entries, depending on the case kind. POOL sums drop weights by cosmetic
	 * rarity, ALL and ENCHANT count items per tier with equal chance each, and ITEMS makes one
	 * Entry per drop.
	 */
	private void buildEntries() {
		entries.clear();
		Arrays.fill(tierP, 0);
		Arrays.fill(tierN, 0);
		if (sel.kind() == CaseDefs.Kind.POOL) {
			double tot = 0;
			for (var d : sel.drops()) tot += d.weight();
			for (var d : sel.drops()) {
				// The drop id's first four characters are dropped before the cosmetic lookup; ids
				// with no cosmetic are skipped, so tierP can then sum to less than 1.
				Cosmetics.Cos cos = Cosmetics.get(d.id().substring(4));
				if (cos == null) continue;
				tierP[cos.rarity()] += d.weight() / tot;
				tierN[cos.rarity()]++;
			}
			return;
		}
		if (sel.kind() == CaseDefs.Kind.ALL) {
			// Each item in the everything list is binned by the tier of its unit value.
			for (var it : CaseDefs.everything()) tierN[ItemValues.tier(ItemValues.unitValue(it))]++;
		} else if (sel.kind() == CaseDefs.Kind.ENCHANT) {
			for (var ei : CaseDefs.enchantPool(mc.level.registryAccess())) tierN[ItemValues.stackTier(CaseDefs.book(ei))]++;
		}
		// Example: tierN {6,3,1,0,0} gives n=10 and tierP {0.6,0.3,0.1,0,0}; with n=0 every share
		// stays 0.
		if (sel.kind() != CaseDefs.Kind.ITEMS) {
			int n = 0;
			for (int c : tierN) n += c;
			for (int i = 0; i < 5; i++) tierP[i] = n == 0 ? 0 : (double) tierN[i] / n;
			return;
		}
		double total = 0;
		for (var d : sel.drops()) total += d.weight();
		for (var d : sel.drops()) {
			if (d.isCoins()) {
				// Coin drops store the count both as coins and as value, so they sort and colour
				// by amount.
				entries.add(new Entry(ItemStack.EMPTY, d.count(), d.weight() / total, d.count()));
			} else {
				ItemStack st = CaseDefs.makeStack(d, mc.level.registryAccess());
				// Stacks that fail to build are left out of the grid.
				if (!st.isEmpty()) {
					entries.add(new Entry(st, 0, d.weight() / total, ItemValues.stackValue(st) * st.getCount()));
				}
			}
		}
		// Most likely first, ties in ascending value; cellAt, tooltip and renderContents all index
		// this sorted order.
		entries.sort(Comparator.comparingDouble(Entry::chance).reversed()
			.thenComparingDouble(Entry::value));
	}

	/**
	 * Settles any gamble when the tab is left.
	 */
	void leave() { x2Release(); }

	/** Result packet. A successful result starts the animation. */
	void onResult(CaseResultPayload p) {
		// An answer outside WAITING, such as one arriving after the timeout, is ignored but still
		// releases the coin hold.
		if (state != State.WAITING) { ClientCoins.release(); return; } // stale result
		// A nonzero status means the open was refused: back to IDLE with no animation.
		if (p.status() != 0) {
			state = State.IDLE;
			ClientCoins.release();
			applyActive();
			return;
		}
		result = new CaseDefs.Result(p.stack(), p.coins());
		// Regenerates the whole reel with the prize at RESULT_IDX.
		buildStrip(result);
		// Range is -0.35 to +0.35 tiles, about ±19.6 px on a 56 px tile, so the marker always
		// lands inside the prize tile.
		jitter = (rnd.nextFloat() - 0.5f) * 0.7f; // stops a touch off center
		state = State.ANIM;
		animTick = 0;
		// The start position of 4.5 tiles lies in tile 4, so the first tick sound plays on
		// entering tile 5.
		lastTile = 4;
		s.sfx("case_open", 0.9f);
		applyActive();
	}

	@Override
	void tick() {
		// waitTick only advances while WAITING; after 100 ticks the request is abandoned.
		if (state == State.WAITING && ++waitTick > WAIT_TIMEOUT) {
			state = State.IDLE; // server never answered: no result, no sound
			ClientCoins.release();
		}
		tickX2();
		if (state == State.ANIM) {
			animTick++;
			// Tile under the marker; a sound plays each time it changes. Pitch rises from 0.9 and
			// caps at 1.6 once 70% of the spin (56 ticks) has passed.
			int tile = (int) Math.floor(posAt(animTick / (float) ANIM_TICKS) / TILE);
			if (tile != lastTile) {
				lastTile = tile;
				s.sfx("case_tick", 0.7f, 0.9f + Math.min(0.7f, animTick / (float) ANIM_TICKS));
			}
			// skip() reaches finish early by the same call.
			if (animTick >= ANIM_TICKS) finish();
		}
		// Runs every tick so balance or voucher changes update the buttons.
		applyActive();
	}

	@Override
	boolean skippable() { return state == State.ANIM || x2Phase == 3; }

	@Override
	void skip() {
		if (state == State.ANIM) finish();
		else if (x2Phase == 3) finishX2();
	}

	// ---- double-or-nothing gamble ----

	private void tickX2() {
		// Phase 1: the button appears at tick 30 and the offer lapses after tick 160, taking the
		// prize automatically.
		if (x2Phase == 1) {
			x2Tick++;
			if (x2Tick == X2_SHOW) s.sfx("x2_offer", 0.7f); // the "raise the stakes" cue
			if (x2Tick > X2_SHOW + X2_OFFER) x2Release(); // time's up, take the prize
		} else if (x2Phase == 2) {
			// On timeout x2Release sends nothing in phase 2; it only hides the gamble.
			if (++x2Wait > WAIT_TIMEOUT) x2Release(); // no answer from the server
		} else if (x2Phase == 3) {
			x2Tick++;
			// k runs from 0 to 1 over X2_ANIM ticks and drives the reel, sound pitch and beats.
			float k = x2Tick / (float) X2_ANIM;
			int tile = (int) Math.floor(x2PosAt(k) / X2_TILE);
			if (tile != x2LastTile) {
				x2LastTile = tile;
				s.sfx("case_tick", 0.6f, 0.55f + 0.25f * k); // slows down like a case reel
			}
			// A beat every 14 ticks up to tick 84 (14, 28, …, 84), louder and higher as k grows.
			if (x2Tick % 14 == 0 && x2Tick < X2_ANIM - 10) s.sfx("x2_beat", 0.5f + 0.5f * k, 0.9f + 0.3f * k);
			if (x2Tick >= X2_ANIM) finishX2();
		}
	}

	/** Server answer to the gamble request. */
	void onDouble(DoubleResultPayload p) {
		// Accepted only while waiting in phase 2.
		if (x2Phase != 2) return; // stale answer
		// A refused gamble is dropped and the shown prize stays.
		if (p.status() != 0) { x2Phase = 0; return; }
		x2Win = p.win();
		// Random strip, then equal neighbours are mostly flipped so X's and x2's alternate.
		for (int i = 0; i < X2_STRIP; i++)
			x2Strip[i] = i % 2 == 0 ? rnd.nextBoolean() : rnd.nextInt(3) != 0;
		// Each equal pair with the previous tile is flipped with chance 2/3; X2_RES is skipped
		// here and set explicitly below.
		for (int i = 1; i < X2_STRIP; i++)
			if (i != X2_RES && x2Strip[i] == x2Strip[i - 1] && rnd.nextInt(3) != 0) x2Strip[i] = !x2Strip[i];
		x2Strip[X2_RES] = x2Win; // the decisive tile
		x2Strip[X2_RES - 1] = !x2Win; // flanked by the opposite outcome on both sides
		x2Strip[X2_RES + 1] = !x2Win;
		// ±0.25 tile, so the stop stays within the decisive tile.
		x2Jitter = (rnd.nextFloat() - 0.5f) * 0.5f;
		x2Phase = 3;
		x2Tick = 0;
		// Matches the start position of 4.5 tiles, so the first sound plays on entering tile 5.
		x2LastTile = 4;
		s.sfx("x2_start", 1.0f);
	}

	/**
	 * Reached at the end of the gamble spin or by skip: sends action 1, then doubles the shown
	 * prize on a win or marks it erased.
	 */
	private void finishX2() {
		x2Phase = 4;
		ClientPacketDistributor.sendToServer(new DoubleActionPayload(1));
		// Center of the case reel in screen coordinates (reel top is py+50, height 64).
		float cx = s.px + reelX() + reelW() / 2f, cy = s.py + 50 + 32;
		if (x2Win) {
			s.sfx("x2_win", 1.0f);
			// Example: 300 coins become 600, and a stack of 5 becomes 10.
			result = result.isCoins()
				? new CaseDefs.Result(ItemStack.EMPTY, result.coins() * 2)
				: new CaseDefs.Result(result.stack().copyWithCount(result.stack().getCount() * 2), 0);
			resultText = nameOf(result) + Tr.t("  (doubled!)");
			s.caseFx(4, 0xFFD84A, cx, cy);
		} else {
			s.sfx("x2_lose", 1.0f);
			// hasResult stays true; x2Erased swaps the status line and hides the tier name.
			x2Erased = true;
			resultText = "";
			s.contractFx(false, 0, 0xFF3333, cx, cy);
		}
		applyActive();
	}

	/** Ease-out scroll position for the gamble reel (slower tail so the X/x2 stagger reads). */
	private float x2PosAt(float k) {
		// Travel from 252 px to 1764 px (at zero jitter). At k=0.5, p^5 = 0.03125, so about 97% of
		// the distance is already covered and the rest crawls.
		float start = 4.5f * X2_TILE;
		float end = (X2_RES + 0.5f + x2Jitter) * X2_TILE;
		float p = 1f - Mth.clamp(k, 0f, 1f);
		return start + (end - start) * (1f - p * p * p * p * p); // quint out: long deceleration
	}

	/**
	 * The button is a fixed 64×16 box; onX2Btn and drawX2Button use the same box.
	 */
	private int x2BtnX() { return s.px + 20; }
	private int x2BtnY() { return s.py + 118; }

	private boolean onX2Btn(double mx, double my) {
		return mx >= x2BtnX() && mx < x2BtnX() + 64 && my >= x2BtnY() && my < x2BtnY() + 16;
	}

	private boolean x2ButtonShown() {
		// Shown in phase 1 after the 30-tick delay, and in phase 4 as TAKE only after a win.
		return (x2Phase == 1 && x2Tick >= X2_SHOW) || (x2Phase == 4 && x2Win);
	}

	private void finish() {
		state = State.IDLE;
		hasResult = true;
		// Cosmetic prizes are kept right away; anything else is offered double or nothing
		x2Phase = Cosmetics.is(result.stack()) ? 0 : 1;
		if (x2Phase == 0) ClientPacketDistributor.sendToServer(new DoubleActionPayload(1));
		x2Tick = 0;
		x2Win = false;
		// Releases the coin hold taken in open().
		ClientCoins.release();
		resultTier = tierOf(result);
		resultText = nameOf(result);
		s.caseFx(resultTier, TIER_RGB[resultTier], s.px + reelX() + reelW() / 2f, s.py + 50 + 32);
	}

	/**
	 * Coins are tiered by thresholds scaled by ItemValues.K; with K=1, 500 coins is tier 1 and
	 * 4000 is tier 3. Cosmetic rarities 0–3 map to tiers 0, 1, 3, 4, so the top two show as Epic
	 * and Legendary. Other items use ItemValues.stackTier.
	 */
	private static int tierOf(CaseDefs.Result r) {
		if (r.isCoins()) {
			int c = r.coins();
			double k = ItemValues.K;
			return c < 300 * k ? 0 : c < 1200 * k ? 1 : c < 3600 * k ? 2 : c < 6600 * k ? 3 : 4;
		}
		Cosmetics.Cos cos = Cosmetics.of(r.stack());
		if (cos != null) return (new int[]{0, 1, 3, 4})[cos.rarity()];
		return ItemValues.stackTier(r.stack());
	}

	/**
	 * Enchanted books are named by their first stored enchantment with its level; other items use
	 * the hover name plus "  xN" when the count is above 1.
	 */
	private static String nameOf(CaseDefs.Result r) {
		if (r.isCoins()) return r.coins() + Tr.t(" COINS");
		ItemStack st = r.stack();
		var ench = st.get(DataComponents.STORED_ENCHANTMENTS);
		if (ench != null && !ench.isEmpty()) {
			var e = ench.entrySet().iterator().next();
			return Enchantment.getFullname(e.getKey(), e.getIntValue()).getString();
		}
		return st.getHoverName().getString() + (st.getCount() > 1 ? Tr.t("  x%s", st.getCount()) : "");
	}

	private int reelX() { return 100; }
	private int reelW() { return 284; }

	/**
	 * Example: k=0.5 gives 1 - 0.0625 = 0.9375.
	 */
	private static float easeOutQuart(float k) {
		float p = 1f - k;
		return 1f - p * p * p * p;
	}

	/**
	 * Pixel offset along the strip under the center marker. It starts at 252 (tile 4 centered) and
	 * ends at (36.5 + jitter) × 56, which is 2044 at zero jitter.
	 */
	private float posAt(float t) {
		float start = 4.5f * TILE;
		float end = (RESULT_IDX + 0.5f + jitter) * TILE;
		return start + (end - start) * easeOutQuart(Mth.clamp(t, 0f, 1f));
	}

	/**
	 * 15 cards in four columns need four rows: 4 + 4×100 = 404 px of content against a 198 px
	 * viewport, so the maximum scroll is 206.
	 */
	private int maxScroll() {
		int rows = 4;
		return Math.max(0, 4 + rows * (CARD_H + GAP) - (234 - 36));
	}

	@Override
	boolean scroll(double mx, double my, double dy) {
		if (state != State.LIST) return false;
		// 48 px per wheel step, clamped; renderList eases listScroll toward this target.
		scrollT = Mth.clamp(scrollT - (float) dy * 48f, 0, maxScroll());
		return true;
	}

	private int cardX(int i) {
		// WearRules.casePosition maps a case index to a grid slot, which sets column (slot % 4)
		// and row (slot / 4).
		int slot = WearRules.casePosition(i);
		return s.px + 16 + (slot % 4) * (CARD_W + 8);
	}
	private int cardY(int i) {
		int slot = WearRules.casePosition(i);
		return s.py + 40 + (slot / 4) * (CARD_H + GAP) - Math.round(listScroll);
	}

	private int cardAt(double mx, double my) {
		// Points outside the clipped viewport never hit a card, even where a scrolled card would
		// be drawn.
		if (my < s.py + 36 || my >= s.py + 234) return -1;
		for (int i = 0; i < 15; i++) {
			int x = cardX(i), y = cardY(i);
			if (mx >= x && mx < x + CARD_W && my >= y && my < y + CARD_H) return i;
		}
		return -1;
	}

	/** Special view for the money/all-in contents (fixed slots, not a grid). */
	private boolean bigMode() {
		// Cases keyed "money" or "all_in" show their entries as one row of wide columns.
		return sel != null && (sel.key().equals("money") || sel.key().equals("all_in"));
	}

	/**
	 * Maps the mouse to an index in entries over a 10×3 grid of 36×26 cells at (px+16, py+150).
	 * Example: 50 px right and 30 px down gives c=1, r=1, i=11.
	 */
	private int cellAt(double mx, double my) {
		if (sel == null || entries.isEmpty() || bigMode() || sel.kind() != CaseDefs.Kind.ITEMS) return -1;
		int gx = s.px + 16, gy = s.py + 150;
		if (mx < gx || my < gy) return -1;
		int c = (int) ((mx - gx) / CELL_W), r = (int) ((my - gy) / CELL_H);
		if (c >= COLS || r >= 3) return -1;
		int i = r * COLS + c;
		return i < entries.size() ? i : -1;
	}

	@Override
	boolean click(double mx, double my) {
		// The gamble button is checked first. In phase 1 it sends action 0 and waits; in phase 4
		// it sends action 1 and marks the prize taken.
		if (state != State.LIST && x2ButtonShown() && onX2Btn(mx, my)) {
			if (x2Phase == 1) {
				ClientPacketDistributor.sendToServer(new DoubleActionPayload(0));
				x2Phase = 2;
				x2Wait = 0;
				s.sfx("ui_pop", 0.8f, 0.7f);
			} else {
				ClientPacketDistributor.sendToServer(new DoubleActionPayload(1));
				x2Phase = 0;
				s.sfx("coin_up", 0.8f);
				resultText += Tr.t("  - taken");
			}
			applyActive();
			return true;
		}
		// Only in the grid does a click select a case; otherwise false is returned.
		if (state == State.LIST) {
			int i = cardAt(mx, my);
			if (i < 0) return false;
			openCase(CaseDefs.get(i));
			return true;
		}
		return false;
	}

	@Override
	List<Component> tooltip(int mx, int my) {
		// Same hit test as click, so the tooltip matches what a click would do.
		if (state != State.LIST && x2ButtonShown() && onX2Btn(mx, my)) {
			var l = new ArrayList<Component>(3);
			if (x2Phase == 1) {
				l.add(Component.literal(Tr.t("X2 gamble")).withStyle(st -> st.withColor(0xFF5555)));
				l.add(Component.literal(Tr.t("50%: your prize is doubled")).withStyle(st -> st.withColor(0x55FF88)));
				l.add(Component.literal(Tr.t("50%: your prize is erased")).withStyle(st -> st.withColor(0xFF7777)));
			} else {
				l.add(Component.literal(Tr.t("Take your doubled prize")).withStyle(st -> st.withColor(0x55FF88)));
			}
			return l;
		}
		int i = cellAt(mx, my);
		if (i >= 0 && state != State.LIST) {
			Entry e = entries.get(i);
			var l = new ArrayList<Component>(3);
			// The tier comes from per-unit value so stack size doesn't raise the colour; value 64
			// over 16 items is tiered as 4.
			int tier = ItemValues.tier(e.value() / Math.max(1, e.stack().getCount()));
			l.add(Component.literal(e.stack().getHoverName().getString()).withStyle(st -> st.withColor(TIER_RGB[tier])));
			// Stacks carrying enchantments show their value as a maximum, with a note that
			// enchantments vary.
			boolean randomEnchants = !e.stack().getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
			l.add(Component.literal(Tr.t(randomEnchants
				? "Chance: %s  |  Maximum value %s"
				: "Chance: %s  |  Value %s",
				pct(e.chance()), fmt(e.value()))).withStyle(st -> st.withColor(0xAAAAAA)));
			if (randomEnchants) {
				l.add(Component.literal(Tr.t("Enchantment levels and selection are random."))
					.withStyle(st -> st.withColor(0xD0B0FF)));
			}
			return l;
		}
		// null means no tooltip.
		return null;
	}

	@Override
	void render(GuiGraphicsExtractor g, int mx, int my, float t, float pt) {
		if (state == State.LIST) renderList(g, mx, my, t);
		else renderView(g, mx, my, t, pt);
	}

	/**
	 * Draws in two passes inside the same scissor: card backgrounds within GuiCompat.managed, then
	 * icons and text over them.
	 */
	private void renderList(GuiGraphicsExtractor g, int mx, int my, float t) {
		Font font = mc.font;
		long bal = ClientCoins.get();
		int hover = cardAt(mx, my);
		for (int i = 0; i < 15; i++)
			cardHv[i] = s.smooth(cardHv[i], i == hover ? 1f : 0f, 14f);
		// The hover sound plays only when the hovered card changes, with pitch rising by card
		// index.
		if (hover != lastCardHover) {
			lastCardHover = hover;
			if (hover >= 0) s.sfx("ui_hover", 0.35f, 1.0f + 0.03f * hover);
		}
		listScroll = s.smooth(listScroll, scrollT, 16f);
		g.enableScissor(s.px + 8, s.py + 36, s.px + 8 + 384, s.py + 234);
		GuiCompat.managed(g, () -> {
		for (int idx = 0; idx < 15; idx++) {
			CaseDefs.Def def = CaseDefs.get(idx);
			int lx = cardX(idx), ly = cardY(idx);
			float h = cardHv[idx];
			g.fillGradient(lx, ly, lx + CARD_W, ly + CARD_H,
				lerpRgb(0xFF161638, 0xFF26264F, h), lerpRgb(0xFF241F50, 0xFF35306E, h));
			if (h > 0.03f) RouletteScreen.drawGlow(g, lx, ly, CARD_W, CARD_H, def.rgb(), 0.9f * h);
			RouletteScreen.border(g, lx, ly, CARD_W, CARD_H, 2,
				lerpRgb(0xFF000000 | mixDark(def.rgb()), 0xFF000000 | def.rgb(), h));
		}
		});
		for (int i = 0; i < 15; i++) {
			CaseDefs.Def d = CaseDefs.get(i);
			int x = cardX(i), y = cardY(i);
			// sin×2−2 ranges from -4 to 0, so a hovered card bobs up to 4 px upward and an
			// unhovered one not at all.
			int bob = Math.round((Mth.sin(t * 0.3f) * 2 - 2) * cardHv[i]);
			GuiCompat.blit(g, d.texture(), x + 19, y + 6 + bob, 48, 48, 0f, 0f, 32, 32, 32, 32);
			GuiTab.fitC(g, font, Tr.t(d.name()), x + CARD_W / 2, y + 60, CARD_W - 6, 0xFF000000 | d.rgb());
			int vch = ClientCoins.voucher(d.id());
			// The label is green for a voucher, gold when the balance covers the price, and red
			// otherwise.
			String pr = vch > 0 ? Tr.t("FREE x%s", vch) : Integer.toString(d.price());
			int prMax = CARD_W - 19;
			// 10 px coin icon plus a 3 px gap, plus the price width capped at prMax, centered as
			// one block.
			int total = 13 + Math.min(prMax, font.width(pr));
			int sx = x + CARD_W / 2 - total / 2;
			RouletteScreen.coinIcon(g, sx, y + 72, 10);
			GuiTab.fit(g, font, pr, sx + 13, y + 73, prMax, vch > 0 ? 0xFF55FF88 : bal >= d.price() ? GOLD : 0xFFFF7777, true);
		}
		g.disableScissor();
		int ms = maxScroll(); // themed scroll bar
		if (ms > 0) {
			// 194 px track; the thumb is scaled by 198/(198+ms) with a minimum of 16. At ms=206 it
			// is 194×198/404 ≈ 95 px.
			int th = 234 - 36 - 4, bh = Math.max(16, th * 198 / (198 + ms));
			int by = s.py + 36 + 2 + Math.round((th - bh) * (listScroll / ms));
			g.fill(s.px + 389, s.py + 36 + 2, s.px + 391, s.py + 234 - 2, 0x33FFFFFF);
			g.fill(s.px + 389, by, s.px + 391, by + bh, 0xBBFFD84A);
		}
	}

	private void renderView(GuiGraphicsExtractor g, int mx, int my, float t, float pt) {
		Font font = mc.font;
		int px = s.px, py = s.py, cx = s.cx;
		int rx = px + reelX(), ry = py + 50, rw = reelW(), rh = 64;
		int rgb = sel.rgb();

		// Header: case name x price
		g.centeredText(font, sel.name() + Tr.t("   |   Price ") + sel.price(), cx, py + 36, 0xFF000000 | rgb);

		// Case image with idle glow
		int bob = Math.round(Mth.sin(t * 0.18f) * 2f);
		GuiCompat.managed(g, () ->
			RouletteScreen.drawGlow(g, px + 20, py + 50, 64, 64, rgb, 0.5f + 0.3f * Mth.sin(t * 0.15f)));
		GuiCompat.blit(g, sel.texture(), px + 20, py + 50 + bob, 64, 64, 0f, 0f, 32, 32, 32, 32);

		// Reel dark background
		g.fill(rx, ry, rx + rw, ry + rh, 0xFF0B0B1E);

		// Reel position
		float pos;
		// The spin adds the partial tick pt for smooth motion. Waiting loops over a 20-tile span
		// from tile 4.5, and idle shows the start or final position.
		if (state == State.ANIM) pos = posAt((animTick + pt) / (float) ANIM_TICKS);
		else if (state == State.WAITING) pos = (4.5f + (t * 0.08f) % 20) * TILE; // endless scroll
		else pos = hasResult ? posAt(1f) : 4.5f * TILE;
		g.enableScissor(rx, ry, rx + rw, ry + rh);
		// while the gamble reel is up, the case reel draws no tiles
		int first = x2Phase >= 2 ? 1 : Math.max(0, (int) Math.floor((pos - rw / 2f) / TILE));
		if (x2Phase >= 2) first = 1;
		// An empty range (first=1, last=0) skips the loop while the gamble reel is over it;
		// otherwise the range is clamped to the strip's end.
		int last = x2Phase >= 2 ? 0 : Math.min(strip.size() - 1, (int) Math.ceil((pos + rw / 2f) / TILE));
		for (int i = first; i <= last; i++) {
			// Tile i is centered on the marker when pos equals (i+0.5)×TILE.
			int x = Math.round(rx + rw / 2f + i * TILE - pos);
			// The white outline marks the prize tile only after finish.
			drawTile(g, font, strip.get(i), x, ry, rh, hasResult && i == RESULT_IDX);
		}
		g.disableScissor();

		// Fades into the background on the left and right
		GuiCompat.managed(g, () -> {
		int mxc = rx + rw / 2;
		// The gamble reel draws its own edge fades, so these are skipped under it.
		if (x2Phase < 2) {
			RouletteScreen.hGradient(g, rx, ry, rx + 34, ry + rh, 0xFF0B0B1E, 0x0B0B1E);
			RouletteScreen.hGradient(g, rx + rw - 34, ry, rx + rw, ry + rh, 0x0B0B1E, 0xFF0B0B1E);
		}

		// Frame in the case border color and center marker
		RouletteScreen.border(g, rx - 1, ry - 1, rw + 2, rh + 2, 1, 0xFF000000 | rgb);
		g.fill(mxc - 1, ry, mxc + 1, ry + rh, GOLD);
		g.fill(mxc - 5, ry - 4, mxc + 5, ry - 1, GOLD);
		g.fill(mxc - 5, ry + rh + 1, mxc + 5, ry + rh + 4, GOLD);
		});

		// Gamble overlay (result settled + double-or-nothing)
		if (x2Phase >= 2) drawX2Reel(g, font, rx, ry, rw, rh, t, pt);

		// Status line
		int col = 0xFF9999CC;
		String msg;
		// Checked in priority order: gamble in flight, erased prize, pending open, shown prize,
		// idle prompt.
		if (x2Phase == 2 || x2Phase == 3) {
			msg = Tr.t("X2...  50% double / 50% erased");
			col = 0xFFFF5555;
		} else if (x2Phase == 4 && x2Erased) {
			msg = Tr.t("ERASED... the prize is gone");
			col = 0xFFFF5555;
		} else if (state == State.WAITING || state == State.ANIM) {
			msg = Tr.t("Opening...");
			col = 0xFFFFDD55;
		} else if (hasResult) {
			msg = Tr.t("YOU GOT: %s", resultText);
			col = 0xFF000000 | TIER_RGB[resultTier];
		} else {
			msg = canAfford(sel) ? Tr.t("Press OPEN to roll") : Tr.t("Not enough coins");
			if (!canAfford(sel)) col = 0xFFFF7777;
		}
		g.centeredText(font, msg, rx + rw / 2, py + 122, col);
		// The tier name is shown only for a prize that still exists.
		if (hasResult && !x2Erased)
			g.centeredText(font, Tr.t(TIER_NAME[resultTier]), rx + rw / 2, py + 132, 0xFF000000 | TIER_RGB[resultTier]);

		// TAKE / X2 button
		if (x2ButtonShown()) drawX2Button(g, font, mx, my, t, pt);

		// Case contents mini-legend
		g.text(font, Tr.t("CONTENTS"), px + 16, py + 138, 0xFF9999CC, false);
		renderContents(g, font, mx, my);
	}

	/**
	 * In phase 1 the red X2 button fades in over 12 ticks after X2_SHOW, and its bar shrinks over
	 * X2_OFFER; in phase 4 the green TAKE is fully opaque. Example: x2Tick=36 gives a=0.5 and
	 * left≈0.954.
	 */
	private void drawX2Button(GuiGraphicsExtractor g, Font font, int mx, int my, float t, float pt) {
		boolean take = x2Phase == 4;
		float a = take ? 1f : Mth.clamp((x2Tick - X2_SHOW + pt) / 12f, 0f, 1f);
		float left = take ? 1f : Mth.clamp(1f - (x2Tick - X2_SHOW + pt) / (float) X2_OFFER, 0f, 1f);
		// Hover counts only once the button is over 60% opaque.
		boolean hot = onX2Btn(mx, my) && a > 0.6f;
		// Sound only on entering the button, since x2Hover holds the previous frame's state.
		if (hot && !x2Hover) s.sfx("ui_hover", 0.5f, 0.8f);
		x2Hover = hot;
		x2LastHover = s.smooth(x2LastHover, hot ? 1f : 0f, 14f);
		int x = x2BtnX(), y = x2BtnY();
		int base = take ? 0x22CC66 : 0xDD2233; // green TAKE / red gamble
		int al = (int) (255f * a);                                  // fade-in alpha
		float pulse = 0.5f + 0.5f * Mth.sin(t * 0.25f);
		GuiCompat.managed(g, () -> {
			if (a > 0.3f) { // breathing + hover glow of the button blooms around it
				RouletteScreen.drawGlow(g, x, y, 64, 16, base,
					a * (0.3f + 0.5f * pulse + 0.6f * x2LastHover));
			}
			// The fade-in alpha goes in the top byte of each colour.
			int top = al << 24 | (hot ? 0xFF4455 : take ? 0x33DD77 : 0xCC2233);
			int bot = al << 24 | (take ? 0x117744 : 0x550814);
			g.fillGradient(x, y, x + 64, y + 16, top, bot);
			RouletteScreen.border(g, x, y, 64, 16, 1, al << 24 | (take ? 0x88FFBB : 0xFF8899));
			if (!take) {
				int w = Math.round(62f * left); // time-left bar
				g.fill(x + 1, y + 14, x + 1 + w, y + 15, al << 24 | 0xFFD84A);
			}
		});
		g.centeredText(font, take ? Tr.t("TAKE") : Tr.t("X2 ?"), x + 32, y + 4, al << 24 | 0xFFFFFF);
	}

	/**
	 * Phase 2 shows a pulsing "...", phase 3 scrolls via x2PosAt with pt for smoothness, and phase
	 * 4 stays stopped with the decisive tile outlined.
	 */
	private void drawX2Reel(GuiGraphicsExtractor g, Font font, int rx, int ry, int rw, int rh, float t, float pt) {
		float k = x2Phase == 3 ? Mth.clamp((x2Tick + pt) / (float) X2_ANIM, 0f, 1f)
			: x2Phase == 4 ? 1f : 0f;
		float pos = x2Phase == 2 ? 4.5f * X2_TILE : x2PosAt(k);
		float dread = x2Phase == 3 ? k : 0f; // interference builds with the spin
		g.fill(rx, ry, rx + rw, ry + rh, 0xFF150508);
		// neon interference shake, builds late in the spin
		float shake = x2Phase == 3 && k > 0.55f ? (k - 0.55f) * 2.2f : 0f;
		float sx = Mth.sin(t * 2.3f) * shake, sy = Mth.cos(t * 2.9f) * shake * 0.6f;
		g.enableScissor(rx, ry, rx + rw, ry + rh);
		// Push and pop keep the shake translation from reaching the later frame and marker
		// drawing.
		g.pose().pushMatrix();
		GuiCompat.translate(g, sx, sy, 0.0);
		if (x2Phase == 2) {
			float w = 0.5f + 0.5f * Mth.sin(t * 0.5f);
			g.centeredText(font, "...", rx + rw / 2, ry + rh / 2 - 4,
				(int) (255f * w) << 24 | 0xFF3344);
		} else {
			int first = Math.max(0, (int) Math.floor((pos - rw / 2f) / X2_TILE));
			// Clamped to the strip, as in the case reel.
			int last = Math.min(X2_STRIP - 1, (int) Math.ceil((pos + rw / 2f) / X2_TILE));
			for (int i = first; i <= last; i++) {
				int x = Math.round(rx + rw / 2f + i * X2_TILE - pos);
				boolean good = x2Strip[i];
				int c = good ? 0x33DD77 : 0xDD2233;
				g.fill(x + 3, ry + 3, x + X2_TILE - 3, ry + rh - 3, 0xFF000000 | RouletteScreen.mixRgb(c, 0.32f));
				RouletteScreen.border(g, x + 3, ry + 3, X2_TILE - 6, rh - 6, 1, 0xFF000000 | RouletteScreen.mixRgb(c, 0.6f));
				g.fill(x + 3, ry + rh - 6, x + X2_TILE - 3, ry + rh - 3, 0xFF000000 | c);
				g.pose().pushMatrix();
				GuiCompat.translate(g, x + X2_TILE / 2f, ry + 20, 0.0);
				// Tile text is drawn at 2.2× around the tile's center.
				g.pose().scale(2.2f, 2.2f);
				g.centeredText(font, good ? "x2" : Tr.t("X"), 0, 0, 0xFF000000 | (good ? 0x88FFAA : 0xFF5566));
				g.pose().popMatrix();
				if (x2Phase == 4 && i == X2_RES)
					RouletteScreen.border(g, x + 2, ry + 2, X2_TILE - 4, rh - 4, 2, 0xFFFFFFFF);
			}
		}
		g.pose().popMatrix();
		g.disableScissor();

		// interference fades, frame pulses red while the prize is in danger
		GuiCompat.managed(g, () -> {
		int mxc = rx + rw / 2;
		RouletteScreen.hGradient(g, rx, ry, rx + 46, ry + rh, 0xFF150508, 0x150508);
		RouletteScreen.hGradient(g, rx + rw - 46, ry, rx + rw, ry + rh, 0x150508, 0xFF150508);
		// At rest pulseK is 0.6; with dread near 1 it swings between 0.6 and 1.0.
		float pulseK = 0.6f + 0.4f * dread * (0.5f + 0.5f * Mth.sin(t * 0.7f));
		RouletteScreen.border(g, rx - 1, ry - 1, rw + 2, rh + 2, 2,
			0xFF000000 | RouletteScreen.mixRgb(0xDD2233, pulseK + 0.4f));
		g.fill(mxc - 1, ry, mxc + 1, ry + rh, 0xFFFF3344);
		g.fill(mxc - 5, ry - 4, mxc + 5, ry - 1, 0xFFFF3344);
		g.fill(mxc - 5, ry + rh + 1, mxc + 5, ry + rh + 4, 0xFFFF3344);
		});
	}

	/**
	 * Draws a translucent tier fill with a solid bottom stripe. Coins show an icon and amount;
	 * items are drawn at 2× (16 px to 32 px, hence the -16 offset) with a count badge above 1.
	 */
	private void drawTile(GuiGraphicsExtractor g, Font font, CaseDefs.Result r, int x, int ry, int rh, boolean hl) {
		int tier = tierOf(r);
		int rgb = TIER_RGB[tier];
		g.fill(x + 2, ry + 2, x + TILE - 2, ry + rh - 2, 0x44000000 | rgb);
		g.fill(x + 2, ry + rh - 5, x + TILE - 2, ry + rh - 2, 0xFF000000 | rgb);
		if (r.isCoins()) {
			RouletteScreen.coinIcon(g, x + TILE / 2 - 14, ry + 8, 28);
			String txt = Integer.toString(r.coins());
			g.centeredText(font, txt, x + TILE / 2, ry + rh - 15, 0xFFFFFFFF);
		} else {
			g.pose().pushMatrix();
			GuiCompat.translate(g, x + TILE / 2f - 16, ry + 10, 0.0);
			g.pose().scale(2f, 2f);
			g.item(r.stack(), 0, 0);
			g.pose().popMatrix();
			if (r.stack().getCount() > 1) {
				String c = "x" + r.stack().getCount();
				g.text(font, c, x + TILE - 4 - font.width(c), ry + rh - 15, 0xFFFFDD44, true);
			}
		}
		if (hl) RouletteScreen.border(g, x + 1, ry + 1, TILE - 2, rh - 2, 2, 0xFFFFFFFF);
	}

	/**
	 * Four layouts: POOL lists 4 rarity rows, ALL and ENCHANT 5 tier rows, bigMode a single row of
	 * columns, and other ITEMS cases the 10-column grid matching cellAt.
	 */
	private void renderContents(GuiGraphicsExtractor g, Font font, int mx, int my) {
		int px = s.px, py = s.py, cx = s.cx;
		if (sel.kind() == CaseDefs.Kind.POOL) {
			String head = switch (sel.key()) {
				case "skins" -> Tr.t("Weapon skins: sword, bow, crossbow");
				case "visuals" -> Tr.t("Effects: hits, shots, elytra, character, steps, jumps, kills");
				default -> Tr.t("Any skin or effect, better odds for SUPER");
			};
			g.centeredText(font, head, cx, py + 150, 0xFFCCCCEE);
			for (int i = 0; i < 4; i++) {
				int y = py + 166 + i * 13;
				int rgb = Cosmetics.RARITY_RGB[i];
				g.fill(px + 90, y + 1, px + 98, y + 9, 0xFF000000 | rgb);
				g.text(font, Tr.t(Cosmetics.RARITY_NAME[i]), px + 104, y, 0xFF000000 | rgb, false);
				g.text(font, pct(tierP[i]), px + 190, y, 0xFFFFFFFF, false);
				g.text(font, "(" + tierN[i] + ")", px + 238, y, 0xFF8888AA, false);
			}
			g.centeredText(font, Tr.t("Duplicates are paid out in coins. Open the Skins tab to equip."), cx, py + 222, 0xFF8888AA);
			return;
		}
		if (sel.kind() != CaseDefs.Kind.ITEMS) {
			String head = sel.kind() == CaseDefs.Kind.ALL
				? Tr.t("Every item, same chance for each (%s items)", CaseDefs.everything().size())
				: Tr.t("Any enchantment, level 1 up to max, same chance for each");
			g.centeredText(font, head, cx, py + 150, 0xFFCCCCEE);
			for (int i = 0; i < 5; i++) {
				int y = py + 163 + i * 12;
				int rgb = TIER_RGB[i];
				g.fill(px + 90, y + 1, px + 98, y + 9, 0xFF000000 | rgb);
				g.text(font, Tr.t(TIER_NAME[i]), px + 104, y, 0xFF000000 | rgb, false);
				g.text(font, pct(tierP[i]), px + 190, y, 0xFFFFFFFF, false);
				g.text(font, "(" + tierN[i] + ")", px + 238, y, 0xFF8888AA, false);
			}
			return;
		}
		if (bigMode()) {
			// Columns are at most 80 px and centered in 360; three entries give colW=80 and a 60
			// px left margin.
			int n = entries.size(), colW = Math.min(80, 360 / Math.max(1, n));
			int x0 = px + 16 + (360 - n * colW) / 2;
			for (int i = 0; i < n; i++) {
				Entry e = entries.get(i);
				int x = x0 + i * colW + colW / 2;
				if (e.coins() > 0) {
					RouletteScreen.coinIcon(g, x - 8, py + 154, 16);
					g.centeredText(font, Integer.toString(e.coins()), x, py + 174, 0xFFFFFFFF);
				} else {
					g.item(e.stack(), x - 8, py + 154);
					g.centeredText(font, UiCache.name(e.stack()), x, py + 174, 0xFFFFFFFF);
				}
				g.centeredText(font, pct(e.chance()), x, py + 186, 0xFF88DDAA);
			}
			return;
		}
		int gx = px + 16, gy = py + 150, hover = cellAt(mx, my);
		// Cell backgrounds and hover border go first, then items and percentages over them.
		GuiCompat.managed(g, () -> {
		for (int idx = 0; idx < entries.size(); idx++) {
			Entry en = entries.get(idx);
			int tier = ItemValues.tier(en.value() / Math.max(1, en.stack().getCount()));
			int cellX = gx + (idx % COLS) * CELL_W, cellY = gy + (idx / COLS) * CELL_H;
			g.fill(cellX, cellY, cellX + CELL_W - 2, cellY + CELL_H - 2, 0x55000000 | TIER_RGB[tier]);
			if (idx == hover) RouletteScreen.border(g, cellX, cellY, CELL_W - 2, CELL_H - 2, 1, 0xFFFFE08A);
		}
		});
		for (int k = 0; k < entries.size(); k++) {
			Entry e = entries.get(k);
			int x = gx + (k % COLS) * CELL_W, y = gy + (k / COLS) * CELL_H;
			g.item(e.stack(), x + 1, y + 4);
			g.pose().pushMatrix();
			// The percentage is drawn at 0.62 scale from the cell's horizontal middle.
			GuiCompat.translate(g, x + CELL_W / 2, y + 9, 0.0);
			g.pose().scale(0.62f, 0.62f);
			g.text(font, pct(e.chance()), 0, 0, 0xFFFFFFFF, true);
			g.pose().popMatrix();
		}
	}

	/**
	 * Per-card hover blend, 0 to 1, for the 15 cards.
	 */
	private final float[] cardHv = new float[15];
	/**
	 * -1 means no card is hovered.
	 */
	private int lastCardHover = -1;

	/**
	 * Interpolates all four bytes, alpha included; 0x00 to 0xFF at k=0.5 gives 128 after rounding.
	 */
	private static int lerpRgb(int a, int b, float k) {
		int r = 0;
		for (int sh = 24; sh >= 0; sh -= 8) {
			int ca = (a >> sh) & 0xFF, cb = (b >> sh) & 0xFF;
			r |= ((ca + Math.round((cb - ca) * k)) << sh);
		}
		return r;
	}

	/** ~60% brightness, used for the dim card border. */
	private static int mixDark(int rgb) {
		// Each channel is scaled by 3/5, so 0xFF becomes 153.
		int r = (rgb >> 16 & 0xFF) * 3 / 5, g = (rgb >> 8 & 0xFF) * 3 / 5, b = (rgb & 0xFF) * 3 / 5;
		return r << 16 | g << 8 | b;
	}
	/**
	 * listScroll is the drawn offset, eased each frame toward the scrollT target set by scroll.
	 */
	private float listScroll, scrollT;

	/**
	 * Formatting is delegated to UiCache.
	 */
	private static String pct(double c) { return UiCache.pct(c); }

	private static String fmt(double v) { return UiCache.fmt(v); }
}
