/*
 * Writes an older user gameplay file into a temp run directory, forces GameplayConfig to load it
 * again, and checks both the static fields it binds and the file it writes back. Loading keeps
 * unknown keys, bounds values, replaces non-numbers and wrongly sized tables with defaults,
 * migrates the old credit term once, fills in missing keys and leaves a pre-update backup. The
 * file is loaded once for all tests in loadUserConfig, and restoreDefaults puts the built-in
 * values back afterwards. A third test checks through reflection that every entry of BINDINGS has
 * a default of the right shape in telmelio-defaults.json.
 */
package com.telmelio.telmelio.common.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telmelio.telmelio.common.value.Cosmetics;
import com.telmelio.telmelio.common.value.Econ;
import com.telmelio.telmelio.common.value.ItemValues;
import com.telmelio.telmelio.common.value.SiteDefs;

import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameplayConfigTest {
    @TempDir static Path run;
    static Path file;
    static JsonObject written;

    @BeforeAll
    static void loadUserConfig() throws Exception {
        // The run directory must be set before load, since the gameplay file is looked up under it
        // at config/telmelio-gameplay.json.
        System.setProperty("telmelio.run", run.toString());
        file = run.resolve("config/telmelio-gameplay.json");
        Files.createDirectories(file.getParent());
        // An older file: no economyRevision, a credit term of 10, values out of range, a table of the wrong size.
        Files.writeString(file, """
                {"configSchema":6,"note":"kept","disabledItems":"none",
                 "numbers":{"ItemValues.RTP":0.5,"ItemValues.MIN_CHANCE":0.3,"ItemValues.MAX_CHANCE":0.2,
                  "Econ.ROCKET_CAP":5000,"Econ.CREDIT_DAYS":10,"Econ.AD_PERIOD_DAYS":"often"},
                 "tables":{"Econ.BANK_RATE":[0.5,2,0.03,0.045,0.06,0.08],"Econ.BANK_MAX":[1,2],
                  "SiteDefs.PLINKO_X":[[5.6,2.1,1.1,1,0.5,1,1.1,2.1,5.6],[13,3,1.3,0.7,0.4,0.7,1.3,3,13],[99,4,1.5,0.3,0.2,0.3,1.5,4,99]]}}""");
        // The private loaded flag is reset by reflection so that load reads this file again.
        Field loaded = GameplayConfig.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false); // another test may have loaded it already
        GameplayConfig.load();
        // The file is parsed only after load, so the write-back tests see what load wrote.
        written = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    @AfterAll
    static void restoreDefaults() {
        GameplayConfig.accept("{}");
    }

    @Test
    void userValuesAreMergedBoundedAndBound() {
        // In-range user values are kept as written.
        assertEquals(0.5, ItemValues.RTP);
        assertEquals(0.3, ItemValues.MAX_CHANCE); // never below MIN_CHANCE
        // A cap of 5000 in the file comes back as 1000.
        assertEquals(1000, Econ.ROCKET_CAP);
        assertEquals(1, Econ.AD_PERIOD_DAYS); // not a number: the default
        assertEquals(5, Econ.CREDIT_DAYS); // the old default 10 is migrated once
        // Only the out-of-range entry changes: 2 becomes 1, and the other five rates are kept.
        assertArrayEquals(new double[] {0.5, 1, 0.03, 0.045, 0.06, 0.08}, Econ.BANK_RATE);
        // The two-entry BANK_MAX does not match the six-entry field, so the whole default table is
        // used.
        assertArrayEquals(new long[] {2000, 5000, 10000, 20000, 35000, 50000}, Econ.BANK_MAX);
        // A table of the right shape is kept whole, including the 99 at the start of its third
        // row.
        assertEquals(99, SiteDefs.PLINKO_X[2][0]);
        // Keys the file leaves out take the default values.
        assertArrayEquals(new double[] {55, 28, 14, 3}, Cosmetics.RARITY_WEIGHT);
        assertArrayEquals(new double[] {.35, .32, .30, .28, .25, .23, .20, .15}, GameplayConfig.rouletteChances());
    }

    @Test
    void fileIsCompletedAndWrittenBack() {
        assertEquals("kept", written.get("note").getAsString());
        // The economyRevision missing from the old file is written as 1.
        assertEquals(1, written.get("economyRevision").getAsInt());
        // The string "none" is replaced by an array.
        assertTrue(written.get("disabledItems").isJsonArray());
        JsonObject n = written.getAsJsonObject("numbers");
        assertEquals(1000, n.get("Econ.ROCKET_CAP").getAsDouble());
        // Missing numbers are written back with their defaults, such as 150 for Econ.AD_BASE.
        assertEquals(150, n.get("Econ.AD_BASE").getAsDouble());
        assertEquals(2000, written.getAsJsonObject("tables").getAsJsonArray("Econ.BANK_MAX").get(0).getAsLong());
        // The pre-economy-update copy sits next to the user file.
        assertTrue(Files.exists(file.resolveSibling("telmelio-gameplay.pre-economy-update.json")));
    }

    @Test
    void everyBindingHasADefaultOfItsFieldsShape() throws Exception {
        JsonObject defaults = JsonParser.parseReader(new InputStreamReader(
                GameplayConfig.class.getResourceAsStream("/telmelio-defaults.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // Each BINDINGS row holds a class name, a static field name and the JSON key for it.
        Field f = GameplayConfig.class.getDeclaredField("BINDINGS");
        f.setAccessible(true);
        for (String[] b : (String[][]) f.get(null)) {
            Field target = Class.forName(b[0]).getDeclaredField(b[1]);
            target.setAccessible(true);
            // Scalar fields need a key under "numbers"; array fields need a "tables" entry whose
            // length equals the field's array length.
            if (!target.getType().isArray()) assertTrue(defaults.getAsJsonObject("numbers").has(b[2]), b[2]);
            else assertEquals(Array.getLength(target.get(null)), defaults.getAsJsonObject("tables").getAsJsonArray(b[2]).size(), b[2]);
        }
    }
}
