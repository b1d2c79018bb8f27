/*
 * Plays one Megaways spin from a Random and a SlotTuning and returns every cascade step for
 * display. spin() draws a random height and symbols for each reel, then loops. Each paying symbol
 * found, itself or as Wild, on at least the first three reels wins, and its cells are marked.
 * tumble() drops the survivors and refills from the top with roll(), and the multiplier index
 * advances. The loop stops when nothing wins, when the payout reaches the cap, or after 40 steps;
 * free spins are then judged from the scatters on the final grid. bonusGrid() builds a separate
 * grid that shows a bonus trigger.
 */
package com.telmelio.slot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Суперслот Megaways: 6 реелов, высота каждого меняется на каждом спине.
 * Выигрыш по способам: символ (или Wild) подряд с самого левого реела минимум на 3 реелах,
 * выплата = ставка * wayPay * число способов * множитель каскада. Выигрышные символы убираются,
 * сверху падают новые (tumble), каждый каскад повышает множитель. Scatter даёт фриспины.
 * Итог ограничен maxWinX * ставка.
 */
public final class SlotEngine {
	public static final int REELS = 6;
	private static final int WILD = SlotSymbol.WILD.ordinal();
	private static final int SCATTER = SlotSymbol.SCATTER.ordinal();

	private SlotEngine() {}

	/**
	 * One winning symbol in a step: reels is the streak length from the left, ways is the product
	 * of matching cells on those reels, and pay is the capped amount.
	 */
	public record Win(int symbol, int reels, int ways, long pay) {}

	public static final class Step {
		public final int[] heights = new int[REELS];
		/**
		 * Each reel array is a clone, so later tumbles do not alter a recorded step.
		 */
		public final int[][] grid = new int[REELS][]; // снимок поля на этом шаге
		public int multIndex;
		public final List<Win> wins = new ArrayList<>();
		public long pay;
	}

	public static final class Result {
		public final List<Step> steps = new ArrayList<>();
		public long payout;
		public int scatters;
		public int freeSpinsAwarded;
		public int endMultIndex;
		/** Netherite на всех 6 реелах */
		public boolean jackpot;
		public boolean capped;
		/**
		 * Total ways of the initial grid, the product of all six heights.
		 */
		public int ways;
	}

	public static Result spin(Random rnd, long bet, boolean freeSpin, int startMultIndex, SlotTuning t) {
		Result res = new Result();

		int[] heights = new int[REELS];
		int[][] grid = new int[REELS][];
		// Heights are drawn uniformly from min to max; e.g. 2 and 7 give span 6 and heights 2 to
		// 7. The floor of 1 keeps the nextInt bound positive.
		int span = Math.max(1, t.maxReelHeight - t.minReelHeight + 1);
		int ways = 1;
		for (int r = 0; r < REELS; r++) {
			heights[r] = t.minReelHeight + rnd.nextInt(span);
			grid[r] = new int[heights[r]];
			boolean scatter = false;
			for (int i = 0; i < heights[r]; i++) {
				// Once a reel has a scatter, its later cells are rolled with scatter excluded.
				int v = roll(rnd, t, freeSpin, r, scatter);
				if (v == SCATTER) scatter = true; // максимум один скаттер на реел
				grid[r][i] = v;
			}
			ways *= heights[r];
		}
		res.ways = ways;

		// maxWinX is applied as a double and limited to 1e18 before the cast; e.g. bet 100 and
		// maxWinX 5000 give a cap of 500000.
		long cap = (long) Math.min(1e18, bet * t.maxWinX);
		int multIndex = Math.max(0, startMultIndex);

		for (int guard = 0; guard < 40; guard++) { // 40 каскадов мягкий потолок
			Step step = new Step();
			System.arraycopy(heights, 0, step.heights, 0, REELS);
			for (int r = 0; r < REELS; r++) step.grid[r] = grid[r].clone();
			step.multIndex = multIndex;

			boolean[][] clear = new boolean[REELS][];
			for (int r = 0; r < REELS; r++) clear[r] = new boolean[heights[r]];
			boolean any = false;

			// Each paying symbol is checked separately, so one Wild can count toward several
			// symbols in the same step.
			for (int s = 0; s < SlotSymbol.PAYING; s++) {
				int[] hits = new int[REELS];
				int streak = 0;
				for (int r = 0; r < REELS; r++) {
					// c counts this symbol plus Wilds on the reel; the first reel with none ends
					// the streak.
					int c = 0; for (int v : grid[r]) if (v == s || v == WILD) c++;
					if (c == 0) break;
					hits[r] = c;
					streak++;
				}
				if (streak < 3) continue;

				long waysHit = 1;
				// E.g. matching counts 2, 1 and 3 on the first three reels give 6 ways.
				for (int r = 0; r < streak; r++) waysHit *= hits[r];
				double raw = bet * t.wayPay(s, streak) * (double) waysHit * t.mult(multIndex);
				// The budget left under the cap after earlier steps and earlier symbols in this
				// step, so no single win overshoots it.
				long remaining = Math.max(0, cap - res.payout - step.pay);
				long pay = Math.min(remaining, Math.max(0, Math.round(raw)));

				step.wins.add(new Win(s, streak, (int) Math.min(Integer.MAX_VALUE, waysHit), pay));
				step.pay += pay;
				// The jackpot needs a streak of NETHERITE or Wild across all six reels.
				if (s == SlotSymbol.NETHERITE.ordinal() && streak >= REELS) res.jackpot = true;

				// Only reels inside the streak are marked; a Wild that belongs to two winning
				// symbols is just marked again.
				for (int r = 0; r < streak; r++) for (int i = 0; i < heights[r]; i++)
					if (grid[r][i] == s || grid[r][i] == WILD) clear[r][i] = true;
				any = true;
			}

			// Reaching the cap stops any further cascades.
			if (res.payout + step.pay >= cap) { step.pay = Math.max(0, cap - res.payout); res.capped = true; }
			res.steps.add(step);
			res.payout += step.pay;

			// At guard 39 the loop ends without tumbling, so the grid left for the scatter count
			// is the last recorded one.
			if (!any || res.capped || guard == 39) break;

			// Survivors fall, then the multiplier index steps up, stopping at the last cascadeMult
			// entry.
			tumble(rnd, grid, clear, t, freeSpin);
			// каждый каскад повышает множитель до последнего в таблице
			if (multIndex < t.cascadeMult.length - 1) multIndex++;
		}

		// Scatters are counted after all tumbles, on the final grid.
		res.scatters = count(grid, SCATTER);
		int fs = t.freeSpinsFor(res.scatters);
		// A base spin awards the table amount for its scatter count. A free spin awards
		// freeSpinsRetrigger instead, at least 1, whenever freeSpinsFor is positive; e.g. a
		// retrigger of 5 gives 5 whatever the scatter count.
		if (fs > 0) res.freeSpinsAwarded = freeSpin ? Math.max(1, t.freeSpinsRetrigger) : fs;
		if (freeSpin && t.freeSpinsRetrigger <= 0) res.freeSpinsAwarded = 0;
		res.endMultIndex = freeSpin ? multIndex : 0; // в бонусе цепочка множителей растёт между спинами
		return res;
	}

