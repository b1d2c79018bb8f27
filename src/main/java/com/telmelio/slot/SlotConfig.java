/*
 * Loads the slot tuning from a JSON file in the game's config folder once, keeps it in static
 * fields, and writes it back in the current format after each load. load() parses the file and
 * applies one-time migrations for the old bet limit and for untouched old balance values. It then
 * clamps everything through sanitize() and only after that publishes the result as the shared
 * tuning. enabled() and tuning() trigger the first load lazily, and reload() clears the loaded
 * flag to force a fresh read. read(), sanitize() and tuningJson() share the same key names, so a
 * file written by write() parses back to the same values, and fromJson() reuses that parser.
 */
package com.telmelio.slot;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/** Настройки слота из telmelio_slot.json. */
public final class SlotConfig {
	private static final String FILE = "telmelio_slot.json";
	private static final int VERSION = 2;

	/**
	 * Guards load(). Once set, the file is not read again until reload() clears it.
	 */
	private static boolean loaded;
	private static boolean enableSuperSlot = true;
	/**
	 * load() builds a new instance and swaps it in; it never edits the one already published.
	 */
	private static SlotTuning tuning = new SlotTuning();

	private SlotConfig() {}

	public static boolean enabled() {
		load();
		return enableSuperSlot;
	}

	public static SlotTuning tuning() {
		load();
		return tuning;
	}

	public static synchronized void reload() {
		loaded = false;
		load();
	}

	public static synchronized void load() {
		if (loaded) return;
		// Set before any I/O, so an exception below still counts as loaded, and the fallback
		// defaults stay until reload().
		loaded = true;
		SlotTuning t = new SlotTuning();
		Path path;
		// If the config directory is unavailable, defaults are used and no file is written.
		try { path = FMLPaths.CONFIGDIR.get().resolve(FILE); }
		catch (Throwable e) { tuning = t; return; }
		try {
			if (Files.exists(path)) {
				// A parse failure or a non-object top level throws into the catch at the end,
				// which falls back to defaults.
				JsonObject o = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
				// из файла v1 берём только флаг enableSuperSlot, остальное — дефолты
				if ((int) num(o, "configVersion", 1) >= 2) {
					// Fields missing from the file keep the defaults already in t; this call also
					// sets the static enable flag.
					read(o, t);
					// Старый дефолт maxBet был 1 триллион: поднимаем только его
					if (num(o, "betLimitRevision", 0) < 1 && t.maxBet == 1_000_000_000_000L)
						t.maxBet = 1_000_000_000_000_000_000L;
					// Нетронутый баланс v1 заменяем новыми дефолтами, старый файл сохраняем копией
					if (num(o, "balanceRevision", 0) < 1 && legacyBalance(t)) {
						// The backup is made before any value is replaced, and REPLACE_EXISTING
						// overwrites an older backup.
						Files.copy(path, path.resolveSibling("telmelio_slot.before-balance-v1.json"),
								StandardCopyOption.REPLACE_EXISTING);
						SlotTuning fresh = new SlotTuning();
						t.payScale = fresh.payScale;
						t.freeWildBoost = fresh.freeWildBoost;
						// Copies into the existing arrays, so their lengths stay those of the
						// SlotTuning defaults.
						System.arraycopy(fresh.payTable, 0, t.payTable, 0, t.payTable.length);
						System.arraycopy(fresh.cascadeMult, 0, t.cascadeMult, 0, t.cascadeMult.length);
						// An explicit buy cost is kept unless it still equals the old value 45.
						if (t.buyBonusCost == 45) t.buyBonusCost = fresh.buyBonusCost;
					}
				} else {
					// Files below version 2, or without configVersion, keep only the flag; all
					// tuning is default, and the file is then rewritten in the current format.
					enableSuperSlot = bool(o, "enableSuperSlot", enableSuperSlot);
				}
			}
			// Clamping happens before publishing, so tuning() never exposes a value outside the
			// ranges in sanitize().
			sanitize(t);
			tuning = t;
			// Rewriting adds the revision markers, so once this write succeeds the migrations
			// above are skipped on later loads. An exception here still replaces the
			// just-published tuning with defaults via the catch.
			Files.writeString(path, write());
		} catch (Exception e) { tuning = new SlotTuning(); }
	}

