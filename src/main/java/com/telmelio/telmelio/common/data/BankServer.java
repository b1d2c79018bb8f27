package com.telmelio.telmelio.common.data;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

/** Bank history built from balance deltas, and the bank screen state. */
public final class BankServer {

    private BankServer() {}

    public static final int FEATURE = 13;

    private static final String HIST = "telmelio_bank_hist";
    private static final int KEEP = 60;
    private static final int MAX_PLAYERS = 100;

    // Caller class simple name → history label; string keys rather than class references.
    private static final java.util.Map<String, String> CAT = java.util.Map.ofEntries(
            java.util.Map.entry("RouletteServer", "Roulette"),
            java.util.Map.entry("CasinoServer",   "Casino"),
            java.util.Map.entry("RocketServer",   "Rocket"),
            java.util.Map.entry("DuelServer",     "Duels"),
            java.util.Map.entry("ChessServer",    "Chess"),
            java.util.Map.entry("ShopServer",     "Shop"),
            java.util.Map.entry("MarketServer",   "Market"),
            java.util.Map.entry("CreditServer",   "Credit"),
            java.util.Map.entry("MailServer",     "Mail"),
            java.util.Map.entry("QuestServer",    "Quests"),
            java.util.Map.entry("AdServer",       "Banners"),
            java.util.Map.entry("SkinServer",     "Skins"),
            java.util.Map.entry("CaseHold",       "Cases"),
            java.util.Map.entry("EnchantServer",  "Enchanting"),
            java.util.Map.entry("ContractServer", "Contracts"),
            java.util.Map.entry("ShulkerServer",  "Shulker auction"),
            java.util.Map.entry("GodServer",      "Admin"),
            java.util.Map.entry("PendingRewards", "Winnings"),
            java.util.Map.entry("ModNetwork",     "Upgrade / cases / sell"),
            java.util.Map.entry("CoinEvents",      "Rewards"));

    /** The first stack frame belonging to our code that is not Coins or BankServer. */
    private static String reason() {
        // The first com.telmelio frame that is not Coins or BankServer is the caller used for the
        // label. With none, the empty string maps to "Other".
        String cls = StackWalker.getInstance()
                .walk(st -> st.map(StackWalker.StackFrame::getClassName)
                        .filter(n -> n.startsWith("com.telmelio") && !n.endsWith(".Coins") && !n.endsWith(".BankServer"))
                        .findFirst().orElse(""));
        int d = cls.lastIndexOf('.');
        String simple = d >= 0 ? cls.substring(d + 1) : cls;
        int in = simple.indexOf('$');
        // Inner and lambda classes such as Foo$1 are cut back to the outer name so they match CAT.
        if (in >= 0) simple = simple.substring(0, in);
        return CAT.getOrDefault(simple, "Other");
    }

    /** When set, used as the label instead of the caller-derived one. */
    static String note;

    /**
     * Zero deltas are not logged. Logging is meant to follow every balance change, so it must not
     * throw.
     */
    static void log(ServerPlayer p, long delta, long bal) {
        if (delta == 0) return;
        try {
            String why = note != null ? note : reason();
            var pd = p.getPersistentData();
            ListTag l = pd.getListOrEmpty(HIST);
            long now = System.currentTimeMillis();
            // same cause and sign within 3 seconds — merged into the last line
            if (!l.isEmpty()) {
                var last = l.getCompoundOrEmpty(l.size() - 1);
                // The label is compared before it is cut to 40 characters, so a longer label never
                // merges with its stored copy.
                if (last.getStringOr("r", "").equals(why) && now - last.getLongOr("t", 0) < 3000
                        && Long.signum(last.getLongOr("d", 0)) == Long.signum(delta)) {
                    last.putLong("d", last.getLongOr("d", 0) + delta);
                    last.putLong("b", bal);
                    last.putLong("t", now);
                    pd.put(HIST, l);
                    return;
                }
            }
            var c = new CompoundTag();
            c.putLong("t", now);
            c.putLong("d", delta);
            c.putLong("b", bal);
            // Labels are capped at 40 characters.
            c.putString("r", why.length() > 40 ? why.substring(0, 40) : why);
            l.add(c);
            while (l.size() > KEEP) l.remove(0);
            pd.put(HIST, l);
        } catch (RuntimeException ignored) {
            // History logging must never break a balance change.
        }
    }

    /** Action 1 sends money to the recipient; every action resends the bank state. */
    public static void action(ServerPlayer p, int action, int amount, String recipient) {
        if (action == 1 && recipient != null && !recipient.isBlank() && amount > 0)
            MailServer.transfer(p, recipient.trim(), amount);
        send(p);
    }

    public static void send(ServerPlayer p) {
        ListTag l = p.getPersistentData().getListOrEmpty(HIST);
        List<String> strs = new java.util.ArrayList<>();
        // The layout is fixed: entries 0–2 are balance, collectable and debt, then nh history
        // lines with the newest first, then np names. The client splits them using nh and np.
        strs.add(Long.toString(Coins.get(p)));
        strs.add(Long.toString(Coins.collect(p)));
        // outstanding loan debt
        strs.add(Long.toString(CreditServer.totalDebt(p)));
        int nh = 0;
        for (int i = l.size() - 1; i >= 0; i--) {
            var c = l.getCompoundOrEmpty(i);
            strs.add(c.getLongOr("t", 0) + "|" + c.getLongOr("d", 0) + "|" + c.getLongOr("b", 0)
                    + "|" + c.getStringOr("r", "").replace('|', '/'));
            nh++;
        }
        int np = 0;
        for (var o : p.level().getServer().getPlayerList().getPlayers()) {
            if (o != p && np < MAX_PLAYERS) { strs.add(o.getGameProfile().name()); np++; }
        }
        for (String npc : MailServer.npcRecipients(p)) {
            // Searches only the name section, so an NPC already listed, for example one named like
            // an online player, is not added twice. The MAX_PLAYERS cap covers players and NPCs
            // together.
            if (np >= MAX_PLAYERS || strs.subList(3 + nh, strs.size()).contains(npc)) continue;
            strs.add(npc); np++;
        }
        // remaining lock time in seconds
        int lock = Coins.locked(p)
                ? (int) Math.min(Integer.MAX_VALUE, Coins.lockLeft(p) / 20)
                : 0;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new com.telmelio.telmelio.common.network.ExtraStatePayload(FEATURE,
                        java.util.List.of(nh, np, lock), strs, java.util.List.of()));
    }
}
