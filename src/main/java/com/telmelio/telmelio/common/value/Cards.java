/*
 * Gives each player a nine-digit card number and a two-digit code, both derived from a hash of the
 * player's UUID and the overworld seed. Numbers are kept per player in a saved-data ledger on the
 * overworld, so a number stays fixed once assigned. A clash with a number already held by another
 * player is settled by stepping to the next free value. The code is not stored and is recomputed
 * from the hash on each call. matches and owner compare typed input against these values after
 * stripping everything but digits.
 */
package com.telmelio.telmelio.common.value;

import com.telmelio.telmelio.compat.SavedDataMigration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class Cards {
    private Cards() {
    }

    /**
     * Maps player UUID to the stored number as nine unspaced digits; load reads the "numbers"
     * compound and save writes it back with UUID strings as keys.
     */
    private static final class Ledger extends SavedData {
        final Map<UUID, String> numbers = new HashMap<>();

        static Ledger load(CompoundTag tag, HolderLookup.Provider registries) {
            Ledger ledger = new Ledger();
            CompoundTag numbers = tag.getCompoundOrEmpty("numbers");
            for (String id : numbers.keySet()) {
                ledger.numbers.put(UUID.fromString(id), numbers.getStringOr(id, ""));
            }
            return ledger;
        }

        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            CompoundTag values = new CompoundTag();
            this.numbers.forEach((id, n) -> values.putString(id.toString(), n));
            tag.put("numbers", values);
            return tag;
        }
    }

    public static long seed(MinecraftServer server) {
        return server.overworld().getSeed();
    }

    // Mixes the player id with the world seed into a 64-bit hash
    private static long hash(UUID id, long seed) {
        long x = id.getMostSignificantBits() * 0x9E3779B97F4A7C15L + id.getLeastSignificantBits();
        x ^= seed * 0xD6E8FEB86659FD93L + 0x632BE59BD9B4E019L;
        x ^= x >>> 29;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 32;
        x *= 0x94D049BB133111EBL;
        x ^= x >>> 31;
        return x;
    }

    public static String number(UUID id, long seed) {
        // floorMod keeps the value in 0..999999999 even for a negative hash, and padding gives
        // groups such as 7 -> "000 000 007".
        String formatted = String.format(Locale.ROOT, "%09d", Math.floorMod(hash(id, seed), 1000000000L));
        return formatted.substring(0, 3) + " " + formatted.substring(3, 6) + " " + formatted.substring(6, 9);
    }

    public static String code(UUID id, long seed) {
        // The unsigned shift makes the value non-negative before mod 100, and the padding keeps
        // two digits, so 5 becomes "05".
        return String.format(Locale.ROOT, "%02d", Math.floorMod(hash(id, seed) >>> 20, 100L));
    }

    public static String number(ServerPlayer player) {
        SavedDataMigration.prepare(player.level().getServer(), "telmelio_card_numbers", "card_numbers");
        // Loads the ledger from overworld storage, or creates an empty one, with a codec that
        // passes the CompoundTag through Ledger.load and save.
        Ledger ledger = player.level().getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedDataType<>(Identifier.fromNamespaceAndPath("telmelio", "card_numbers"), level -> new Ledger(),
                        level -> CompoundTag.CODEC.xmap(tag -> Ledger.load(tag, level.registryAccess()), value -> value.save(new CompoundTag(), level.registryAccess()))));
        String value = ledger.numbers.get(player.getUUID());
        if (value == null) {
            // Strips the spaces from the hashed number, so "123 456 789" becomes 123456789.
            long n = Long.parseLong(digits(number(player.getUUID(), seed(player.level().getServer()))));
            HashSet<String> used = new HashSet<>(ledger.numbers.values());
            value = String.format(Locale.ROOT, "%09d", n);
            // Steps upward past numbers other players already hold, wrapping 999999999 to 0, so
            // every stored number stays unique.
            while (used.contains(value)) {
                n = (n + 1) % 1000000000L;
                value = String.format(Locale.ROOT, "%09d", n);
            }
            ledger.numbers.put(player.getUUID(), value);
            // Marks the ledger dirty so that the new assignment is written on the next save.
            ledger.setDirty();
        }
        return value.substring(0, 3) + " " + value.substring(3, 6) + " " + value.substring(6, 9);
    }

    public static String code(ServerPlayer player) {
        return code(player.getUUID(), seed(player.level().getServer()));
    }

    public static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    public static boolean matches(ServerPlayer player, String number, String code) {
        // number(player) assigns and stores a number when the player has none, so checking a match
        // can write to the ledger.
        return digits(number).equals(digits(number(player))) && digits(code).equals(code(player));
    }

    public static ServerPlayer owner(MinecraftServer server, String number, String code) {
        // Blank input returns null before any player is checked. Otherwise only online players are
        // searched, and the first one that matches is returned.
        if (digits(number).isEmpty() || digits(code).isEmpty()) return null;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (matches(player, number, code)) return player;
        }
        return null;
    }
}