	/** Ровно v1 дефолты баланса, не изменённые игроком */
	private static boolean legacyBalance(SlotTuning t) {
		SlotTuning d = new SlotTuning();
		// payScale is compared with a tolerance because it is a double parsed from text; every
		// other field must match exactly.
		return Math.abs(t.payScale - 0.000144) < 1e-12
				&& t.freeWildBoost == 4
				&& t.minReelHeight == d.minReelHeight && t.maxReelHeight == d.maxReelHeight
				&& t.freeSpinsRetrigger == d.freeSpinsRetrigger && t.scatterTrigger == d.scatterTrigger
				&& t.maxWinX == d.maxWinX
				&& Arrays.equals(t.weights, d.weights)
				&& Arrays.equals(t.symbolPay, d.symbolPay)
				&& Arrays.equals(t.scatterSpins, d.scatterSpins)
				&& Arrays.equals(t.payTable, new double[] {0, 0, 0, 10, 25, 60, 150})
				&& Arrays.equals(t.cascadeMult, new int[] {1, 2, 3, 5, 10});
	}

	/**
	 * Overwrites each field of t that the JSON holds and leaves the rest as they are. Integer
	 * fields come through num() and are truncated by the cast, e.g. 3.9 becomes 3.
	 */
	private static void read(JsonObject o, SlotTuning t) {
		enableSuperSlot = bool(o, "enableSuperSlot", enableSuperSlot);
		t.payScale = num(o, "payScale", t.payScale);
		t.freeSpinsRetrigger = (int) num(o, "freeSpinsRetrigger", t.freeSpinsRetrigger);
		t.scatterTrigger = (int) num(o, "scatterTrigger", t.scatterTrigger);
		t.freeWildBoost = num(o, "freeSpinWildBoost", t.freeWildBoost);
		t.minReelHeight = (int) num(o, "minReelHeight", t.minReelHeight);
		t.maxReelHeight = (int) num(o, "maxReelHeight", t.maxReelHeight);
		// Bets go through integer() rather than num(), so values above 2^53 are not rounded
		// through a double.
		t.minBet = integer(o, "minBet", t.minBet);
		t.maxBet = integer(o, "maxBet", t.maxBet);
		t.buyBonusCost = num(o, "buyBonusCost", t.buyBonusCost);
		t.maxWinX = num(o, "maxWinX", t.maxWinX);
		if (o.has("symbolWeights") && o.get("symbolWeights").isJsonObject()) {
			JsonObject w = o.getAsJsonObject("symbolWeights");
			// Keys are lowercase enum names; a missing key keeps that symbol's current weight.
			for (SlotSymbol s : SlotSymbol.VALUES)
				t.weights[s.ordinal()] = num(w, s.name().toLowerCase(), t.weights[s.ordinal()]);
		}
		if (o.has("symbolPays") && o.get("symbolPays").isJsonObject()) {
			JsonObject w = o.getAsJsonObject("symbolPays");
			// Only the first PAYING symbol ids have a pay entry.
			for (int i = 0; i < SlotSymbol.PAYING; i++)
				t.symbolPay[i] = num(w, SlotSymbol.byId(i).name().toLowerCase(), t.symbolPay[i]);
		}
		ints(o, "cascadeMultipliers", t.cascadeMult);
		ints(o, "freeSpinsByScatters", t.scatterSpins);
		if (o.has("payTable") && o.get("payTable").isJsonArray()) {
			JsonArray a = o.getAsJsonArray("payTable");
			// A payTable of the wrong length is ignored as a whole. Elements are read without a
			// finiteness check, which sanitize() handles, and a non-numeric element throws to the
			// caller.
			if (a.size() == t.payTable.length)
				for (int i = 0; i < a.size(); i++) t.payTable[i] = a.get(i).getAsDouble();
		}
	}

