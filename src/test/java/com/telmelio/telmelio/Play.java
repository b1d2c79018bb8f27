package com.telmelio.telmelio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.telmelio.telmelio.common.data.Coins;

import net.minecraft.server.level.ServerPlayer;
import standin.Client;
import standin.Game;

/** Plays the mod as the example does: the host booted in-process in a fresh run folder, driven by keys, clicks and commands. */
public final class Play {
    /**
     * A drawn text line: y, x, the text, then two spaces and a six-digit hex colour.
     */
    private static final Pattern TEXT = Pattern.compile("^ *(-?\\d+) +(-?\\d+) (.*)  #[0-9A-F]{6}$");
    /**
     * A widget line: x,y, width x height, an optional inactive mark, then the label.
     */
    private static final Pattern WIDGET = Pattern.compile("^widget (-?\\d+),(-?\\d+) (\\d+)x(\\d+)( \\(inactive\\))? (.*)$");
    /**
     * Shared across boots and never reset, so printed() includes output from earlier boots in the
     * same JVM.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    private Play() {}

    /** Boots with the given system properties ("key=value"), recording what the game prints. */
    public static void boot(String... settings) {
        try {
            // Each boot gets a fresh run folder. The settings below are applied afterwards, so one
            // naming telmelio.run overrides it.
            System.setProperty("telmelio.run", Files.createTempDirectory("telmelio-play").toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Split at the first '=', so values may contain '='; a setting without one throws.
        for (String s : settings) System.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        PrintStream real = System.out;
        // Tees the output: it is kept for printed() and still shown on the real stream.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override public void write(int b) { OUT.write(b); real.write(b); }
        }, true, StandardCharsets.UTF_8));
        Game.boot();
    }

    public static ServerPlayer player() { return Game.server().player(); }
    public static long coins() { return Coins.get(player()); }

    /** Host ticks: server then client, as the example's tick action. */
    public static void tick(int n) { for (int i = 0; i < n; i++) Game.tick(); }

    /** An action as the example plays it, then one tick. */
    public static void key(String mapping) { Client.key(mapping, 0); tick(1); }
    public static void key(int code, int modifiers) { Client.key(code, modifiers); tick(1); }
    public static void type(String text) { Client.type(text); tick(1); }
    public static void command(String line) { Game.command(line); tick(1); }
    public static void click(int x, int y) { click(x, y, 1); }
    public static void click(int x, int y, int button) { Client.click(x, y, button); tick(1); }

    /** The current frame and widgets as the example's screen action prints them. */
    public static String screen() { return String.join("\n", Client.print()); }

    /** What the game printed since boot (chat, action bar, sounds). */
    public static String printed() { return OUT.toString(StandardCharsets.UTF_8); }

    /** Clicks the first widget whose label contains the text, else the first drawn text containing it. */
    public static void click(String label) {
        List<String> lines = Client.print();
        for (String l : lines) {
            Matcher m = WIDGET.matcher(l);
            if (m.matches() && m.group(6).contains(label)) {
                // Clicks the widget's centre. Widgets are tried before text, so a button wins over
                // a label with the same words.
                click(Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2, Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2);
                return;
            }
        }
        for (String l : lines) {
            Matcher m = TEXT.matcher(l);
            if (m.matches() && m.group(3).contains(label)) {
                // A few pixels in from the text's top-left corner, so the click lands on the
                // glyphs.
                click(Integer.parseInt(m.group(2)) + 3, Integer.parseInt(m.group(1)) + 4);
                return;
            }
        }
        throw new AssertionError("Nothing reads \"" + label + "\" on screen:\n" + screen());
    }

    /** Boots with telmelio-gameplay.json (the config's own odds and delays) written into the run folder first. */
    public static void bootWithConfig(String gameplayJson, String... settings) {
        try {
            java.nio.file.Path run = Files.createTempDirectory("telmelio-play");
            Files.createDirectories(run.resolve("config"));
            Files.writeString(run.resolve("config/telmelio-gameplay.json"), gameplayJson);
            String[] all = java.util.Arrays.copyOf(settings, settings.length + 1);
            // Added last, so it wins over the temporary folder that boot() creates.
            all[settings.length] = "telmelio.run=" + run;
            boot(all);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Lets the game run at its real pace for ms: a tick (and its frame) every 50 ms (screens animate on the clock). */
    public static void play(int ms) {
        // ms rounds up to whole 50 ms ticks: 120 gives 3.
        for (int t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the run.
                throw new IllegalStateException(e);
            }
            tick(1);
        }
    }
}
