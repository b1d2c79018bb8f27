package com.telmelio.telmelio.common.data;

import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.network.CreditStatePayload;
import com.telmelio.telmelio.common.network.ExtraStatePayload;
import com.telmelio.telmelio.common.value.Econ;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.PlayerMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Bank loans: negotiation, interest, installments and default.
 *
 * <p>Each bank decides how much it lends from a per-day limit that depends on the
 * player's credit score, total debt and a daily mood. Only one loan per bank at once.
 * A loan repaid on time improves the credit score, a default ruins the credit history for good.
 *
 * <p>Interest accrues by {@link Econ#BANK_RATE} every game day. Overdue: inventory, ender
 * chest and containers around the respawn point and the world spawn are cleared, and debt
 * plus a fine is taken from the balance; whatever is left goes to debt collectors.
 */
public final class CreditServer {

	private CreditServer() {
	}

	private static final String HIST = "telmelio_credit";

	public static boolean isDefaulter(ServerPlayer p) {
		return hist(p).getIntOr("defaults", 0) > 0;
	}

	private static CompoundTag hist(ServerPlayer p) {
		// Writes the compound back so later puts on it persist, even when the player had no
		// history yet.
		var t = p.getPersistentData().getCompoundOrEmpty(HIST);
		p.getPersistentData().put(HIST, t);
		return t;
	}

	/** Credit score: grows with each loan repaid on time, falls with each default; kept within 0.3..3.0. */
	public static double trust(ServerPlayer p) {
		CompoundTag h = hist(p);
		// Example: 2 on-time repayments and no default give 1.0 + 0.7 = 1.7; one default with no
		// repayment gives 0.0, clamped to 0.3.
		return Math.max(0.3, Math.min(3.0, 1.0 + 0.35 * h.getIntOr("repaid", 0)
				- 1.0 * h.getIntOr("defaults", 0)));
	}

	/**
	 * Whether the player defaulted on a loan from this bank.
	 * The bank you defaulted with will never agree again.
	 */
	private static boolean burned(ServerPlayer p, int bank) {
		// Bit n of "burned" marks bank n; a bank index of 32 or more would shift modulo 32 and
		// alias a lower bank.
		return ((hist(p).getIntOr("burned", 0) >> bank) & 1) != 0;
	}

	/**
	 * After the first default every bank refuses to lend forever — unlike {@link #burned},
	 * which concerns a single bank.
	 */
	private static boolean banned(ServerPlayer p) {
		return hist(p).getIntOr("defaults", 0) >= 1;
	}

	/** The fine for a default: proportional to the debt, but not less than the bound. */
	private static long penalty(long owed) {
		// Example at rate 1.0 with a minimum of 2500: owed 1000 gives a fine of 2500, and owed
		// 4000 gives 4000.
		return Math.max(PENALTY_MIN, Math.round(owed * PENALTY_RATE));
	}

	private static double PENALTY_RATE = GameplayConfig.number("CreditServer.PENALTY_RATE", 1.0);

	private static long PENALTY_MIN = (long) GameplayConfig.number("CreditServer.PENALTY_MIN", 2500.0);
	private static final int SEIZE_HALF = 8;

	// ── data ─────────────────────────────────────────────────────────────────

	private static final String KEY = "telmelio_loans";
	private static long MAX_TOTAL_DEBT = (long) GameplayConfig.number("CreditServer.MAX_TOTAL_DEBT", 60000.0);

	/** Ticks to wait between installments. */
	public static long PAY_COOLDOWN = (long) GameplayConfig.number("CreditServer.PAY_COOLDOWN", 3000.0);

	private static ListTag raw(ServerPlayer p) {
		CompoundTag root = p.getPersistentData();
		if (!root.contains(KEY)) {
			root.put(KEY, new ListTag());
		}
		return root.getListOrEmpty(KEY);
	}

	/** Accrues daily compound interest up to today's game day. */
	private static void accrue(ServerPlayer p, long today) {
		ListTag l = raw(p);
		for (int i = 0; i < l.size(); i++) {
			CompoundTag c = l.getCompoundOrEmpty(i);
			long last = c.getLongOr("last", 0L);
			// A loan accrues at most once per game day. "last" moves to today, so calling this
			// again on the same day changes nothing.
			if (today > last) {
				double owed = c.getDoubleOr("owed", 0.0)
						* Math.pow(1.0 + Econ.BANK_RATE[c.getIntOr("bank", 0)], today - last);
				// Caps the debt so repeated compounding cannot grow without limit; totalDebt and
				// the ceil to long stay in range.
				c.putDouble("owed", Math.min(owed, 4.0e9));
				c.putLong("last", today);
			}
		}
	}

	/** Overdue loans are removed and their debt is seized. */
	private static void checkDefaults(ServerPlayer p, long today) {
		ListTag l = raw(p);
		// Every overdue loan is seized separately, so two overdue loans clear the inventory twice
		// and each adds its own fine and default.
		for (int i = l.size() - 1; i >= 0; i--) {
			CompoundTag c = l.getCompoundOrEmpty(i);
			if (today >= c.getLongOr("due", 0L)) {
				double owed = c.getDoubleOr("owed", 0.0);
				int bank = c.getIntOr("bank", 0);
				// Removes the loan before seizing, and the loop walks backwards so that removing
				// index i never skips the next loan.
				l.remove(i);
				seize(p, Math.round(Math.ceil(owed)), bank);
			}
		}
	}

	private static void seize(ServerPlayer p, long owed, int bank) {
		p.getInventory().clearContent();
		p.getEnderChestInventory().clearContent();
		CompoundTag h = hist(p);
		int defaults = h.getIntOr("defaults", 0) + 1;
		h.putInt("defaults", defaults);
		h.putInt("burned", h.getIntOr("burned", 0) | (1 << bank));
		// A default drops any timed blacklist. From here on banned() refuses every bank for good,
		// so a countdown would add nothing.
		h.remove("black");
		int emptied = seizeContainers(p);
		// Penalty: debt + fine. Whatever the balance can't cover goes to debt collectors.
		long fine = penalty(owed);
		// Caps the total so debt plus fine cannot overflow a long, for example with a large
		// configured PENALTY_RATE.
		long total = Math.min(1_000_000_000_000_000_000L, owed + fine);
		long bal = Coins.get(p);
		long taken = Math.min(bal, total);
		Coins.set(p, bal - taken);
		long rest = total - taken;
		if (rest > 0L) {
			Coins.addCollect(p, rest);
		}
		String bname = Econ.BANK_NAME[bank];
		p.sendSystemMessage(Component.translatable("[%s] Loan overdue! Your inventory, ender chest and %s containers around your spawn were seized.", bname, emptied).withStyle(s -> s.withColor(0xFF5555)));
		p.sendSystemMessage(Component.translatable("Penalty for non-payment: debt %s + fine %s = %s coins. %s coins were taken from your balance.", owed, fine, total, taken).withStyle(s -> s.withColor(0xFF5555)));
		if (rest > 0L) {
			p.sendSystemMessage(Component.translatable("Debt collectors will take 50%% of your income until %s coins are paid.", rest).withStyle(s -> s.withColor(0xFF8855)));
		}
		// After the first default, all banks refuse forever.
		p.sendSystemMessage(Component.translatable("Your credit history is ruined: no bank will ever lend to you again.").withStyle(s -> s.withColor(0xFF5555)));
		NEG.remove(p.getUUID());
		AdServer.onDefault(p);
	}

	/** Clears containers around the player's respawn point and the overworld spawn. */
	private static int seizeContainers(ServerPlayer p) {
		Set<String> seen = new HashSet<>();
		int emptied = 0;
		BlockPos bed = p.getRespawnConfig() == null ? null : p.getRespawnConfig().respawnData().pos();
		if (bed != null) {
			ServerLevel lvl = p.level().getServer().getLevel(
					ServerPlayer.RespawnConfig.getDimensionOrDefault(p.getRespawnConfig()));
			if (lvl != null) {
				emptied += seizeArea(lvl, bed, seen);
			}
		}
		ServerLevel ow = p.level().getServer().overworld();
		// The world spawn area is always seized, even when the player has no respawn point.
		emptied += seizeArea(ow, ow.getLevelData().getRespawnData().pos(), seen);
		return emptied;
	}

	/** Container blocks and container entities in a square SEIZE_HALF around the center. */
	private static int seizeArea(ServerLevel lvl, BlockPos center, Set<String> seen) {
		int emptied = 0;
		int x0 = center.getX() - SEIZE_HALF;
		int x1 = center.getX() + SEIZE_HALF;
		int z0 = center.getZ() - SEIZE_HALF;
		int z1 = center.getZ() + SEIZE_HALF;
		String dim = lvl.dimension().identifier().toString();
		// Only chunks holding the half-open square [x0, x1) are loaded. (x1 - 1) >> 4 stops an
		// extra chunk being loaded when x1 sits on a chunk edge.
		for (int cx = x0 >> 4; cx <= (x1 - 1) >> 4; cx++) {
			for (int cz = z0 >> 4; cz <= (z1 - 1) >> 4; cz++) {
				LevelChunk ch = lvl.getChunk(cx, cz);
				// Iterates over a copy, because emptying a block may change the chunk's
				// block-entity map during the loop.
				for (BlockPos bp : new ArrayList<>(ch.getBlockEntities().keySet())) {
					if (bp.getX() < x0 || bp.getX() >= x1 || bp.getZ() < z0 || bp.getZ() >= z1
							|| !seen.add(dim + bp.asLong())) {
						continue;
					}
					BlockEntity be = lvl.getBlockEntity(bp);
					if (be != null && emptyBlock(lvl, bp, be)) {
						be.setChanged();
						lvl.sendBlockUpdated(bp, be.getBlockState(), be.getBlockState(), 3);
						emptied++;
					}
				}
			}
		}
		AABB box = new AABB(x0, lvl.getMinY(), z0, x1, lvl.getMaxY(), z1);
		// Picks up container entities such as chest carts over the full build height of the
		// square.
		for (Entity e : lvl.getEntities((Entity) null, box, c -> c instanceof Container)) {
			Container c = (Container) e;
			if (!c.isEmpty()) {
				c.clearContent();
				emptied++;
			}
		}
		return emptied;
	}

	/** Empties a block: vanilla container and/or item capability. */
	private static boolean emptyBlock(ServerLevel lvl, BlockPos bp, BlockEntity be) {
		boolean took = false;
		if (be instanceof Container c && !c.isEmpty()) {
			c.clearContent();
			took = true;
		}
		ResourceHandler<ItemResource> ih =
				lvl.getCapability(Capabilities.Item.BLOCK, bp, be.getBlockState(), be, null);
		if (ih != null) {
			try (Transaction tx = Transaction.openRoot()) {
				// Slots past 4096, and more than 64 extractions per slot, are skipped so an odd
				// handler cannot keep the loop running forever.
				for (int i = 0; i < Math.min(ih.size(), 4096); i++) {
					for (int guard = 0; guard < 64 && ih.getAmountAsLong(i) > 0L; guard++) {
						int removed = ih.extract(i, ih.getResource(i), Integer.MAX_VALUE, tx);
						if (removed <= 0) {
							break;
						}
						took = true;
					}
				}
				// A single committed root transaction covers every extraction from this block.
				tx.commit();
			}
		}
		return took;
	}

	/** Total debt over all loans, rounded up. */
	public static long totalDebt(ServerPlayer p) {
		ListTag l = raw(p);
		double sum = 0.0;
		for (int i = 0; i < l.size(); i++) {
			sum += l.getCompoundOrEmpty(i).getDoubleOr("owed", 0.0);
		}
		return Math.round(Math.ceil(sum));
	}

	public static void sendState(ServerPlayer p) {
		long today = Econ.today(p.level().getServer());
		accrue(p, today);
		ListTag l = raw(p);
		List<Integer> banks = new ArrayList<>();
		List<Long> owed = new ArrayList<>();
		List<Integer> days = new ArrayList<>();
		// The payload carries at most 8 loans.
		for (int i = 0; i < l.size() && i < 8; i++) {
			CompoundTag c = l.getCompoundOrEmpty(i);
			banks.add(c.getIntOr("bank", 0));
			owed.add((long) Math.ceil(c.getDoubleOr("owed", 0.0)));
			// Days left never drop below 0, including on the due day itself.
			days.add((int) Math.max(0, c.getLongOr("due", 0L) - today));
		}
		PacketDistributor.sendToPlayer(p, new CreditStatePayload(banks, owed, days));
	}

	// ── actions ──────────────────────────────────────────────────────────────

	private static void borrow(ServerPlayer p, int bank, long amount) {
		long today = Econ.today(p.level().getServer());
		accrue(p, today);
		ListTag l = raw(p);
		boolean has = false;
		for (int i = 0; i < l.size(); i++) {
			if (l.getCompoundOrEmpty(i).getIntOr("bank", 0) == bank) {
				has = true;
			}
		}
		// Refuses a second loan from the same bank, and any loan that would take total debt past
		// MAX_TOTAL_DEBT or the balance past the coin cap.
		if (bank < 0 || bank >= Econ.BANK_NAME.length || has
				|| amount < Econ.CREDIT_MIN || amount > Econ.BANK_MAX[bank]
				|| totalDebt(p) + amount > MAX_TOTAL_DEBT
				|| Coins.get(p) + amount > Coins.MAX) {
			sendState(p);
			return;
		}
		CompoundTag c = new CompoundTag();
		c.putInt("bank", bank);
		c.putDouble("owed", amount);       // the current debt under interest
		c.putDouble("principal", amount);  // the borrowed sum — the installment maximum is based on it
		c.putLong("nextPay", 0L);          // no payment cooldown yet
		c.putLong("last", today);
		// Due day counts from today. On that day checkDefaults treats the loan as overdue, because
		// its test is today >= due.
		c.putLong("due", today + Econ.creditDays(bank));
		c.putLong("start", today);
		l.add(c);
		Coins.add(p, amount);
		sendState(p);
	}

	private static void repay(ServerPlayer p, int bank, long amount) {
		long today = Econ.today(p.level().getServer());
		accrue(p, today);
		ListTag l = raw(p);
		for (int i = 0; i < l.size(); i++) {
			CompoundTag c = l.getCompoundOrEmpty(i);
			if (c.getIntOr("bank", 0) != bank) {
				continue;
			}
			long owedCeil = (long) Math.ceil(c.getDoubleOr("owed", 0.0));
			// Pays no more than the request, the debt rounded up, or the balance.
			long pay = Math.min(amount, Math.min(owedCeil, Coins.get(p)));
			if (pay >= 1L && Coins.spend(p, pay)) {
				double left = c.getDoubleOr("owed", 0.0) - pay;
				// Treats less than half a coin left as repaid, since amounts are shown rounded up.
				if (left < 0.5) {
					l.remove(i);
				} else {
					c.putDouble("owed", left);
				}
			}
			break;
		}
		sendState(p);
	}

	// ── negotiation with the bank ─────────────────────────────────────────────

	/** Negotiation with one bank: status 0=none / 1=ready / 2=counter / 3=denied. */
	private static final class Neg {
		int status;
		int proposed;
		int offer;
		int attempts;
		String msg = "";
	}

	private static final Map<UUID, Map<Integer, Neg>> NEG = new HashMap<>();

	private static Neg neg(ServerPlayer p, int bank) {
		return NEG.computeIfAbsent(p.getUUID(), k -> new HashMap<>())
				.computeIfAbsent(bank, k -> new Neg());
	}

	public static void forget(ServerPlayer p) {
		NEG.remove(p.getUUID());
	}

	/**
	 * Whether the bank refuses to talk: permanent ban, an earlier default with this bank,
	 * a blacklist, unpaid debt collectors or a refusal earlier today.
	 */
	private static boolean bankLocked(ServerPlayer p, int bank, long today) {
		return banned(p) || burned(p, bank) || blacklistDays(p, today) > 0L || Coins.collect(p) > 0L
				|| p.getPersistentData().getCompoundOrEmpty("telmelio_bank_lock").getLongOr("b" + bank, 0L) > today;
	}

	private static long blacklistDays(ServerPlayer p, long today) {
		return Math.max(0L, hist(p).getLongOr("black", 0L) - today);
	}

	/**
	 * Personal lending limit of one bank for one game day: the bank's ceiling scaled by
	 * a daily mood, the player's current debt and credit score, rounded to 50.
	 */
	private static long limit(ServerPlayer p, int bank, long today) {
		// Seeded by player, day and bank, so the limit stays fixed for one bank during one day and
		// asking again cannot change it.
		RandomSource r = RandomSource.create(p.getUUID().getLeastSignificantBits()
				^ (today * 31L + bank * 7919L));
		double mood = 0.45 + r.nextDouble() * 0.55;
		// Debt scales the limit down to no less than 0.2. Debt of 30000 out of 60000 gives 0.5.
		double debt = Math.max(0.2, 1.0 - (double) totalDebt(p) / MAX_TOTAL_DEBT);
		// Credit score halved: a score of 2.0 counts at full weight.
		double t = trust(p) / 2.0;
		// Example: BANK_MAX 10000, mood 0.8, debt factor 1.0 and score 2.0 (t = 1.0) give 8000.
		// The result is rounded to 50, at least 200 and at most 1.5 × BANK_MAX.
		return Math.max(200L, Math.round(Math.min(1.5 * Econ.BANK_MAX[bank], Econ.BANK_MAX[bank] * mood * debt * t) / 50.0) * 50L);
	}

	private static boolean hasLoan(ServerPlayer p, int bank) {
		ListTag l = raw(p);
		for (int i = 0; i < l.size(); i++) {
			if (l.getCompoundOrEmpty(i).getIntOr("bank", 0) == bank) {
				return true;
			}
		}
		return false;
	}

	/** The player names a sum; the bank approves, makes a counter offer or refuses. */
	public static void propose(ServerPlayer p, int bank, long amount) {
		long today = Econ.today(p.level().getServer());
		accrue(p, today);
		if (bank < 0 || bank >= Econ.BANK_NAME.length || hasLoan(p, bank)) {
			sendNeg(p);
			return;
		}
		Neg n = neg(p, bank);
		// GodServer.CREDIT: any sum is approved as asked.
		if (GodServer.on(p, GodServer.CREDIT) && amount >= 1L && amount <= Integer.MAX_VALUE) {
			n.status = 1;
			n.offer = (int) amount;
			n.msg = Tr.enc("Approved! Take your %s coins.", amount);
			sendNeg(p);
			return;
		}
		if (bankLocked(p, bank, today) || amount < Econ.CREDIT_MIN || amount > Econ.BANK_MAX[bank]) {
			n.status = 3;
			n.msg = banned(p)
					? Tr.enc("Your credit history is ruined: no bank will ever lend to you again.")
					: burned(p, bank) ? Tr.enc("You did not pay us back last time. We will never lend to you again.")
					: Coins.collect(p) > 0L ? Tr.enc("You still owe debt collectors. No bank will lend to you.")
					: blacklistDays(p, today) > 0L
							? Tr.enc("Your credit history is ruined. Come back in %s game day(s).", blacklistDays(p, today))
					: bankLocked(p, bank, today) ? Tr.enc("We have nothing more to say to you today.")
					: Tr.enc("Our limits are %s to %s.", Econ.CREDIT_MIN, Econ.BANK_MAX[bank]);
			sendNeg(p);
			return;
		}
		n.attempts++;
		n.proposed = (int) amount;
		long lim = limit(p, bank, today);
		double ratio = (double) amount / lim;
		RandomSource r = p.getRandom();
		// From the fourth request onwards, any ask above 70% of the limit is refused outright.
		if (n.attempts > 3 && ratio > 0.7) {
			deny(p, bank, n, today);
		} else if (ratio <= 0.7 || (ratio <= 1.0
				&& r.nextDouble() < GameplayConfig.probability("CreditServer.randomThreshold01", 0.55))) {
			n.status = 1;
			n.offer = (int) amount;
			n.msg = Tr.enc("Approved! %s coins at %s%% per game day. Sign?", amount, String.format(Locale.ROOT, "%.1f", Econ.BANK_RATE[bank] * 100.0));
		} else if (ratio <= 1.0 || r.nextDouble() < GameplayConfig.probability("CreditServer.randomThreshold02", 0.75)) {
			// Example with a limit of 4000 and an ask within the limit: the counter offer is 3000.
			// Asks over the limit get a random 60–90% of the limit, rounded to 50.
			long offer = Math.max(Econ.CREDIT_MIN, Math.round(lim * (ratio <= 1.0 ? 0.75 : 0.6 + r.nextDouble() * 0.3) / 50.0) * 50L);
			n.status = 2;
			// A counter offer never goes above the sum that was asked for.
			n.offer = (int) Math.min(offer, amount);
			n.msg = Tr.enc("%s is too risky for us. We can offer %s. Take it or name another sum.", amount, n.offer);
		} else {
			deny(p, bank, n, today);
		}
		sendNeg(p);
	}

	private static void deny(ServerPlayer p, int bank, Neg n, long today) {
		n.status = 3;
		n.offer = 0;
		n.msg = Tr.enc("No deal. Come back tomorrow.");
		CompoundTag lock = p.getPersistentData().getCompoundOrEmpty("telmelio_bank_lock");
		// Locks the bank until the next game day; bankLocked uses a strict > today.
		lock.putLong("b" + bank, today + 1);
		p.getPersistentData().put("telmelio_bank_lock", lock);
	}

	/** Takes the bank's current offer. */
	public static void accept(ServerPlayer p, int bank) {
		Neg n = neg(p, bank);
		if ((n.status == 1 || n.status == 2) && n.offer >= Econ.CREDIT_MIN && !hasLoan(p, bank)) {
			borrow(p, bank, n.offer);
			// borrow may refuse silently, so the loan's presence is the only sign that signing
			// went through.
			if (hasLoan(p, bank)) { // the loan is signed — negotiation is closed
				// getOrDefault with a new map keeps a player who has no entry out of NEG.
				NEG.getOrDefault(p.getUUID(), new HashMap<>()).remove(bank);
				PlayerMessages.display(p, Component.translatable("Loan signed: %s coins from %s", n.offer, Econ.BANK_NAME[bank]), true);
			}
		}
		sendState(p);
		sendNeg(p);
	}

	/** Refuse the offer — negotiation can still be started again. */
	public static void decline(ServerPlayer p, int bank) {
		NEG.getOrDefault(p.getUUID(), new HashMap<>()).remove(bank);
		sendNeg(p);
	}

	// ── installments ───────────────────────────────────────────────────────────

	/**
	 * Installment range for a loan: at least a quarter of the debt (but not less than 100)
	 * and at most half of the borrowed sum; both capped by the debt itself.
	 */
	private static long[] payRange(CompoundTag c) {
		long owed = (long) Math.ceil(c.getDoubleOr("owed", 0.0));
		// Loans with no "principal" key fall back to the current debt.
		long principal = (long) Math.ceil(c.contains("principal")
				? c.getDoubleOr("principal", 0.0) : c.getDoubleOr("owed", 0.0));
		// Example: owed 1000 and principal 1000 give a range of 250 to 500. With owed 80 the range
		// is 80 to 80, so a small debt can always be paid off.
		long min = Math.min(owed, Math.max(100L, (long) Math.ceil(owed / 4.0)));
		long max = Math.min(owed, Math.max(min, (long) Math.ceil(principal * 0.5)));
		return new long[] {min, max};
	}

	public static void payInstallment(ServerPlayer p, int bank, long amount) {
		long today = Econ.today(p.level().getServer());
		accrue(p, today);
		ListTag l = raw(p);
		long now = p.level().getGameTime();
		for (int i = 0; i < l.size(); i++) {
			CompoundTag c = l.getCompoundOrEmpty(i);
			if (c.getIntOr("bank", 0) != bank) {
				continue;
			}
			long[] r = payRange(c);
			if (now < c.getLongOr("nextPay", 0L)) {
				PlayerMessages.display(p, Component.translatable("The bank wants you to wait before the next payment"), true);
			} else if (amount < r[0] || amount > r[1]) {
				PlayerMessages.display(p, Component.translatable("Payment must be %s to %s", r[0], r[1]), true);
			} else if (Coins.spend(p, amount)) {
				double left = c.getDoubleOr("owed", 0.0) - amount;
				if (left < 0.5) {
					l.remove(i);
					// On-time repayment of a loan of at least 500, held for at least a game day,
					// counts toward credit history.
					boolean onTime = today < c.getLongOr("due", 0L);
					CompoundTag h = hist(p);
					if (onTime && c.getDoubleOr("principal", 0.0) >= 500.0
							&& today - c.getLongOr("start", 0L) >= 1L) {
						h.putInt("repaid", h.getIntOr("repaid", 0) + 1);
					}
					PlayerMessages.display(p, Component.translatable("Loan fully repaid! Credit score: x%s", String.format(Locale.ROOT, "%.2f", trust(p))), true);
				} else {
					c.putDouble("owed", left);
					// The cooldown applies only after a partial payment, never after the final
					// one.
					c.putLong("nextPay", now + PAY_COOLDOWN);
				}
			}
			break;
		}
		sendState(p);
		sendNeg(p);
	}

	/** Sends the negotiation state: per-bank fields, then credit score, collector debt and blacklist days. */
	public static void sendNeg(ServerPlayer p) {
		long today = Econ.today(p.level().getServer());
		long now = p.level().getGameTime();
		List<Integer> ints = new ArrayList<>();
		List<String> strs = new ArrayList<>();
		ListTag l = raw(p);
		// Each bank adds 8 ints and 1 string, in this order. The client must read the same layout.
		for (int b = 0; b < Econ.BANK_NAME.length; b++) {
			Neg n = NEG.getOrDefault(p.getUUID(), Map.of()).get(b);
			// A refusal lasts while the bank is locked; after that the talk starts afresh.
			if (n != null && n.status == 3 && !bankLocked(p, b, today)) {
				NEG.get(p.getUUID()).remove(b);
				n = null;
			}
			long min = 0, max = 0, cd = 0;
			for (int i = 0; i < l.size(); i++) {
				CompoundTag c = l.getCompoundOrEmpty(i);
				if (c.getIntOr("bank", 0) == b) {
					long[] r = payRange(c);
					min = r[0];
					max = r[1];
					cd = Math.max(0L, c.getLongOr("nextPay", 0L) - now);
				}
			}
			ints.add(n == null ? 0 : n.status);
			ints.add(n == null ? 0 : n.proposed);
			ints.add(n == null ? 0 : n.offer);
			ints.add(n == null ? 0 : n.attempts);
			ints.add(bankLocked(p, b, today) ? 1 : 0);
			ints.add((int) min);
			ints.add((int) max);
			ints.add((int) cd);
			strs.add(n == null ? "" : n.msg);
		}
		ints.add((int) Math.round(trust(p) * 100)); // credit score ×100
		ints.add((int) Math.min(Integer.MAX_VALUE, Coins.collect(p)));
		// -1 marks a permanent ban.
		ints.add(banned(p) ? -1 : (int) blacklistDays(p, today));
		PacketDistributor.sendToPlayer(p, new ExtraStatePayload(4, ints, strs, List.of()));
	}

	// ── pacing ───────────────────────────────────────────────────────────────

	/** Accrues interest, warns about loans due within two days and handles defaults. */
	public static void tick(ServerPlayer p) {
		ListTag l = raw(p);
		// Players with no loans skip accrual and the default check completely.
		if (l.isEmpty()) {
			return;
		}
		long today = Econ.today(p.level().getServer());
		accrue(p, today);
		for (int i = 0; i < l.size(); i++) {
			CompoundTag c = l.getCompoundOrEmpty(i);
			long left = c.getLongOr("due", 0L) - today;
			// "warned" stops the reminder from repeating on every tick of the same day.
			if (left >= 1L && left <= 2L && c.getLongOr("warned", 0L) != today) {
				c.putLong("warned", today);
				p.sendSystemMessage(Component.translatable("[%s] Reminder: %s coins due in %s game day(s), otherwise everything will be seized.", Econ.BANK_NAME[c.getIntOr("bank", 0)], (long) Math.ceil(c.getDoubleOr("owed", 0.0)), left).withStyle(s -> s.withColor(0xFFAA55)));
			}
		}
		int before = l.size();
		checkDefaults(p, today);
		// The state is resent only when a default removed a loan.
		if (raw(p).size() != before) {
			sendState(p);
		}
	}
}
