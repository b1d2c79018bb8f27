/*
 * Receives decoded server payloads on the client and passes each one to the casino screen or to a
 * client-side store. The balance updates only the coin store, and ad state updates both its store
 * and the screen. Every other payload goes through one screen lookup that prefers the displayed
 * screen and falls back to the minimized one.
 */
package com.telmelio.telmelio.client.network;

import java.util.function.Consumer;

import com.telmelio.telmelio.client.data.ClientAds;
import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.telmelio.client.gui.RouletteScreen;
import com.telmelio.telmelio.common.network.AdStatePayload;
import com.telmelio.telmelio.common.network.BalancePayload;
import com.telmelio.telmelio.common.network.CaseResultPayload;
import com.telmelio.telmelio.common.network.CasinoResultPayload;
import com.telmelio.telmelio.common.network.ContractResultPayload;
import com.telmelio.telmelio.common.network.CreditStatePayload;
import com.telmelio.telmelio.common.network.DoubleResultPayload;
import com.telmelio.telmelio.common.network.DuelBoardPayload;
import com.telmelio.telmelio.common.network.DuelResultPayload;
import com.telmelio.telmelio.common.network.RocketStatePayload;
import com.telmelio.telmelio.common.network.RouletteStepPayload;
import com.telmelio.telmelio.common.network.SellResultPayload;
import com.telmelio.telmelio.common.network.ShopStatePayload;
import com.telmelio.telmelio.common.network.UpgradeResultPayload;

import net.minecraft.client.Minecraft;

/** Hands server results to the open casino screen, or to the minimized one while its round runs. */
public final class TelmelioClientHandler {
    private TelmelioClientHandler() {}

    private static void screen(Consumer<RouletteScreen> action) {
        // When another screen is displayed, the minimized instance still gets the result. An open
        // casino screen wins even if one is also minimized.
        RouletteScreen s = Minecraft.getInstance().gui.screen() instanceof RouletteScreen open ? open : RouletteScreen.minimized();
        // With neither screen present the result is dropped, not queued, so a screen opened later
        // never sees it.
        if (s != null) action.accept(s);
    }

    /**
     * There is no screen lookup here, so balance and vouchers are kept even while no casino screen
     * exists.
     */
    public static void onBalance(BalancePayload p) { ClientCoins.set(p.balance(), p.vouchers()); }
    /**
     * The store is set before the screen is told, so it keeps the state even when no screen
     * receives it.
     */
    public static void onAdState(AdStatePayload p) { ClientAds.set(p); screen(s -> s.onAdState(p)); }
    public static void onRocketState(RocketStatePayload p) { screen(s -> s.onRocketState(p)); }
    public static void onCreditState(CreditStatePayload p) { screen(s -> s.onCreditState(p)); }
    public static void onCasinoResult(CasinoResultPayload p) { screen(s -> s.onCasinoResult(p)); }
    /**
     * Upgrade and sell payloads are unpacked here, because those screen methods take plain fields
     * rather than the payload.
     */
    public static void onUpgradeResult(UpgradeResultPayload p) { screen(s -> s.onUpgradeResult(p.status(), p.roll(), p.chance())); }
    public static void onCaseResult(CaseResultPayload p) { screen(s -> s.onCaseResult(p)); }
    public static void onDoubleResult(DoubleResultPayload p) { screen(s -> s.onDoubleResult(p)); }
    public static void onSellResult(SellResultPayload p) { screen(s -> s.onSellResult(p.coins())); }
    public static void onRouletteStep(RouletteStepPayload p) { screen(s -> s.onRouletteStep(p)); }
    public static void onShopState(ShopStatePayload p) { screen(s -> s.onShopState(p)); }
    public static void onContractResult(ContractResultPayload p) { screen(s -> s.onContractResult(p)); }
    public static void onDuelBoard(DuelBoardPayload p) { screen(s -> s.onDuelBoard(p)); }
    public static void onDuelResult(DuelResultPayload p) { screen(s -> s.onDuelResult(p)); }
}
