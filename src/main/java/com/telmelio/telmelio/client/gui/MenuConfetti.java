/*
 * Holds one burst of 56 pieces with random velocities and colours, and computes each position from
 * elapsed time in closed form, so nothing changes per frame. `burst` stamps the start. `age`,
 * `count` and `opacity` derive from `now`. Before any burst, `age` reports DURATION, so `count` is
 * 0.
 */
package com.telmelio.telmelio.client.gui;

import java.util.Random;

/** Tiny confetti model for a three-of-a-kind reel result. */
public final class MenuConfetti {
	public static final int PIECES = 56;
	public static final float DURATION = 1.4F;
	private static final int[] COLORS = {0xffd24a, 0x6fe3d6, 0xff7a8c, 0xc06bff, 0x4be07a};
	private final float[] vx = new float[PIECES];
	private final float[] vy = new float[PIECES];
	private final int[] colors = new int[PIECES];
	private long started;
	private boolean active;

	public static boolean isWin(int[] reels) {
		return reels.length == 3 && reels[0] == reels[1] && reels[1] == reels[2];
	}

	public void burst(long now, Random rng) {
		started = now;
		active = true;
		for (int i = 0; i < PIECES; i++) {
			vx[i] = (rng.nextFloat() - 0.5F) * 100.0F;
			// Every piece starts moving upward.
			vy[i] = -38.0F - rng.nextFloat() * 45.0F;
			colors[i] = COLORS[rng.nextInt(COLORS.length)];
		}
	}

	public float age(long now) {
		return active ? Math.max(0.0F, (now - started) / 1_000_000_000.0F) : DURATION;
	}

	public int count(long now) {
		return age(now) < DURATION ? PIECES : 0;
	}

	public float x(int i, float age) { return vx[i] * age; }
	/**
	 * Gravity 55 px/s²: vy -38 at age 0.5 gives -19+13.75 = -5.25.
	 */
	public float y(int i, float age) { return vy[i] * age + 55.0F * age * age; }
	public int color(int i) { return colors[i]; }
	/**
	 * Capped at 0.8 and fading to zero at DURATION; for example, age 1.0 gives 0.4*1.4 = 0.56.
	 */
	public float opacity(float age) { return Math.max(0.0F, Math.min(0.8F, (DURATION - age) * 1.4F)); }
}
