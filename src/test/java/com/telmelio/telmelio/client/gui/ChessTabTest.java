/*
 * Plays the chess tab of RouletteScreen end to end on the in-process Server and Client: log in,
 * fund the player, open the screen, choose the Chess tab and a mob, type the lowest stake, press
 * READY, and wait until it is the player's turn. The helpers then click squares and compare the
 * feature 12 ints from ClientExtra with the text drawn in the current frame. The server and screen
 * fields are set by the test and read by every helper, and stop leaves the client before stopping
 * the server. An illegal king move must change neither the board nor the move count, while a legal
 * quiet move must change both.
 */
package com.telmelio.telmelio.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.common.data.Coins;
import com.telmelio.telmelio.common.value.Chess;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Draw;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Client;
import standin.Server;

/** The chess tab through the casino screen on the host stand-in: mob board, deal, then moves clicked on the board. */
class ChessTabTest {
    Server server;
    RouletteScreen screen;

    /**
     * Advances server and client together one step at a time, so both sides stay in step for n
     * ticks.
     */
    void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            Client.tick();
        }
    }

    /**
     * Returns the first text draw in the current frame that matches, and throws if none does.
     */
    Draw text(Predicate<String> p) {
        return Client.frame().draws().stream().filter(d -> d.kind() == 'T' && p.test(d.text())).findFirst().orElseThrow();
    }

    void press(Predicate<AbstractWidget> p) {
        // Only visible widgets count; the click lands two pixels inside the widget's top-left
        // corner.
        AbstractWidget w = screen.children().stream().filter(c -> c instanceof AbstractWidget a && a.visible && p.test(a))
                .map(c -> (AbstractWidget) c).findFirst().orElseThrow();
        Client.click(w.getX() + 2, w.getY() + 2, 1);
    }

    /** The chess state as ChessServer.send lays it out: ints[0] phase, then me, the board and the move count. */
    List<Integer> state() { return ClientExtra.get(12).ints(); }

    /** Where the fields after the six board mobs start (a mob takes 1 int, or 8 when present). */
    int at(List<Integer> in) {
        // Six mob entries start at index 3; an entry whose first int is 0 is empty and takes one
        // slot, any other takes eight, so with only the first mob present the fields start at 3 +
        // 8 + 5 = 16.
        int i = 3;
        for (int m = 0; m < 6; m++) i += in.get(i) == 0 ? 1 : 8;
        return i;
    }

    /** White sees a1 bottom-left, black sees h8 there; squares are 22 px from (px+16, py+36). */
    int[] corner(int q, int me) {
        // A square index is rank * 8 + file: for white, q = 0 (a1) gives column 0, row 7; for
        // black, q = 63 (h8) gives the same corner.
        int col = me == 0 ? q & 7 : 7 - (q & 7), row = me == 0 ? 7 - (q >> 3) : q >> 3;
        return new int[] {screen.px + 16 + col * 22, screen.py + 36 + row * 22};
    }

    /**
     * Adding 11 to the corner clicks the centre of the 22-pixel square.
     */
    void clickSquare(int q, int me) { Client.click(corner(q, me)[0] + 11, corner(q, me)[1] + 11, 1); }

    /** The piece letter drawn on a square, "" for none. */
    String drawnAt(int q, int me) {
        // The first text draw whose anchor falls inside the square's 22 by 22 box is taken as the
        // piece letter.
        int[] c = corner(q, me);
        return Client.frame().draws().stream().filter(d -> d.kind() == 'T' && d.x() >= c[0] && d.x() < c[0] + 22
                && d.y() >= c[1] && d.y() < c[1] + 22).map(Draw::text).findFirst().orElse("");
    }

    @Test
    void mobGameStartsAndOnlyLegalClickedMovesReachTheBoard() throws Exception {
        // Each run gets its own temp directory, so saved data from earlier runs cannot change the
        // game.
        System.setProperty("telmelio.run", Files.createTempDirectory("telmelio-chess").toString());
        server = Server.start();
        ServerPlayer p = server.login(new Inventory());
        Client.join(p, Map.of());
        Coins.set(p, 10_000_000);
        screen = new RouletteScreen(ItemStack.EMPTY);
        Minecraft.getInstance().gui.setScreen(screen);
        // Two steps let the screen open and draw a frame before its text is searched.
        tick(2);
        Draw tab = text("Chess"::equals);
        Client.click(tab.x() + 2, tab.y() + 2, 1);
        tick(3);
        // Mob entries are found by the " Lv" in their label; the first one listed is chosen.
        Draw mob = text(s -> s.contains(" Lv"));
        Client.click(mob.x() + 2, mob.y() + 2, 1);
        tick(3);
        // Phase 1 in the state shows that choosing a mob opened the deal.
        assertEquals(1, state().get(0));
        // The lowest stake is read from the "stake of N - ..." hint and typed as the stake.
        Matcher range = Pattern.compile("stake of (\\d+) - ").matcher(text(s -> s.contains("stake of ")).text());
        assertTrue(range.find());
        press(w -> w instanceof EditBox);
        Client.type(range.group(1));
        tick(8);                                             // the typed stake is offered after a pause
        press(w -> w.getMessage().getString().equals("READY"));
        List<Integer> in = state();
        // Waits up to 600 rounds of 10 ms plus a tick for phase 2 with the value at offset 87
        // equal to the player's colour at offset 2, the same pair the test later loads as pos.side
        // and me.
        for (int n = 0; n < 600 && !(in.get(0) == 2 && in.get(at(in) + 87).equals(in.get(at(in) + 2))); n++) {
            Thread.sleep(10);                                // the mob may play white and think first
            tick(1);
            in = state();
        }
        // Offsets from i: 2 is the player's colour, 23 to 86 the 64 squares, 88 castling, 89 the
        // en passant square, 96 the move count.
        int i = at(in), me = in.get(i + 2), moves = in.get(i + 96);
        Chess pos = new Chess();
        for (int q = 0; q < 64; q++) pos.b[q] = in.get(i + 23 + q);
        pos.side = me;
        pos.castle = in.get(i + 88);
        pos.ep = in.get(i + 89);
        int king = 0;
        while (pos.b[king] != (me == 0 ? 6 : -6)) king++;
        int far = me == 0 ? king + 24 : king - 24;          // a king cannot go three ranks
        clickSquare(king, me);
        clickSquare(far, me);
        tick(3);
        // The board slice is unchanged after the illegal click pair.
        assertEquals(in.subList(i + 23, i + 87), state().subList(i + 23, i + 87));
        assertEquals(moves, state().get(i + 96));
        assertEquals("K", drawnAt(king, me));
        assertEquals("", drawnAt(far, me));

        // Picks the first legal move onto an empty square with no bits set above bit 11, so no
        // capture changes the squares being compared.
        int m = Arrays.stream(pos.legal()).filter(x -> pos.b[Chess.to(x)] == 0 && x >> 12 == 0).findFirst().orElseThrow();
        int from = Chess.from(m), to = Chess.to(m);
        // The letter is read before the move so it can be expected on the target square
        // afterwards.
        String letter = drawnAt(from, me);
        clickSquare(from, me);
        clickSquare(to, me);
        tick(3);
        in = state();
        assertEquals(moves + 1, in.get(i + 96));
        // The moved piece's code now sits on the target square.
        assertEquals(pos.b[from], in.get(i + 23 + to));
        assertEquals(letter, drawnAt(to, me));
        assertEquals("", drawnAt(from, me));
    }

    @AfterEach
    void stop() {
        // The client leaves before the server stops.
        Client.leave();
        server.stop();
    }
}
