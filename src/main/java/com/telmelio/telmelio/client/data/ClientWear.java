package com.telmelio.telmelio.client.data;

import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.WearPos;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Player;

/** Client holder of the items each player wears, plus their per-slot position offsets. */
public final class ClientWear {
	/** Number of wear slots. */
	public static final int N = 5;

	private static final Map<UUID, String[]> MAP = new ConcurrentHashMap<>();
	private static final Map<UUID, int[][]> POS = new ConcurrentHashMap<>();
	/** Local player's own items/positions, used instead of the received ones while set. */
	public static String[] override;
	public static int[][] posOverride;

	private ClientWear() {
	}

	/** Strs repeat per player: a UUID, then N item ids. Ints: a leading flag (0 = full reset), then N*6 offsets per row. */
	public static void accept(ExtraStatePayload p) {
		List<Integer> ints = p.ints();
		// A leading 0 clears everything first, so players left out of a full update disappear. Any
		// other flag merges rows into the existing state.
		if (!ints.isEmpty() && ints.get(0) == 0) {
			MAP.clear();
			POS.clear();
		}
		List<String> s = p.strs();
		int row = 0;
		// The test i + N < size only admits complete groups of N+1 strings, and a trailing partial
		// group is ignored. For example, 11 strings with N=5 give one row, since i=6 fails 11 <
		// 11.
		for (int i = 0; i + N < s.size(); i += N + 1, row++) {
			try {
				// A malformed UUID throws IllegalArgumentException and skips only that row. row
				// still advances in the loop header, so later rows stay aligned with their
				// offsets.
				UUID u = UUID.fromString(s.get(i));
				String[] w = new String[N];
				boolean any = false;
				for (int j = 0; j < N; j++) {
					w[j] = s.get(i + 1 + j);
					any |= !w[j].isEmpty();
				}
				// A player whose N ids are all empty is removed rather than stored.
				if (any) {
					MAP.put(u, w);
				} else {
					MAP.remove(u);
				}
				// Offsets start after the flag, 30 ints per row. For example, row 2 starts at 1 +
				// 2*5*6 = 61.
				int base = 1 + row * N * WearPos.V;
				// When a row's 30 ints are not all present, that player's previous offsets are
				// kept unchanged.
				if (ints.size() >= base + N * WearPos.V) {
					int[][] pos = new int[N][];
					boolean moved = false;
					for (int j = 0; j < N; j++) {
						int[] v = new int[WearPos.V];
						for (int k = 0; k < WearPos.V; k++) {
							v[k] = WearPos.clamp(j, k, ints.get(base + j * WearPos.V + k));
						}
						pos[j] = v;
						moved |= !WearPos.zero(v);
					}
					// All-zero offsets are dropped, so pos() returns null instead of a zero array.
					if (moved) {
						POS.put(u, pos);
					} else {
						POS.remove(u);
					}
				}
			} catch (IllegalArgumentException ignored) {
			}
		}
	}

	/** The items worn by this player, or null. The local player uses the override while it is set. */
	public static String[] of(Player p) {
		if (override != null && p == Minecraft.getInstance().player) {
			return override;
		}
		return MAP.get(p.getUUID());
	}

	/** The item's offset in its slot, or null when none was received. The local player uses the override one. */
	public static int[] pos(Player p, int wear) {
		int[][] all = (posOverride != null && p == Minecraft.getInstance().player) ? posOverride : POS.get(p.getUUID());
		// wear must be in 0..N-1.
		return all == null ? null : all[wear];
	}

	/** A copy of the local player's received offsets (all zeros when none). */
	public static int[][] localPos() {
		LocalPlayer pl = Minecraft.getInstance().player;
		int[][] all = pl == null ? null : (POS.get(pl.getUUID()));
		int[][] o = new int[N][WearPos.V];
		if (all != null) {
			for (int j = 0; j < N; j++) {
				// Copies the rows so that edits to the result never change the received state.
				System.arraycopy(all[j], 0, o[j], 0, WearPos.V);
			}
		}
		return o;
	}

	/** Clears all state. */
	public static void clear() {
		MAP.clear();
		POS.clear();
		ClientWear.override = null;
		ClientWear.posOverride = null;
	}
}