	/**
	 * Copies a JSON int array into into only when the lengths match exactly; otherwise into is
	 * unchanged. A non-numeric element throws out of read().
	 */
	private static void ints(JsonObject o, String key, int[] into) {
		if (!o.has(key) || !o.get(key).isJsonArray()) return;
		JsonArray a = o.getAsJsonArray(key);
		if (a.size() != into.length) return;
		for (int i = 0; i < a.size(); i++) into[i] = a.get(i).getAsInt();
	}

	private static void sanitize(SlotTuning t) {
		// Order matters here: the min height is clamped to 1..7 first, then the max is raised to
		// at least that min. For example, min 9 and max 3 become 7 and 7.
		t.minReelHeight = Math.max(1, Math.min(7, t.minReelHeight));
		t.maxReelHeight = Math.max(t.minReelHeight, Math.min(7, t.maxReelHeight));
		t.scatterTrigger = Math.max(2, Math.min(6, t.scatterTrigger));
		t.freeSpinsRetrigger = Math.max(0, Math.min(200, t.freeSpinsRetrigger));
		t.freeWildBoost = Math.max(1, Math.min(10, t.freeWildBoost));
		t.payScale = Math.max(1e-9, Math.min(10, t.payScale));
		t.buyBonusCost = Math.max(0, Math.min(10000, t.buyBonusCost));
		t.maxWinX = Math.max(10, Math.min(1_000_000, t.maxWinX));
		// minBet is bounded first so maxBet can be raised to it; e.g. minBet 500 with maxBet 100
		// gives maxBet 500.
		t.minBet = Math.max(1, t.minBet);
		t.minBet = Math.min(1_000_000_000_000_000_000L, t.minBet);
		t.maxBet = Math.min(1_000_000_000_000_000_000L, Math.max(t.minBet, t.maxBet));
		// Weights never drop below 0.01, so the file cannot remove a symbol entirely.
		for (int i = 0; i < t.weights.length; i++) t.weights[i] = Math.max(0.01, Math.min(1_000_000, t.weights[i]));
		for (int i = 0; i < t.symbolPay.length; i++) t.symbolPay[i] = Math.max(0, Math.min(1_000_000, t.symbolPay[i]));
		for (int i = 0; i < t.payTable.length; i++) {
			// Non-finite pay entries fall back to that slot's default instead of being clamped.
			t.payTable[i] = Double.isFinite(t.payTable[i])
					? Math.max(0, Math.min(1_000_000, t.payTable[i]))
					: new SlotTuning().payTable[i];
		}
		for (int i = 0; i < t.cascadeMult.length; i++) t.cascadeMult[i] = Math.max(1, Math.min(10000, t.cascadeMult[i]));
		for (int i = 0; i < t.scatterSpins.length; i++) t.scatterSpins[i] = Math.max(0, Math.min(200, t.scatterSpins[i]));
	}

	/**
	 * Emits the tuning fields under the keys read() accepts, so the output parses back to the same
	 * values. Callers add the enable flag and any other keys.
	 */
	private static JsonObject tuningJson(SlotTuning t) {
		JsonObject o = new JsonObject();
		o.addProperty("payScale", t.payScale);
		o.addProperty("freeSpinsRetrigger", t.freeSpinsRetrigger);
		o.addProperty("scatterTrigger", t.scatterTrigger);
		o.addProperty("freeSpinWildBoost", t.freeWildBoost);
		o.addProperty("minReelHeight", t.minReelHeight);
		o.addProperty("maxReelHeight", t.maxReelHeight);
		o.addProperty("minBet", t.minBet);
		o.addProperty("maxBet", t.maxBet);
		o.addProperty("buyBonusCost", t.buyBonusCost);
		o.addProperty("maxWinX", t.maxWinX);
		JsonObject w = new JsonObject();
		for (SlotSymbol s : SlotSymbol.VALUES) w.addProperty(s.name().toLowerCase(), t.weights[s.ordinal()]);
		o.add("symbolWeights", w);
		JsonObject sp = new JsonObject();
		for (int i = 0; i < SlotSymbol.PAYING; i++)
			sp.addProperty(SlotSymbol.byId(i).name().toLowerCase(), t.symbolPay[i]);
		o.add("symbolPays", sp);
		JsonArray mults = new JsonArray();
		for (int m : t.cascadeMult) mults.add(m);
		o.add("cascadeMultipliers", mults);
		JsonArray fs = new JsonArray();
		for (int m : t.scatterSpins) fs.add(m);
		o.add("freeSpinsByScatters", fs);
		JsonArray pays = new JsonArray();
		for (double p : t.payTable) pays.add(p);
		o.add("payTable", pays);
		return o;
	}

