package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import com.telmelio.telmelio.common.data.Coins;
import com.telmelio.telmelio.common.data.SkinServer;
import com.telmelio.telmelio.common.value.Cosmetics;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import standin.Game;

/** Job 29: what the server does around the player: login sync, logout settling, trade bonus, hit effects, clones. */
class ServerLifeJobTest {
    @BeforeAll
    static void start() { boot("telmelio.seed=2"); }

    /** Leaves the world and joins again: a fresh session with a freshly seeded player. */
    private static void relog() {
        Game.leave();
        Game.join();
        tick(1);
    }

    @Test
    void logoutSettlesTheOpenRoundAndLoginSyncsBalanceAndMail() {
        // The relog starts from a fresh session, and /coins set then fixes the balance at 1000
        // whatever earlier tests left behind.
        relog();
        command("/coins set 1000");
        command("/chegomail 3");
        key("key.telmelio.open_roulette");
        tick(20);
        click("ITEM");
        click("½");
        click("½");
        click("SPIN!");
        tick(300);
        // The balance is 500 while the round is still open; only leaving settles it, as the 1250
        // after rejoining shows.
        assertEquals(500, coins());
        relog();
        assertEquals(1250, coins());
        key("key.telmelio.open_roulette");
        tick(20);
        // The balance is shown with a space between thousands, so 1250 appears as "1 250".
        assertTrue(screen().contains("1 250"), screen());
        click("Mail");
        // The letter sent before leaving must still be counted after the new login.
        assertTrue(screen().contains("Messages (1)"), screen());
        key(41, 0);
    }

    @Test
    void villagerTradesPayTwoPercentOfTheCostUpToTheCap() {
        // The starting balance is read, not assumed, because other tests in the class change it.
        long before = coins();
        NeoForge.EVENT_BUS.post(new TradeWithVillagerEvent(player(), new MerchantOffer(new ItemStack(Items.EMERALD, 20), ItemStack.EMPTY, ItemStack.EMPTY)));
        assertEquals(before + 80, coins());
        assertTrue(printed().contains("[actionbar] +80 coins (trade bonus)"));
        // The 64-diamond offer is expected to pay 1250, the cap named in the method, rather than a
        // share of a larger cost.
        NeoForge.EVENT_BUS.post(new TradeWithVillagerEvent(player(), new MerchantOffer(new ItemStack(Items.DIAMOND, 64), ItemStack.EMPTY, ItemStack.EMPTY)));
        assertEquals(before + 80 + 1250, coins());
    }

    @Test
    void superWeaponSoundsOnlyOnDirectHitsThatHurt() {
        ServerPlayer p = player();
        SkinServer.grant(p, Cosmetics.get("sword_glitch"));
        SkinServer.equip(p, Cosmetics.Slot.SWORD.ordinal(), "sword_glitch");
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), new ItemStack(Items.NETHERITE_SWORD));
        // A second ServerPlayer serves as the target of the hits; it is never added to the player
        // list.
        ServerPlayer mob = new ServerPlayer(p.level(), new GameProfile(UUID.randomUUID(), "Mob"), new Inventory(), false);
        // Only output printed after this mark is checked, so sounds from earlier tests do not
        // count.
        int n = printed().length();
        // This hit does 0 damage, and the next one has the target itself as the direct entity with
        // p only as the cause; neither may play the sound.
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(mob, new DamageSource(DamageTypes.PLAYER_ATTACK, p, p), 0f));
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(mob, new DamageSource(DamageTypes.PLAYER_ATTACK, mob, p), 4f));
        assertFalse(printed().substring(n).contains("skin_glitch"));
        // Only this hit, direct from p and doing 4 damage, must play the glitch sound.
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(mob, new DamageSource(DamageTypes.PLAYER_ATTACK, p, p), 4f));
        assertTrue(printed().substring(n).contains("[sound] telmelio:skin_glitch"));
    }

    @Test
    void cloneKeepsOnlyTelmelioData() {
        ServerPlayer p = player();
        Coins.set(p, 777);
        // A key from another mod is written so the clone can show that only telmelio's own data is
        // copied.
        p.getPersistentData().putInt("othermod_x", 1);
        ServerPlayer clone = new ServerPlayer(p.level(), p.getGameProfile(), new Inventory(), true);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(clone, p));
        // The coins set on the old player must reach the clone through the Clone event alone.
        assertEquals(777, Coins.get(clone));
        assertFalse(clone.getPersistentData().contains("othermod_x"));
    }
}