	/** Поле запуска бонуса: 4-5 скаттеров на разных реелах */
	public static int[][] bonusGrid(Random rnd, SlotTuning t, int[] heights) {
		int[][] grid = new int[REELS][];
		// The reel order is shuffled so the 4 or 5 scatters land on distinct random reels.
		int scatters = 4 + rnd.nextInt(2); // 4-5 скаттеров
		List<Integer> reels = new ArrayList<>();
		for (int r = 0; r < REELS; r++) reels.add(r);
		Collections.shuffle(reels, rnd);
		for (int r = 0; r < REELS; r++) {
			// heights is filled in for the caller and must have at least REELS entries.
			heights[r] = Math.max(t.minReelHeight, Math.min(t.maxReelHeight, 3 + rnd.nextInt(4))); // высота 3-6 в пределах настроек
			grid[r] = new int[heights[r]];
			// Rolled with scatter excluded, so the only scatters are the ones placed below, one
			// per chosen reel.
			for (int i = 0; i < heights[r]; i++) grid[r][i] = roll(rnd, t, false, r, true);
		}
		for (int k = 0; k < scatters; k++) {
			int r = reels.get(k);
			grid[r][rnd.nextInt(heights[r])] = SCATTER;
		}
		return grid;
	}

	/** Новые символы падают сверху, скаттер максимум один и здесь */
	private static void tumble(Random rnd, int[][] grid, boolean[][] clear, SlotTuning t, boolean freeSpin) {
		// Row 0 is the top. Survivors are collected bottom-up and repacked at the bottom in their
		// order, then the free top rows are rolled; e.g. height 4 with rows 1 and 3 cleared moves
		// rows 0 and 2 into rows 2 and 3 and rolls rows 0 and 1.
		for (int r = 0; r < REELS; r++) {
			int h = grid[r].length;
			int[] keep = new int[h];
			int n = 0; boolean scatter = false;
			for (int i = h - 1; i >= 0; i--) if (!clear[r][i]) {
				keep[n++] = grid[r][i];
				// A surviving scatter blocks new ones on this reel.
				if (grid[r][i] == SCATTER) scatter = true;
			}
			int[] next = new int[h];
			for (int i = 0; i < n; i++) next[h - 1 - i] = keep[i];
			for (int i = h - n - 1; i >= 0; i--) {
				int v = roll(rnd, t, freeSpin, r, scatter);
				if (v == SCATTER) scatter = true;
				next[i] = v;
			}
			grid[r] = next;
		}
	}

	private static int count(int[][] grid, int symbol) {
		int n = 0;
		for (int[] reel : grid) for (int v : reel) if (v == symbol) n++;
		return n;
	}

	/**
	 * Weighted pick: sums the weights, without scatter when noScatter is set, draws x in [0, sum),
	 * then subtracts each weight in turn until x goes negative. If that never happens, BARRIER is
	 * returned.
	 */
	private static int roll(Random rnd, SlotTuning t, boolean freeSpin, int reel, boolean noScatter) {
		double sum = 0;
		for (SlotSymbol s : SlotSymbol.VALUES) if (!noScatter || !s.isScatter()) sum += t.weight(s, freeSpin, reel);
		double x = rnd.nextDouble() * sum;
		for (SlotSymbol s : SlotSymbol.VALUES) {
			if (noScatter && s.isScatter()) continue;
			x -= t.weight(s, freeSpin, reel);
			if (x < 0) return s.ordinal();
		}
		return SlotSymbol.BARRIER.ordinal();
	}
}
