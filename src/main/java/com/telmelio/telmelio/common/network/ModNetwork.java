/*
 * Registers every custom packet of the mod and holds the server-side checks for upgrades, case
 * openings and single or bulk sales. Each client-to-server packet goes through server(), which
 * queues the work on the main thread and drops it unless the sender is a server player that
 * RequestGuard allows. Most such packets are then handed to a per-feature server class. Upgrade,
 * case and sell logic runs here, spending and adding coins through Coins. Upgrade and case rewards
 * are not given at once: they are parked in PendingRewards or CaseHold with a tick delay, and
 * FlushPayload settles them early. GodServer flags can bias rolls or double sale income.
 */
package com.telmelio.telmelio.common.network;

import com.telmelio.telmelio.client.data.ClientExtra;
import com.telmelio.telmelio.client.data.ClientSkins;
import com.telmelio.telmelio.client.network.TelmelioClientHandler;
import com.telmelio.telmelio.common.data.AdServer;
import com.telmelio.telmelio.common.data.CaseHold;
import com.telmelio.telmelio.common.data.CasinoServer;
import com.telmelio.telmelio.common.data.Coins;
import com.telmelio.telmelio.common.data.ContractServer;
import com.telmelio.telmelio.common.data.CreditServer;
import com.telmelio.telmelio.common.data.DuelServer;
import com.telmelio.telmelio.common.data.ExtraDispatch;
import com.telmelio.telmelio.common.data.Give;
import com.telmelio.telmelio.common.data.GodServer;
import com.telmelio.telmelio.common.data.PendingRewards;
import com.telmelio.telmelio.common.data.QuestServer;
import com.telmelio.telmelio.common.data.RequestGuard;
import com.telmelio.telmelio.common.data.RocketServer;
import com.telmelio.telmelio.common.data.RouletteServer;
import com.telmelio.telmelio.common.data.ShopServer;
import com.telmelio.telmelio.common.data.SkinServer;
import com.telmelio.telmelio.common.data.UpgradeAudio;
import com.telmelio.telmelio.common.data.Vouchers;
import com.telmelio.telmelio.common.value.CaseDefs;
import com.telmelio.telmelio.common.value.Cosmetics;
import com.telmelio.telmelio.common.value.ItemValues;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Регистрация пакетов и игровая логика верификации на сервере.
 */
public final class ModNetwork {
    private ModNetwork() {
    }

    /** Анімація кейса 95т (~4.8с). */
    private static final int CASE_DELAY = 95;
    /** Резерв результату апгрейда за швидкістю: повне колесо 95т. */
    private static final int[] UPGRADE_DELAYS = {95, 55, 31};

