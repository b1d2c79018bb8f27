package com.telmelio.telmelio.client.gui;

/** Menu slot-machine lever animation with a two-second cooldown between pulls. */
public final class MenuSlotMotion {
	public static final long INTERVAL_NANOS = 2_000_000_000L;
	private long started;
	private boolean used;

	public boolean begin(long now) {
		// Returns false, leaving the timing unchanged, while the two-second cooldown is still
		// running.
		if (used && now - started < INTERVAL_NANOS) {
			return false;
		}
		started = now;
		used = true;
		return true;
	}

	public float elapsed(long now) {
		// When the lever was never pulled, elapsed is 99 s, which is past every animation phase.
		return used ? Math.max(0.0F, (now - started) / 1_000_000_000.0F) : 99.0F;
	}

	/** 0.50 second lever pull: eased rise, brief hold, then an eased return. */
	public float leverPull(long now) {
		float t = elapsed(now);
		if (t >= 0.50F) {
			return 0.0F;
		}
		if (t < 0.16F) {
			// Rises over 0.16 s, holds until 0.24 s, then eases back down over 0.26 s.
			return (float) Math.sin(t / 0.16F * Math.PI / 2.0);
		}
		if (t < 0.24F) {
			return 1.0F;
		}
		return 0.5F + 0.5F * (float) Math.cos((t - 0.24F) / 0.26F * Math.PI);
	}

	public boolean ready(long now) {
		return !used || now - started >= INTERVAL_NANOS;
	}
}