	/**
	 * Serializes the currently published tuning, so it must run after load() assigns tuning.
	 */
	private static String write() {
		JsonObject o = new JsonObject();
		o.addProperty("_comment", "Telmelio Super Slot (Megaways). One way pays bet * payTable[reels] * symbolPays * payScale * cascade multiplier. Delete this file to restore defaults.");
		o.addProperty("configVersion", VERSION);
		// Both revision markers are always written as 1, so a rewritten file never triggers the
		// migrations in load() again.
		o.addProperty("betLimitRevision", 1);
		o.addProperty("balanceRevision", 1);
		o.addProperty("enableSuperSlot", enableSuperSlot);
		// The tuning keys are added after the header keys, into the same object.
		for (Map.Entry<String, JsonElement> e : tuningJson(tuning).entrySet()) o.add(e.getKey(), e.getValue());
		return new GsonBuilder().setPrettyPrinting().create().toJson(o);
	}

	/** info json для GUI: тюнинг, флаг включения, состояние бонуса игрока и индекс множителя */
	static String infoJson(int freeLeft, long freeBet, long freeTotal, int freePlayed, int freeCount, int multIndex) {
		// tuning() and enabled() load the file first if it has not been loaded yet.
		JsonObject o = tuningJson(tuning());
		o.addProperty("enabled", enabled());
		o.addProperty("freeLeft", freeLeft);
		o.addProperty("freeBet", freeBet);
		o.addProperty("freeTotal", freeTotal);
		o.addProperty("freePlayed", freePlayed);
		o.addProperty("freeCount", freeCount);
		o.addProperty("multIndex", multIndex);
		// Compact JSON, unlike the pretty-printed file.
		return o.toString();
	}

	/** Разбор json тем же парсером, что и у файла; флаг enableSuperSlot не меняется */
	public static SlotTuning fromJson(JsonObject o) {
		// Starts from defaults, not from the current tuning, so fields absent from o get default
		// values.
		SlotTuning t = new SlotTuning();
		boolean keep = enableSuperSlot;
		read(o, t);
		enableSuperSlot = keep; // разбор не должен менять флаг супер-слота
		sanitize(t);
		return t;
	}

	/** Точная ставка; больше long возвращает fallback, а не Infinity */
	private static long integer(JsonObject o, String key, long fallback) {
		try {
			// longValueExact throws for a fractional part or a value outside long range, such as
			// 2.5 or 1e19. The catch turns that, or a non-number, into fallback.
			return o.has(key) ? o.get(key).getAsBigDecimal().longValueExact() : fallback;
		} catch (Exception ex) {
			return fallback;
		}
	}

	/**
	 * Returns d for a null object, a missing key, a non-primitive, an unparsable value, or NaN and
	 * infinities, so callers see only finite doubles or their own default.
	 */
	private static double num(JsonObject o, String k, double d) {
		if (o == null || !o.has(k)) return d;
		var e = o.get(k); double v;
		try { v = e.isJsonPrimitive() ? e.getAsDouble() : d; } catch (Exception ex) { return d; }
		return Double.isFinite(v) ? v : d;
	}
	private static boolean bool(JsonObject o, String k, boolean d) {
		// Non-primitive or unreadable values return d.
		try { return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsBoolean() : d; } catch (Exception e) { return d; }
	}
}
