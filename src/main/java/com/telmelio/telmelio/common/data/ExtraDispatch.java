/*
 * Routes one incoming extra-action payload to the server feature picked by its feature number,
 * handing on the action code and the a, b and s fields in the order and subset each handler takes.
 * Features 0, 1 and 3 treat action 0 as a request for current state and any other action as an
 * operation; unknown feature numbers are ignored.
 */
package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.network.ExtraActionPayload;

import net.minecraft.server.level.ServerPlayer;

/** routes extra feature payloads by feature id. */
public final class ExtraDispatch {
    private ExtraDispatch() {
    }

    public static void handle(ServerPlayer sp, ExtraActionPayload p) {
        switch (p.feature()) {
            case 0 -> {
                if (p.action() == 0) {
                    QuestServer.send(sp);
                } else {
                    // Quest actions take b, while shulker actions below take a; the field used
                    // differs per feature.
                    QuestServer.action(sp, p.action(), p.b());
                }
            }
            case 1 -> {
                if (p.action() == 0) {
                    ShulkerServer.send(sp);
                } else {
                    ShulkerServer.action(sp, p.action(), p.a());
                }
            }
            case 2 -> MailServer.action(sp, p.action(), p.b(), p.a(), p.s());
            case 3 -> {
                if (p.action() == 0) {
                    MarketServer.send(sp);
                } else {
                    // In AI mode s is recorded as the sender's language before the market action
                    // runs.
                    if (MailServer.aiMode()) {
                        MailServer.rememberLanguage(sp, p.s());
                    }
                    MarketServer.action(sp, p.action(), p.b(), p.a());
                }
            }
            case 4 -> {
                switch (p.action()) {
                    case 10 -> CreditServer.propose(sp, p.b(), p.a());
                    case 11 -> CreditServer.accept(sp, p.b());
                    case 12 -> CreditServer.decline(sp, p.b());
                    case 13 -> CreditServer.payInstallment(sp, p.b(), p.a());
                    // Any action outside 10 to 13 only resends the credit negotiation state.
                    default -> CreditServer.sendNeg(sp);
                }
            }
            case 9 -> PendingRewards.skip(sp);
            case 10 -> GodServer.action(sp, p.action(), p.a(), p.s());
            case 11 -> EnchantServer.action(sp, p.action(), p.a(), p.b());
            case 12 -> ChessServer.action(sp, p.action(), p.a(), p.b(), p.s());
            case 13 -> BankServer.action(sp, p.action(), p.a(), p.s());
            case 14 -> DuelPvpServer.action(sp, p.action(), p.a(), p.b(), p.s());
            default -> {
            }
        }
    }
}
