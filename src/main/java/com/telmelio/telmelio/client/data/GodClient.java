package com.telmelio.telmelio.client.data;

import com.telmelio.telmelio.common.network.ExtraStatePayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** Client state of the vault. */
public final class GodClient {
	public static boolean cheats;
	public static boolean solved;
	public static boolean open;
	public static int flags;
	public static String code = "";
	private static long lockUntil;

	/** Whether the card is locked until the server-sent time has passed. */
	public static boolean cardLocked() {
		return System.currentTimeMillis() < lockUntil;
	}

	// Delayed sounds: entries of (clock tick, event, pitch, volume), played by tick().
	private record Snd(int at, SoundEvent ev, float pitch, float vol) {
	}

	private static final List<Snd> QUEUE = new ArrayList<>();
	private static int clock;

	private GodClient() {
	}

	/** Whether a feature flag is active: cheats on, vault open and the flag set. */
	public static boolean on(int f) {
		return cheats && open && (flags & f) != 0;
	}

	/** Lock duration in ticks, plus optionally the card number and code. */
	public static void onLock(ExtraStatePayload p) {
		int t = p.ints().isEmpty() ? 0 : p.ints().get(0);
		// Converts ticks to milliseconds at 50 ms per tick, so 100 ticks lock for 5000 ms. A value
		// of zero or less unlocks at once.
		lockUntil = t <= 0 ? 0 : System.currentTimeMillis() + t * 50L;
		// Card number and code change only when both strings are sent. Otherwise the previous
		// values stay.
		if (p.strs().size() >= 2) {
			cardNum = p.strs().get(0);
			cardCode = p.strs().get(1);
		}
	}

	public static String cardNum = "--- --- ---";
	public static String cardCode = "--";
	public static int lastEv; // last non-zero event id
	public static int evSeq;

	/** Applies the vault state; a non-zero event id also plays its sounds. */
	public static void onState(ExtraStatePayload p) {
		// A payload with fewer than 5 ints is ignored entirely and leaves every field unchanged.
		if (p.ints().size() < 5) {
			return;
		}
		cheats = p.ints().get(0) != 0;
		solved = p.ints().get(1) != 0;
		open = p.ints().get(2) != 0;
		flags = p.ints().get(3);
		code = p.strs().isEmpty() ? "" : p.strs().get(0);
		// evSeq grows even when the same event id repeats, so readers can tell a repeated event
		// from no event.
		if (p.ints().get(4) != 0) {
			lastEv = p.ints().get(4);
			evSeq++;
		}
		// Unknown ids still apply the state above but play nothing.
		switch (p.ints().get(4)) {
			case 1 -> rattle();
			case 2 -> unlock();
			case 3 -> win();
			case 4 -> play(0, SoundEvents.VAULT_INSERT_ITEM_FAIL, 0.6f, 0.5f);
			default -> {
			}
		}
	}

	/** Lock rattle: chain and vault sounds at varying pitches. */
	public static void rattle() {
		play(0, SoundEvents.VAULT_INSERT_ITEM_FAIL, 0.9f, 0.9f);
		play(2, SoundEvents.CHAIN_HIT, 0.8f, 0.9f);
		play(5, SoundEvents.CHAIN_STEP, 1.1f, 0.8f);
		play(7, SoundEvents.VAULT_INSERT_ITEM_FAIL, 1.05f, 0.7f);
		play(9, SoundEvents.CHAIN_HIT, 0.65f, 0.8f);
		play(12, SoundEvents.CHAIN_STEP, 0.9f, 0.6f);
	}

	/** Opening: chain break, shutter, trapdoor and a level-up chime. */
	public static void unlock() {
		play(0, SoundEvents.CHAIN_BREAK, 0.8f, 1.0f);
		play(4, SoundEvents.VAULT_OPEN_SHUTTER, 1.0f, 1.0f);
		play(10, SoundEvents.IRON_TRAPDOOR_OPEN, 0.8f, 0.9f);
		play(16, SoundEvents.PLAYER_LEVELUP, 1.2f, 0.6f);
	}

	/** Win fanfare: challenge toast followed by a level-up chime. */
	public static void win() {
		play(0, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 0.9f);
		play(6, SoundEvents.PLAYER_LEVELUP, 1.0f, 0.8f);
	}

	private static void play(int delay, SoundEvent ev, float pitch, float vol) {
		// The delay is in ticks, counted from the current clock value.
		QUEUE.add(new Snd(clock + delay, ev, pitch, vol));
	}

	/** Advances the clock and plays the sounds that are due. */
	public static void tick() {
		// The clock advances even with an empty queue, so delays are always relative to the tick
		// on which they were queued.
		clock++;
		if (QUEUE.isEmpty()) {
			return;
		}
		var mc = Minecraft.getInstance();
		// Each due entry plays once and is removed. Entries that are not yet due are kept for a
		// later tick.
		QUEUE.removeIf(s -> {
			if (s.at() > clock) {
				return false;
			}
			mc.getSoundManager().play(SimpleSoundInstance.forUI(s.ev(), s.pitch(), 0.65f));
			return true;
		});
	}

	/** Resets all state. */
	public static void clear() {
		open = false;
		solved = false;
		cheats = false;
		flags = 0;
		code = "";
		lockUntil = 0;
		QUEUE.clear();
	}
}
