/*
 * Holds the gameplay settings as one JSON tree: bundled defaults, overlaid with the config file or
 * with text received from the server, then clamped into allowed ranges. On load(), the merged tree
 * is migrated, stamped, validated and written back, and the same path runs in accept() for
 * incoming text. After either path, applyBindings() copies the values by reflection into static
 * fields of the other game classes. Readers such as number(), itemPrice() and configureCase() then
 * query the shared tree. configureCase() results are cached per case id until the next rebind.
 * load() and accept() are synchronized; the read methods are not.
 */
package com.telmelio.telmelio.common.config;

import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.CaseDefs;
import com.telmelio.telmelio.common.value.Cosmetics;
import com.telmelio.telmelio.common.value.ItemValues;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Server-authoritative Telmelio gameplay configuration loaded from telmelio-gameplay.json. */
public final class GameplayConfig {
  private static final Logger LOG = LoggerFactory.getLogger("TelmelioConfig");
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
  /**
   * Parsed bundled defaults, read once on first use and never changed afterwards; every rebuild
   * starts from a deep copy, so edits to data cannot leak into it.
   */
  private static JsonObject defaults;
  /**
   * The live configuration tree that every accessor reads; replaced wholesale by load() and
   * accept().
   */
  private static JsonObject data;
  /**
   * Set once load() has run, even if reading or writing the file failed, so a broken file is not
   * retried on each number() call.
   */
  private static boolean loaded;
  /**
   * Built case definitions keyed by case id; cleared on every rebind so cases pick up new prices
   * and weights.
   */
  private static final Map<Integer, CaseDefs.Def> CASE_CACHE = new ConcurrentHashMap<>();

  private GameplayConfig() {}

  /**
   * Reads the resource lazily; a missing or unparsable resource is fatal because nothing else can
   * supply the base sections that validate() copies from here.
   */
  private static JsonObject defaults() {
    if (defaults == null)
      try (InputStream in = GameplayConfig.class.getResourceAsStream("/telmelio-defaults.json")) {
        if (in == null) throw new IllegalStateException("Missing telmelio-defaults.json");
        defaults =
            JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                .getAsJsonObject();
      } catch (Exception e) {
        throw new IllegalStateException("Cannot load Telmelio defaults", e);
      }
    return defaults;
  }

  /**
   * Runs at most once; later calls return at once, and runtime changes arrive through accept()
   * instead.
   */
  public static synchronized void load() {
    if (loaded) return;
    // Starts from defaults so keys absent from the user file still exist after the merge.
    data = defaults().deepCopy();
    Path file = FMLPaths.CONFIGDIR.get().resolve("telmelio-gameplay.json");
    try {
      Files.createDirectories(file.getParent());
      if (Files.exists(file)) try {
          JsonObject previous = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
          // Files without a schema stamp, or stamped below 6, are copied aside once before they
          // are rewritten, and an existing backup is never overwritten.
          if (!previous.has("configSchema") || previous.get("configSchema").getAsInt() < 6) {
            Path backup = file.resolveSibling("telmelio-gameplay.pre-cosmetics-update.json");
            if (!Files.exists(backup)) Files.copy(file, backup);
          }
          merge(data, previous);
        } catch (Exception bad) {
          Files.copy(
              file, file.resolveSibling("telmelio-gameplay.invalid-" + System.currentTimeMillis() + ".json"));
          LOG.error("Invalid Telmelio config: backed up original; using defaults", bad);
        }
      // One-time migrations of values that still hold an older default.
      if (!data.has("betLimitRevision")) {
        JsonObject numeric = data.getAsJsonObject("numbers");
        if (numeric != null
            && numeric.has("RocketServer.MAX_BET")
            && finite(numeric.get("RocketServer.MAX_BET"), -1) == 10_000_000)
          numeric.addProperty("RocketServer.MAX_BET", 1_000_000_000_000_000_000L);
        data.addProperty("betLimitRevision", 1);
      }
      if (!data.has("economyRevision")) {
        Path backup = file.resolveSibling("telmelio-gameplay.pre-economy-update.json");
        if (Files.exists(file) && !Files.exists(backup)) Files.copy(file, backup);
        JsonObject numbers = data.getAsJsonObject("numbers");
        // finite() with fallback -1 makes a missing or non-numeric entry fail the comparison, so
        // only a literal 10 is rewritten to 5.
        if (numbers != null && finite(numbers.get("Econ.CREDIT_DAYS"), -1) == 10)
          numbers.addProperty("Econ.CREDIT_DAYS", 5);
        data.addProperty("economyRevision", 1);
      }
      // Stamps are written after merging, so they always overwrite whatever the user file claimed.
      data.addProperty("configSchema", 6);
      data.addProperty("modVersion", "1.0");
      data.addProperty("minecraftVersion", "26.3");
      data.addProperty("catalogRevision", "26.3-cosmetics-3");
      // Clamping happens before the write, so the file on disk always shows the values actually in
      // effect.
      validate();
      atomicWrite(file, GSON.toJson(data));
    } catch (Exception e) {
      LOG.error("Cannot read/write Telmelio gameplay configuration", e);
    }
    // Set outside the try so a failed read or write still counts as loaded, and bindings are
    // applied from whatever data holds.
    loaded = true;
    applyBindings();
  }