    /** Runs the action on the main thread for a server player that passes RequestGuard. */
    private static void server(final IPayloadContext ctx, final Consumer<ServerPlayer> action) {
        // The work is queued instead of run inline because payload handlers may run off the main
        // thread, while the actions touch inventories, coins and other player state.
        ctx.enqueueWork(() -> {
            // A request that fails the player-type or RequestGuard check is dropped without any
            // reply, so the client gets no result packet for it.
            if (ctx.player() instanceof ServerPlayer player && RequestGuard.allow(player)) {
                action.accept(player);
            }
        });
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        // NeoForge compares this registrar version string between client and server, so both sides
        // must carry the same value for these channels to connect.
        final PayloadRegistrar r = event.registrar("1.0-mc26.3");
        // Flush settles all three deferred kinds in one main-thread task, in this order: the
        // roulette result, the held case payout, then the reserved reward animations.
        r.playToServer(FlushPayload.TYPE, FlushPayload.STREAM_CODEC, (p, c) -> server(c, pl -> {
            RouletteServer.take(pl);
            CaseHold.payNow(pl);
            PendingRewards.skip(pl);
        }));
        r.playToServer(RouletteSpinPayload.TYPE, RouletteSpinPayload.STREAM_CODEC,
                (p, c) -> server(c, pl -> RouletteServer.spin(pl, p.coinStake(), p.fresh())));
        r.playToServer(RouletteTakePayload.TYPE, RouletteTakePayload.STREAM_CODEC,
                (p, c) -> server(c, RouletteServer::take));

        r.playToServer(UpgradeRequestPayload.TYPE, UpgradeRequestPayload.STREAM_CODEC,
                (p, c) -> server(c, pl -> upgrade(pl, p)));

        r.playToServer(CaseOpenPayload.TYPE, CaseOpenPayload.STREAM_CODEC,
                (p, c) -> server(c, pl -> openCase(pl, p.caseId())));

        // Action 0 doubles the held case reward and 1 pays it out; any other value does nothing.
        r.playToServer(DoubleActionPayload.TYPE, DoubleActionPayload.STREAM_CODEC, (p, c) -> server(c, pl -> {
            if (p.action() == 0) CaseHold.doubleUp(pl);
            else if (p.action() == 1) CaseHold.payNow(pl);
        }));

        r.playToServer(SellManyPayload.TYPE, SellManyPayload.STREAM_CODEC,
                (p, c) -> server(c, pl -> sellMany(pl, p.slots())));
        r.playToServer(SellPayload.TYPE, SellPayload.STREAM_CODEC,
                (p, c) -> server(c, pl -> sell(pl, p)));

        r.playToServer(ShopRequestPayload.TYPE, ShopRequestPayload.STREAM_CODEC,
                (p, c) -> server(c, pl -> ShopServer.request(pl, p.paid())));
        r.playToServer(ShopBuyPayload.TYPE, ShopBuyPayload.STREAM_CODEC,
                (p, c) -> server(c, pl -> ShopServer.buy(pl, p.slot())));

        r.playToServer(ContractPayload.TYPE, ContractPayload.STREAM_CODEC,
                (p, c) -> server(c, pl -> ContractServer.run(pl, p.slots())));

        r.playToServer(DuelRequestPayload.TYPE, DuelRequestPayload.STREAM_CODEC,
                (p, c) -> server(c, DuelServer::sendBoard));
        r.playToServer(DuelStartPayload.TYPE, DuelStartPayload.STREAM_CODEC,
                (p, c) -> server(c, pl -> DuelServer.start(
                        pl, p.slot(), p.coins(), p.invSlots(), p.counts())));

        // Only action 0 starts a round with the bet; every other value counts as a cash-out, and
        // the bet field is then unused.
        r.playToServer(RocketActionPayload.TYPE, RocketActionPayload.STREAM_CODEC,
                (p, c) -> server(c, pl -> {
                    if (p.action() == 0) RocketServer.start(pl, p.bet());
                    else RocketServer.cashOut(pl);
                }));

        // The payload's fields are never read; any credit action only resends the player's credit
        // state.
        r.playToServer(CreditActionPayload.TYPE, CreditActionPayload.STREAM_CODEC,
                (p, c) -> server(c, CreditServer::sendState));
        r.playToServer(CasinoSpinPayload.TYPE, CasinoSpinPayload.STREAM_CODEC,
                (p, c) -> server(c, pl -> CasinoServer.spin(pl, p.types(), p.cells(), p.amounts())));
        // Action 3 is a pure state refresh; every other value, unknown ones included, goes to
        // AdServer.action with all fields.
        r.playToServer(AdActionPayload.TYPE, AdActionPayload.STREAM_CODEC,
                (p, c) -> server(c, pl -> {
                    if (p.action() == 3) AdServer.sendState(pl);
                    else AdServer.action(pl, p.action(), p.brand(), p.level(), p.anchor());
                }));

        // Actions 0, 2, 3 and 4 change the skin setup, with 3 and 4 differing only in the last
        // flag; 1 and any other value just resend the skin state.
        r.playToServer(SkinActionPayload.TYPE, SkinActionPayload.STREAM_CODEC,
                (p, c) -> server(c, pl -> {
                    if (p.action() == 0) SkinServer.equip(pl, p.slot(), p.id());
                    else if (p.action() == 2) SkinServer.setWearPos(pl, p.slot(), p.id());
                    else if (p.action() == 3) SkinServer.equipTier(pl, p.slot(), p.id(), false);
                    else if (p.action() == 4) SkinServer.equipTier(pl, p.slot(), p.id(), true);
                    else SkinServer.sendState(pl);
                }));

        r.playToServer(ExtraActionPayload.TYPE, ExtraActionPayload.STREAM_CODEC,
                (p, c) -> server(c, pl -> ExtraDispatch.handle(pl, p)));
        // Client-bound handlers bypass server() and RequestGuard; they only queue the update on
        // the client's main thread.
        r.playToClient(ExtraStatePayload.TYPE, ExtraStatePayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> ClientExtra.set(p)));
        r.playToClient(SkinStatePayload.TYPE, SkinStatePayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> ClientSkins.set(p.owned(), p.equipped())));

        r.playToClient(RocketStatePayload.TYPE, RocketStatePayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> TelmelioClientHandler.onRocketState(p)));
        r.playToClient(CreditStatePayload.TYPE, CreditStatePayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> TelmelioClientHandler.onCreditState(p)));
        r.playToClient(CasinoResultPayload.TYPE, CasinoResultPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> TelmelioClientHandler.onCasinoResult(p)));
        r.playToClient(AdStatePayload.TYPE, AdStatePayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> TelmelioClientHandler.onAdState(p)));
        r.playToClient(UpgradeResultPayload.TYPE, UpgradeResultPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> TelmelioClientHandler.onUpgradeResult(p)));
        r.playToClient(BalancePayload.TYPE, BalancePayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> TelmelioClientHandler.onBalance(p)));
        r.playToClient(CaseResultPayload.TYPE, CaseResultPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> TelmelioClientHandler.onCaseResult(p)));
        r.playToClient(DoubleResultPayload.TYPE, DoubleResultPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> TelmelioClientHandler.onDoubleResult(p)));
        r.playToClient(SellResultPayload.TYPE, SellResultPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> TelmelioClientHandler.onSellResult(p)));
        r.playToClient(RouletteStepPayload.TYPE, RouletteStepPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> TelmelioClientHandler.onRouletteStep(p)));
        r.playToClient(ShopStatePayload.TYPE, ShopStatePayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> TelmelioClientHandler.onShopState(p)));
        r.playToClient(ContractResultPayload.TYPE, ContractResultPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> TelmelioClientHandler.onContractResult(p)));
        r.playToClient(DuelBoardPayload.TYPE, DuelBoardPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> TelmelioClientHandler.onDuelBoard(p)));
        r.playToClient(DuelResultPayload.TYPE, DuelResultPayload.STREAM_CODEC,
                (p, c) -> c.enqueueWork(() -> TelmelioClientHandler.onDuelResult(p)));
    }

    /**
     * Trades part of the held stack plus optional coins for a chance at out copies of the target
     * item, where ItemValues.chance compares the value put in with the value asked for. Every
     * check runs before anything is taken, so a rejected request costs the player nothing.
     */
    private static void upgrade(final ServerPlayer player, final UpgradeRequestPayload req) {
        final ItemStack hand = player.getMainHandItem();
        final Item target = BuiltInRegistries.ITEM.getOptional(req.target()).orElse(null);
        final int in = req.inCount();
        final int out = req.outCount();
        final long add = req.coinAdd();
        // Rejects an unknown or disallowed target, counts below one, an output above the smaller
        // of MAX_OUT and the target's stack size, an empty or non-upgradable hand, a target equal
        // to the held item, more input than held, and a negative or unaffordable coin add.
        if (target == null || !ItemValues.canTarget(target)
                || in < 1 || out < 1
                || out > Math.min(ItemValues.MAX_OUT, target.getDefaultInstance().getMaxStackSize())
                || hand.isEmpty() || !ItemValues.canUpgrade(hand.getItem())
                || hand.getItem() == target || in > hand.getCount() || add < 0
                || add > Coins.get(player)) {
            reject(player);
            return;
        }
        // Добавка коїнів не більша за дозволену для вкладеного предмета (+1 запас).
        if (add > ItemValues.maxCoinAdd(ItemValues.stackValue(hand) * ItemValues.wear(hand) * in) + 1) {
            reject(player);
            return;
        }

        // Вартість вкладеного (зі зносом) плюс коїни проти вартості цілі.
        final double valueIn = ItemValues.stackValue(hand) * ItemValues.wear(hand) * in + add;
        final double valueOut = ItemValues.unitValue(target) * out;
        final double chance = ItemValues.chance(valueIn, valueOut);
        // A chance below MIN_CHANCE is refused here, before any item or coin is taken.
        if (chance < ItemValues.MIN_CHANCE) {
            reject(player);
            return;
        }
        double roll = player.getRandom().nextDouble();
        // nextDouble is below 1, so scaling by chance * 0.98 leaves the roll below chance whenever
        // chance is positive, and the upgrade wins. Example: chance 0.1 and a raw roll of 0.9 give
        // 0.9 * 0.1 * 0.98 = 0.0882, which is below 0.1.
        if (GodServer.win(player)) roll = roll * chance * 0.98;
        final boolean win = roll < chance;

        // Coins are spent only after the roll. Spend can still fail, and a failure rejects before
        // the hand is shrunk, so neither coins nor items are lost.
        if (add > 0 && !Coins.spend(player, add)) {
            reject(player);
            return;
        }
        // The input items are consumed on both a win and a loss.
        hand.shrink(in);
        if (win) {
            // A win parks the target in PendingRewards, to be given after a delay chosen by speed.
            // floorMod wraps any speed into 0..2: speed 4 gives index 1 (55 ticks), and speed -1
            // gives index 2 (31 ticks). A loss schedules nothing.
            PendingRewards.addAnim(player, UPGRADE_DELAYS[Math.floorMod(req.speed(), UPGRADE_DELAYS.length)],
                    p -> Give.give(p, new ItemStack(target), out));
        }
        // Status 1 means a win and 0 a loss. The roll sent is the possibly scaled one, narrowed to
        // float.
        PacketDistributor.sendToPlayer(player, new UpgradeResultPayload(
                win ? 1 : 0, (float) roll, (float) chance));
        UpgradeAudio.start(player, win, req.speed());
    }

    /** Відкрити кейс: ваучер або коїни за ціною кейса. */
    private static void openCase(final ServerPlayer player, final int id) {
        final CaseDefs.Def def = CaseDefs.get(id);
        // The short-circuit || tries Vouchers.spend first and charges coins only when no voucher
        // was used. An unknown case id spends nothing, and any failure answers with status 1 and
        // an empty stack.
        if (def == null || !(Vouchers.spend(player, id) || Coins.spend(player, def.price()))) {
            PacketDistributor.sendToPlayer(player, new CaseResultPayload(
                    1, id, ItemStack.EMPTY, 0));
            return;
        }
        final var res = godRoll(player, def);
        // The result is held in CaseHold for CASE_DELAY ticks rather than given now, while the
        // client gets the rolled stack and coins at once.
        CaseHold.create(player, res, CASE_DELAY);
        // Quest progress is advanced by one only after a case was actually paid for and rolled.
        QuestServer.progress(player, 4, 1);
        PacketDistributor.sendToPlayer(player, new CaseResultPayload(
                0, id, res.stack(), res.coins()));
    }

    /** Ролл кейса; з прапорцем без дублів перекручує, поки випадає вже наявний скін (до 64 спроб). */
    private static CaseDefs.Result godRoll(final ServerPlayer player, final CaseDefs.Def def) {
        final var acc = player.level().registryAccess();
        final boolean legend = GodServer.on(player, GodServer.LEGEND); // кожен кейс — найрідкісніший результат
        final boolean noDupe = GodServer.on(player, GodServer.NODUPE);
        // The legend flag affects only this first roll; rerolls below always use the regular
        // CaseDefs.roll.
        var res = legend
                ? CaseDefs.rollRarest(def, player.getRandom(), acc)
                : CaseDefs.roll(def, player.getRandom(), acc);
        if (!noDupe) return res;
        final Set<String> owned = SkinServer.owned(player);
        // A result that is not a cosmetic is accepted at once. After 64 rerolls the last result is
        // returned, even if that skin is already owned.
        for (int i = 0; i < 64; i++) {
            var cos = Cosmetics.of(res.stack());
            if (cos == null || !owned.contains(cos.id())) return res;
            res = CaseDefs.roll(def, player.getRandom(), acc);
        }
        return res;
    }

    private static void reject(ServerPlayer player) {
        // Status 2 marks a rejection, with roll and chance left at zero.
        PacketDistributor.sendToPlayer(player, new UpgradeResultPayload(2, 0, 0));
    }

    /** Продати купу одним пакетом: сума слотів, бустер ×2 — раз на всю купу. */
    private static void sellMany(ServerPlayer player, List<Integer> slots) {
        Inventory inv = player.getInventory();
        // seen makes a slot listed twice sell only once; slots outside the 36 main inventory slots
        // are ignored.
        Set<Integer> seen = new HashSet<>();
        long total = 0;
        for (int slot : slots) {
            if (slot < 0 || slot >= 36 || !seen.add(slot)) continue;
            ItemStack st = inv.getItem(slot);
            int price = st.isEmpty() ? 0 : ItemValues.sellPrice(st, st.getCount());
            // A stack with no sale price is left untouched, while each sold stack is emptied in
            // full.
            if (price < 1) continue;
            st.shrink(st.getCount());
            total += price;
        }
        // Example: slots priced 30 and 50 give a total of 80. With SELL2 the player gets 160
        // coins, but the client is still told 80. An empty list adds nothing and reports 0.
        if (total > 0) Coins.add(player, GodServer.on(player, GodServer.SELL2) ? total * 2 : total);
        // The clamp keeps a large long total from wrapping when it is cast to int.
        PacketDistributor.sendToPlayer(
                player, new SellResultPayload((int) Math.min(Integer.MAX_VALUE, total)));
    }

    /** Sell one inventory slot (partial stack supported). */
    private static void sell(final ServerPlayer player, final SellPayload req) {
        Inventory inv = player.getInventory();
        int slot = req.slot();
        int count = req.count();
        // Тільки головний інвентар (36 слотів): броню/офхенд не продають.
        if (slot < 0 || slot >= 36) {
            PacketDistributor.sendToPlayer(player, new SellResultPayload(0));
            return;
        }
        ItemStack st = inv.getItem(slot);
        // A count below one or above the stack size prices at zero and is refused with nothing
        // changed.
        int price = count < 1 || count > st.getCount() ? 0 : ItemValues.sellPrice(st, count);
        if (price < 1) {
            PacketDistributor.sendToPlayer(player, new SellResultPayload(0));
            return;
        }
        st.shrink(count);
        // 2L widens to long before doubling, so a large int price cannot overflow. The price
        // reported to the client stays undoubled.
        Coins.add(player, GodServer.on(player, GodServer.SELL2) ? price * 2L : price);
        PacketDistributor.sendToPlayer(player, new SellResultPayload(price));
    }

}
