package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmelio.telmelio.common.data.Vouchers;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import org.junit.jupiter.api.Test;

/** Job 14: kills, mined blocks, jumps and steps from the host's events fill the quests; claim, the quest of the day, cancel. */
class QuestsJobTest {
    /**
     * Moves the player dx blocks along x once per tick, so the server sees each move.
     */
    static void walk(double dx, int ticks) {
        for (int i = 0; i < ticks; i++) {
            player().setPos(player().getX() + dx, player().getY(), player().getZ());
            tick(1);
        }
    }

    @Test
    void eventsFillTheQuestsThatPayOnClaimAndCancelCostsCoins() {
        boot("telmelio.seed=4");   // quests: kill 10 (190 coins), mine 40 (180), walk 800; of the day: jump 700 (7000 + case 7)
        for (int i = 0; i < 10; i++)
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(new Zombie(player().level()), new DamageSource(DamageTypes.PLAYER_ATTACK, player(), player())));
        for (int i = 0; i < 40; i++) NeoForge.EVENT_BUS.post(new BreakBlockEvent(player(), player().blockPosition()));
        for (int i = 0; i < 700; i++) NeoForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(player()));
        tick(1);
        // 40 moves of 0.25 blocks make 10 blocks, the 10/800 checked below.
        walk(0.25, 40);
        walk(100, 1);                         // a teleport is no step
        key("key.telmelio.open_roulette");
        click("Quests");
        play(700);
        String s = screen();
        // The walk quest stays at 10/800, so the 100-block jump was not counted.
        for (String p : new String[] {"10/10", "40/40", "10/800", "700/700"}) assertTrue(s.contains(p), p + "\n" + s);
        assertTrue(s.contains("(inactive) -300"), "cancel needs 300 coins:\n" + s);
        // y 192 is the walk quest's row and x 480 its cancel button.
        click(480, 192);                      // the walk quest's cancel, without coins: nothing happens
        assertTrue(screen().contains("Walk 800 blocks"), screen());

        click("CLAIM");                       // kill quest
        // The next claims are clicked by position, since more than one CLAIM button can show.
        click(450, 135);                      // mine quest
        click(450, 217);                      // quest of the day
        // 190 + 180 + 7000 = 7370.
        assertEquals(190 + 180 + 7000, coins());
        // The quest of the day also gives one voucher of kind 7.
        assertEquals(1, Vouchers.get(player(), 7));
        play(300);
        click(480, 192);                      // now the walk quest can be cancelled
        // Cancelling costs 300: 7370 - 300 = 7070.
        assertEquals(190 + 180 + 7000 - 300, coins());
        assertTrue(!screen().contains("Walk 800 blocks"), screen());
    }
}