  /**
   * Recursive overlay in which nested objects merge key by key and anything else replaces the
   * target. For example, from {"numbers":{"X":2}} changes only numbers.X, but an array replaces
   * the whole default array.
   */
  private static void merge(JsonObject into, JsonObject from) {
    for (var e : from.entrySet())
      if (into.has(e.getKey())
          && into.get(e.getKey()).isJsonObject()
          && e.getValue().isJsonObject())
        merge(into.getAsJsonObject(e.getKey()), e.getValue().getAsJsonObject());
      else into.add(e.getKey(), e.getValue().deepCopy());
  }

  /**
   * Writes a sibling .tmp file first, so a crash mid-write leaves the previous file intact. The
   * rename is atomic where the file system supports it, with a plain replacing move as fallback.
   */
  private static void atomicWrite(Path file, String text) throws IOException {
    Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
    Files.writeString(tmp, text, StandardCharsets.UTF_8);
    try {
      Files.move(
          tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException e) {
      Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Any failure becomes the fallback: null elements, non-numeric strings, objects, arrays, NaN and
   * infinities. Callers pass -1 to detect "no usable value".
   */
  private static double finite(JsonElement e, double fallback) {
    try {
      double v = e.getAsDouble();
      return Double.isFinite(v) ? v : fallback;
    } catch (Exception ex) {
      return fallback;
    }
  }

  /**
   * Range is picked from key suffixes, and later rules override earlier ones. For example,
   * "Econ.CREDIT_DAYS" gets 1..365, so 400 becomes 365; "ItemValues.MIN_CHANCE" first gets max 1
   * from CHANCE, then 0.000001..1. Other keys default to 0..1,000,000,000.
   */
  private static double bounded(String key, double v) {
    double min = 0, max = 1_000_000_000;
    if (key.contains("Threshold")
        || key.endsWith("CHANCE")
        || key.endsWith("Chance")
        || key.endsWith("RTP")
        || key.endsWith("SELL_RATE")
        || key.endsWith("DISCOUNT")) max = 1;
    if (key.endsWith("MIN_CHANCE") || key.endsWith("MAX_CHANCE")) {
      min = 0.000001;
      max = 1;
    }
    if (key.endsWith("SCALE")) {
      min = 0.001;
      max = 1_000_000;
    }
    if (key.endsWith("PERIOD_DAYS") || key.endsWith("CREDIT_DAYS")) {
      min = 1;
      max = 365;
    }
    // Only raises the lower bound, keeping whatever maximum an earlier rule chose; "MAX_BET" and
    // "CREDIT_MIN" both land here.
    if (key.endsWith("MIN")
        || key.endsWith("COOLDOWN")
        || key.endsWith("REFRESH_COST")
        || key.endsWith("MAX_BET")
        || key.endsWith("MAX_TOTAL_DEBT")) min = 1;
    if (key.endsWith("HAND_RANGE")) {
      min = 1;
      max = 32;
    }
    if (key.endsWith("ROCKET_CAP")) {
      min = 1.1;
      max = 1000;
    }
    if (key.endsWith("ROCKET_MIN_CASH")) {
      min = 1;
      max = 1000;
    }
    if (key.endsWith("rtp") || key.endsWith("Rtp") || key.endsWith("Chance")) max = 1;
    // Exact-key override that lets the rocket bet cap exceed the generic 1,000,000,000 ceiling, up
    // to 10^18.
    if (key.equals("RocketServer.MAX_BET")) max = 1_000_000_000_000_000_000L;
    return Math.max(min, Math.min(max, v));
  }

  /**
   * Rebuilds a default-shaped table element. Arrays must match the default length exactly, or the
   * whole default array is used. Scalars are clamped by substring rules on the table key; e.g. a
   * DICE_CHANCE entry of 150 becomes 99, and 0 becomes 1.
   */
  private static JsonElement table(JsonElement def, JsonElement value, String key) {
    if (def.isJsonArray()) {
      JsonArray defItems = def.getAsJsonArray();
      if (value == null
          || !value.isJsonArray()
          || value.getAsJsonArray().size() != defItems.size()) return def.deepCopy();
      JsonArray out = new JsonArray();
      for (int i = 0; i < defItems.size(); i++)
        out.add(table(defItems.get(i), value.getAsJsonArray().get(i), key));
      return out;
    }
    // The default value is the fallback, so a missing or broken scalar silently reverts to it.
    double v = finite(value, def.getAsDouble()), min = 0, max = 1_000_000;
    if (key.contains("BANK_RATE") || key.contains("PLAN_HONEST") || key.contains("PLAN_SCAM"))
      max = 1;
    if (key.contains("COST_STEP") || key.contains("REWARD_STEP")) {
      min = 1;
      max = 3;
    }
    if (key.contains("DICE_CHANCE")) {
      min = 1;
      max = 99;
    }
    if (key.contains("CHIP") || key.contains("SLOT_BET") || key.contains("PLAN_LOCK")) min = 1;
    return new JsonPrimitive(Math.max(min, Math.min(max, v)));
  }

  /**
   * Repairs data in place: restores missing sections and flags from defaults, clamps every
   * default-known number and table, and drops bad item prices.
   */
  private static void validate() {
    for (String section : List.of("numbers", "tables", "itemPrices", "cases"))
      if (!data.has(section) || !data.get(section).isJsonObject())
        data.add(section, defaults().get(section).deepCopy());
    for (String flag :
        List.of("secretUnlocked", "secretRequiresOperator", "respectRecipeCaps")) {
      JsonElement e = data.get(flag);
      if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean())
        data.add(flag, defaults().get(flag));
    }
    if (!data.has("disabledItems") || !data.get("disabledItems").isJsonArray())
      data.add("disabledItems", new JsonArray());
    JsonObject n = data.getAsJsonObject("numbers");
    // Iterates the default keys, not the user's, so each known number is present and clamped;
    // extra user keys stay untouched here but are still clamped on read by number().
    for (var e : defaults().getAsJsonObject("numbers").entrySet())
      n.addProperty(
          e.getKey(), bounded(e.getKey(), finite(n.get(e.getKey()), e.getValue().getAsDouble())));
    double lo = n.get("ItemValues.MIN_CHANCE").getAsDouble();
    // Keeps the chance range ordered: with MIN 0.2 and MAX 0.1, MAX becomes 0.2.
    n.addProperty("ItemValues.MAX_CHANCE", Math.max(lo, n.get("ItemValues.MAX_CHANCE").getAsDouble()));
    JsonObject t = data.getAsJsonObject("tables");
    for (var e : defaults().getAsJsonObject("tables").entrySet())
      t.add(e.getKey(), table(e.getValue(), t.get(e.getKey()), e.getKey()));
    JsonObject prices = data.getAsJsonObject("itemPrices");
    // Copies the key set first because entries are removed while looping.
    for (String key : new ArrayList<>(prices.keySet())) {
      double v = finite(prices.get(key), -1);
      // Entries whose key is not a parsable identifier, or whose price is negative or unusable,
      // are removed and logged; the rest are capped at 1,000,000,000.
      if (Identifier.tryParse(key) == null || v < 0) {
        prices.remove(key);
        LOG.warn("Ignoring invalid item price: {}", key);
      } else prices.addProperty(key, Math.min(1_000_000_000, v));
    }
  }

  /**
   * Triggers a lazy load on first use. The fallback applies only when the key is absent or
   * unusable, and the result still passes through bounded(), so a fallback outside the key's range
   * is clamped too.
   */
  public static double number(String key, double fallback) {
    if (!loaded && data == null) load();
    JsonObject n = data.getAsJsonObject("numbers");
    return bounded(key, finite(n.get(key), fallback));
  }

  /**
   * Adds a hard 0..1 clamp for keys whose names do not trigger a probability range in bounded().
   */
  public static double probability(String key, double fallback) {
    return Math.max(0, Math.min(1, number(key, fallback)));
  }

  /**
   * Exactly 0.5 uses nextBoolean(); any other value compares nextDouble() with p, so 0 never wins
   * and 1 always does.
   */
  public static boolean doubleWin(RandomSource r) {
    double p = probability("CaseHold.doubleChance", 0.5);
    return p == 0.5 ? r.nextBoolean() : r.nextDouble() < p;
  }

  public static boolean secretUnlocked() {
    return data.get("secretUnlocked").getAsBoolean();
  }

  public static boolean secretRequiresOperator() {
    return data.get("secretRequiresOperator").getAsBoolean();
  }

  /**
   * Matches exact strings only; non-string entries in disabledItems are skipped.
   */
  public static boolean disabled(String key) {
    for (JsonElement e : data.getAsJsonArray("disabledItems"))
      if (e.isJsonPrimitive() && key.equals(e.getAsString())) return true;
    return false;
  }

  /**
   * A table that sums to zero or less falls back to a built-in six-entry weight list; otherwise
   * the configured values are returned as they are.
   */
  public static int[] slotWeights() {
    JsonArray arr = data.getAsJsonObject("tables").getAsJsonArray("SiteServer.slotWeights");
    int[] w = new int[arr.size()];
    int sum = 0;
    for (int i = 0; i < w.length; i++) {
      w[i] = arr.get(i).getAsInt();
      sum += w[i];
    }
    return sum > 0 ? w : new int[] {30, 25, 18, 12, 4, 11};
  }

  public static boolean randomWin(RandomSource r, String key, double def) {
    double p = probability(key, def);
    return p == 0.5 ? r.nextBoolean() : r.nextDouble() < p;
  }

  public static boolean respectRecipeCaps() {
    return data.get("respectRecipeCaps").getAsBoolean();
  }

  /**
   * Returns -1 when no valid price is configured, which lets callers tell "unset" from a real
   * price of 0.
   */
  public static double itemPrice(String key) {
    return finite(data.getAsJsonObject("itemPrices").get(key), -1);
  }

  public static double[] rouletteChances() {
    JsonArray chances =
        data.getAsJsonObject("tables").getAsJsonArray("RouletteChances.DEFAULT");
    double[] out = new double[chances.size()];
    for (int i = 0; i < out.length; i++)
      out[i] = Math.max(0, Math.min(1, chances.get(i).getAsDouble()));
    return out;
  }

  /**
   * Built once per case id and served from the cache until applyBindings() or accept() clears it.
   */
  public static CaseDefs.Def configureCase(CaseDefs.Def def) {
    return CASE_CACHE.computeIfAbsent(def.id(), ignored -> buildCase(def));
  }

  /**
   * Overlays the config entry named by the case key onto the code definition. The price is clamped
   * to 1..1,000,000,000, and weights are matched to drops by index, the same order writeCatalog()
   * exports.
   */
  private static CaseDefs.Def buildCase(CaseDefs.Def def) {
    JsonElement element = data.getAsJsonObject("cases").get(def.key());
    JsonObject c =
        element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    int price = (int) Math.max(1, Math.min(1_000_000_000, finite(c.get("price"), def.price())));
    List<CaseDefs.Drop> drops = new ArrayList<>();
    // For pool cases, gathers the cosmetics behind "cos:" drop ids; that list feeds
    // Cosmetics.weight() when each drop's default weight is recomputed below.
    List<Cosmetics.Cos> pool =
        def.kind() == CaseDefs.Kind.POOL
            ? def.drops().stream()
                .filter(x -> x.id().startsWith("cos:"))
                .map(x -> Cosmetics.get(x.id().substring(4)))
                .filter(Objects::nonNull)
                .toList()
            : List.of();
    JsonArray weights =
        c.has("weights") && c.get("weights").isJsonArray()
            ? c.getAsJsonArray("weights")
            : new JsonArray();
    for (int i = 0; i < def.drops().size(); i++) {
      CaseDefs.Drop d = def.drops().get(i);
      if (def.kind() == CaseDefs.Kind.POOL && d.id().startsWith("cos:")) {
        Cosmetics.Cos cos = Cosmetics.get(d.id().substring(4));
        // The recomputed weight is only the default: a configured weight at the same index still
        // overrides it.
        if (cos != null)
          d = new CaseDefs.Drop(d.id(), d.count(), Cosmetics.weight(cos, pool, def.key().equals("mythic")), d.ench());
      }
      // A short or missing weights array leaves later drops on their own weight; values are
      // clamped to 0..1,000,000.
      double w =
          Math.max(0, Math.min(1_000_000, finite(i < weights.size() ? weights.get(i) : null, d.weight())));
      if (CaseDefs.available(d)) drops.add(new CaseDefs.Drop(d.id(), d.count(), w, d.ench()));
    }
    // If every remaining weight is zero, the configured weights are discarded and the available
    // code drops are used with their code weights, without the cosmetic recomputation.
    if (!drops.isEmpty() && drops.stream().noneMatch(drop -> drop.weight() > 0))
      drops = def.drops().stream().filter(CaseDefs::available).toList();
    return new CaseDefs.Def(def.id(), def.key(), def.name(), price, def.rgb(), def.kind(), List.copyOf(drops));
  }

  /**
   * Writes JSON values into an existing array in place, recursing into nested arrays by index. The
   * JSON must not be longer than the target at any level, and element types other than double,
   * long and int are left unchanged.
   */
  private static void fillArray(Object target, JsonArray arr) {
    for (int i = 0; i < arr.size(); i++)
      if (arr.get(i).isJsonArray()) fillArray(Array.get(target, i), arr.get(i).getAsJsonArray());
      else if (target instanceof double[] d) d[i] = arr.get(i).getAsDouble();
      else if (target instanceof long[] l) l[i] = arr.get(i).getAsLong();
      else if (target instanceof int[] n) n[i] = arr.get(i).getAsInt();
  }

  // Pushes configured values into the static fields listed in BINDINGS.
  private static void applyBindings() {
    // Cleared first so cached cases are rebuilt from the data being bound.
    CASE_CACHE.clear();
    for (String[] binding : BINDINGS)
      try {
        Field f = Class.forName(binding[0]).getDeclaredField(binding[1]);
        f.setAccessible(true);
        // Array fields are filled from the "tables" section and scalars from "numbers", so each
        // BINDINGS key must live in the matching section.
        if (f.getType().isArray())
          fillArray(f.get(null), data.getAsJsonObject("tables").getAsJsonArray(binding[2]));
        else {
          // Scalars go through number(), so they are clamped again. Long and int fields take a
          // truncating cast; e.g. 2.9 becomes 2.
          double v = number(binding[2], 0);
          if (f.getType() == double.class) f.setDouble(null, v);
          else if (f.getType() == long.class) f.setLong(null, (long) v);
          else if (f.getType() == int.class) f.setInt(null, (int) v);
        }
      } catch (ReflectiveOperationException e) {
        // A binding naming an absent class or field aborts the whole rebind, and fields after it
        // stay unset.
        throw new IllegalStateException("Broken Telmelio config binding: " + binding[2], e);
      }
    // Derived from SCALE after it is bound, so it must run after the loop; e.g. SCALE 6 gives K 1.
    ItemValues.K = ItemValues.SCALE / 6.0;
    fillArray(
        Cosmetics.RARITY_WEIGHT,
        data.getAsJsonObject("tables").getAsJsonArray("Cosmetics.RARITY_WEIGHT"));
    fillArray(
        Cosmetics.MYTHIC_WEIGHT,
        data.getAsJsonObject("tables").getAsJsonArray("Cosmetics.MYTHIC_WEIGHT"));
  }

  /**
   * Splits the serialized tree into pieces of at most 16,000 characters, allowing at most 500
   * pieces (8,000,000 characters). The pieces travel in one payload of kind 25, which must rejoin
   * them in order.
   */
  public static void send(ServerPlayer p) {
    String text = data.toString();
    List<String> chunks = new ArrayList<>();
    for (int i = 0; i < text.length(); i += 16000) chunks.add(text.substring(i, Math.min(text.length(), i + 16000)));
    if (chunks.size() > 500) throw new IllegalStateException("Telmelio config exceeds network size limit");
    PacketDistributor.sendToPlayer(p, new ExtraStatePayload(25, List.of(), chunks, List.of()));
  }

  /**
   * Rebuilds from defaults plus the received text, then validates and rebinds. On any exception
   * the previous tree is restored and only logged.
   */
  public static synchronized void accept(String text) {
    JsonObject before = data;
    try {
      data = defaults().deepCopy();
      merge(data, JsonParser.parseString(text).getAsJsonObject());
      validate();
      loaded = true;
      applyBindings();
      // Clears the cache again after binding, and ItemValues drops any values it derived from the
      // old settings.
      CASE_CACHE.clear();
      ItemValues.invalidate();
    } catch (Exception e) {
      data = before;
      LOG.error("Invalid server configuration", e);
    }
  }

  /**
   * Exports a reference file listing every registered item price sorted by id, cosmetic values
   * under "cos:" ids, and each case's price with parallel drop and weight arrays. Nothing in this
   * file is read back.
   */
  public static void writeCatalog() {
    try {
      JsonObject out = new JsonObject(), prices = new JsonObject(), cases = new JsonObject();
      ArrayList<Identifier> ids = new ArrayList<>(BuiltInRegistries.ITEM.keySet());
      Collections.sort(ids);
      for (Identifier id : ids)
        prices.addProperty(
            id.toString(), ItemValues.unitValue(BuiltInRegistries.ITEM.getValue(id)));
      for (var c : Cosmetics.all()) prices.addProperty("cos:" + c.id(), c.value());
      for (CaseDefs.Def d : CaseDefs.all()) {
        JsonObject c = new JsonObject();
        c.addProperty("price", d.price());
        JsonArray drops = new JsonArray(), weights = new JsonArray();
        for (CaseDefs.Drop dr : d.drops()) {
          JsonObject v = new JsonObject();
          v.addProperty("id", dr.id());
          v.addProperty("count", dr.count());
          v.addProperty("enchantments", dr.ench());
          drops.add(v);
          weights.add(dr.weight());
        }
        c.add("drops", drops);
        c.add("weights", weights);
        cases.add(d.key(), c);
      }
      out.addProperty("configSchema", 6);
      out.addProperty("modVersion", "1.0");
      out.addProperty("minecraftVersion", "26.3");
      out.add("itemPrices", prices);
      out.add("cases", cases);
      out.addProperty(
          "_comment",
          "REFERENCE ONLY. Copy edited itemPrices and cases into telmelio-gameplay.json. Prices are coins per unenchanted item before sell rate. Restart server after editing.");
      atomicWrite(
          FMLPaths.CONFIGDIR.get().resolve("telmelio-catalog.json"), GSON.toJson(out));
    } catch (Exception e) {
      LOG.error("Cannot export Telmelio catalog", e);
    }
  }

  /**
   * Each row is class name, static field name and config key; array fields read the key from
   * "tables", other fields from "numbers".
   */
  private static final String[][] BINDINGS = {
    {"com.telmelio.telmelio.common.value.ItemValues", "RTP", "ItemValues.RTP"},
    {"com.telmelio.telmelio.common.value.ItemValues", "MIN_CHANCE", "ItemValues.MIN_CHANCE"},
    {"com.telmelio.telmelio.common.value.ItemValues", "MAX_CHANCE", "ItemValues.MAX_CHANCE"},
    {"com.telmelio.telmelio.common.value.ItemValues", "SELL_RATE", "ItemValues.SELL_RATE"},
    {"com.telmelio.telmelio.common.value.ItemValues", "SCALE", "ItemValues.SCALE"},
    {"com.telmelio.telmelio.common.value.ItemValues", "LOG_PRICE", "ItemValues.LOG_PRICE"},
    {"com.telmelio.telmelio.common.value.ItemValues", "STRIPPED_BONUS", "ItemValues.STRIPPED_BONUS"},
    {"com.telmelio.telmelio.common.value.ItemValues", "BOOK_ENCH", "ItemValues.BOOK_ENCH"},
    {"com.telmelio.telmelio.common.value.ItemValues", "ITEM_ENCH", "ItemValues.ITEM_ENCH"},
    {"com.telmelio.telmelio.common.value.Econ", "BANK_RATE", "Econ.BANK_RATE"},
    {"com.telmelio.telmelio.common.value.Econ", "BANK_MAX", "Econ.BANK_MAX"},
    {"com.telmelio.telmelio.common.value.Econ", "CREDIT_DAYS", "Econ.CREDIT_DAYS"},
    {"com.telmelio.telmelio.common.value.Econ", "CREDIT_MIN", "Econ.CREDIT_MIN"},
    {"com.telmelio.telmelio.common.value.Econ", "AD_BASE", "Econ.AD_BASE"},
    {"com.telmelio.telmelio.common.value.Econ", "AD_LEVEL_MULT", "Econ.AD_LEVEL_MULT"},
    {"com.telmelio.telmelio.common.value.Econ", "AD_PERIOD_DAYS", "Econ.AD_PERIOD_DAYS"},
    {"com.telmelio.telmelio.common.value.Econ", "ROCKET_CAP", "Econ.ROCKET_CAP"},
    {"com.telmelio.telmelio.common.value.Econ", "ROCKET_MIN_CASH", "Econ.ROCKET_MIN_CASH"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "CASE_PRICE", "SiteDefs.CASE_PRICE"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "PLAN_LOCK", "SiteDefs.PLAN_LOCK"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "PLAN_SCAM", "SiteDefs.PLAN_SCAM"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "PLAN_HONEST", "SiteDefs.PLAN_HONEST"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "PLAN_MIN", "SiteDefs.PLAN_MIN"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "SLOT_PAY3", "SiteDefs.SLOT_PAY3"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "SLOT_BET", "SiteDefs.SLOT_BET"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "CHIP", "SiteDefs.CHIP"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "DICE_CHANCE", "SiteDefs.DICE_CHANCE"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "LOT_PAY", "SiteDefs.LOT_PAY"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "RIG_PRICE", "SiteDefs.RIG_PRICE"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "RIG_RATE_HONEST", "SiteDefs.RIG_RATE_HONEST"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "RIG_RATE_SCAM", "SiteDefs.RIG_RATE_SCAM"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "WHEEL_X", "SiteDefs.WHEEL_X"},
    {"com.telmelio.telmelio.common.value.SiteDefs", "PLINKO_X", "SiteDefs.PLINKO_X"},
    {"com.telmelio.telmelio.common.value.Perks", "REWARD_STEP", "Perks.REWARD_STEP"},
    {"com.telmelio.telmelio.common.value.Perks", "COST_BASE", "Perks.COST_BASE"},
    {"com.telmelio.telmelio.common.value.Perks", "COST_STEP", "Perks.COST_STEP"},
    {"com.telmelio.telmelio.common.data.ShopServer", "REFRESH_COST", "ShopServer.REFRESH_COST"},
    {"com.telmelio.telmelio.common.data.ShopServer", "DISCOUNT", "ShopServer.DISCOUNT"},
    {"com.telmelio.telmelio.common.data.ShopServer", "CASE_CHANCE", "ShopServer.CASE_CHANCE"},
    {"com.telmelio.telmelio.common.data.ContractServer", "WIN_CHANCE", "ContractServer.WIN_CHANCE"},
    {"com.telmelio.telmelio.common.data.RocketServer", "MAX_BET", "RocketServer.MAX_BET"},
    {"com.telmelio.telmelio.common.data.CreditServer", "MAX_TOTAL_DEBT", "CreditServer.MAX_TOTAL_DEBT"},
    {"com.telmelio.telmelio.common.data.CreditServer", "PENALTY_RATE", "CreditServer.PENALTY_RATE"},
    {"com.telmelio.telmelio.common.data.CreditServer", "PENALTY_MIN", "CreditServer.PENALTY_MIN"},
    {"com.telmelio.telmelio.common.data.CreditServer", "PAY_COOLDOWN", "CreditServer.PAY_COOLDOWN"}
  };
}
