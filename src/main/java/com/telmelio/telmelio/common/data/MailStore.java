/*
 * Turns a MailServer.Box into a size-capped UTF-8 JSON snapshot and back, using one shared Gson
 * instance. write stores the wait until the next message as a delay relative to the current tick,
 * not as an absolute time. read validates the version, the collection sizes and every message and
 * site, then shifts the saved deadlines onto the new clock. It also resets in-flight payment, SMS
 * and AI state before returning a new box that holds the deserialized messages.
 */
package com.telmelio.telmelio.common.data;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Versioned mailbox serialization.
final class MailStore {
    static final String KEY = "telmelio_mail_v1";
    static final String BACKUP = "telmelio_mail_recovery_v1";
    /**
     * 2 MiB in bytes, checked both when writing and when reading, so any snapshot write accepts
     * also passes the read size check.
     */
    private static final int LIMIT = 2_097_152;
    private static final Gson JSON = new Gson();
    /**
     * The component names become the JSON keys. nextDelay is a relative number of ticks, and tick
     * is the clock value at save time, which read uses to shift deadlines.
     */
    private static record Snapshot(int version, long tick, int nextId, long nextDelay, List<MailServer.Msg> messages,
            Map<String, Integer> deadHosts, String language, long helpDay, long helpTotal) {}

    private MailStore() {}

    static byte[] write(MailServer.Box box, long now) {
        // The delay is floored at 20, so a next message that was already overdue, or due in 5
        // ticks, is saved as 20 ticks away.
        var bytes = JSON.toJson(new Snapshot(1, now, box.nextId, Math.max(20, box.nextAt - now),
                box.list, box.deadHosts, box.language, box.helpDay, box.helpTotal)).getBytes(StandardCharsets.UTF_8);
        if (bytes.length > LIMIT) throw new IllegalStateException("Mail snapshot exceeds safe size");
        return bytes;
    }

    /**
     * Returns null only for empty input. Any malformed content throws IllegalArgumentException, so
     * callers get either a fully checked box or an exception, never a partial one.
     */
    static MailServer.Box read(byte[] value, long now) {
        if (value.length == 0) return null;
        if (value.length > LIMIT) throw new IllegalArgumentException("Mail snapshot exceeds safe size");
        var source = JSON.fromJson(new String(value, StandardCharsets.UTF_8), Snapshot.class);
        // A null source covers JSON text whose value is null. The caps allow at most 24 messages
        // and 4,096 dead hosts.
        if (source == null || source.version != 1 || source.tick < 0 || source.messages == null
                || source.messages.size() > 24 || source.deadHosts == null || source.deadHosts.size() > 4_096)
            throw new IllegalArgumentException("Invalid mail snapshot");
        var out = new MailServer.Box(); out.nextId = Math.max(1, source.nextId);
        // A saved delay of 50,000 becomes now + 36,000, and 0 or a negative value becomes now +
        // 20.
        out.nextAt = now + Math.max(20, Math.min(36_000, source.nextDelay));
        // Fields absent from the JSON come back null, so language falls back to an empty string.
        out.deadHosts.putAll(source.deadHosts); out.language = source.language == null ? "" : source.language;
        out.helpDay = source.helpDay; out.helpTotal = Math.max(0, source.helpTotal);
        Set<Integer> ids = new HashSet<>();
        for (var msg : source.messages) {
            // Duplicate ids are rejected through the set, and Integer.MAX_VALUE is excluded so
            // that msg.id + 1 below cannot overflow.
            if (msg == null || msg.id < 1 || msg.id == Integer.MAX_VALUE || !ids.add(msg.id)
                    || msg.kind < 0 || msg.kind > 6 || msg.sender == null || msg.text == null
                    || msg.result == null || msg.chat == null || msg.chat.size() > 40 || msg.chat.contains(null)
                    || msg.slog == null || msg.slog.size() > 6 || msg.slog.contains(null))
                throw new IllegalArgumentException("Invalid saved message");
            // With ids 3 and 7 and a saved nextId of 2, the result is 8, so new ids never collide
            // with loaded ones.
            out.nextId = Math.max(out.nextId, msg.id + 1);
            // In-flight payments, SMS codes and AI replies do not survive a reload,
            // so they are reset to a settled state.
            var wasPaying = msg.paying;
            msg.paying = false; msg.sms = ""; msg.codeRequestAt = 0; msg.codeExpiresAt = 0;
            // codeGeneration is incremented rather than reset, so its value after loading differs
            // from the saved one.
            msg.codeReadyAt = 0; msg.codeGeneration++;
            msg.aiInFlight = false; msg.replyQueued = false; msg.typing = false;
            msg.aiStatus = ""; msg.aiModel = "";
            msg.pending = Math.max(0, Math.min(10, msg.pending));
            // Status text that only makes sense mid-operation is cleared together with the flags
            // above.
            if (wasPaying || msg.result.contains("Payment processing...")
                    || msg.result.contains("Sending SMS...") || msg.result.contains("SMS delivered.")) msg.result = "";
            if (msg.site != null) {
                var site = msg.site;
                // Every list must be present and every array must have its exact length, otherwise
                // the whole snapshot is rejected.
                if (site.plans == null || site.orders == null || site.bets == null || site.log == null
                        || site.inv == null || site.tickets == null || site.rv == null || site.rv.length != 12
                        || site.rigs == null || site.rigs.length != 4 || site.chart == null
                        || site.chart.length != 32 || site.lastDraw == null || site.lastDraw.length != 3
                        || site.match == null || site.match.length != 20)
                    throw new IllegalArgumentException("Invalid saved site");
                site.paying = false;
                if (site.msg != null && site.msg.contains("Payment processing...")) site.msg = "";
                // Both clocks are divided by 20 before shifting, so site deadlines, plan[2] and
                // order[3] are rebased in those units.
                var oldNow = source.tick / 20; var newNow = now / 20;
                site.wdAt = deadline(site.wdAt, oldNow, newNow); site.drawAt = deadline(site.drawAt, oldNow, newNow);
                site.matchEnd = deadline(site.matchEnd, oldNow, newNow); site.exitAt = deadline(site.exitAt, oldNow, newNow);
                for (var plan : site.plans) {
                    if (plan == null || plan.length != 3) throw new IllegalArgumentException("Invalid plan");
                    // plan[2] moves by the full clock difference and may go negative; order[3]
                    // below is floored at 0.
                    plan[2] += newNow - oldNow;
                }
                for (var order : site.orders) {
                    if (order == null || order.length != 5) throw new IllegalArgumentException("Invalid order");
                    order[3] = Math.max(0, order[3] + newNow - oldNow);
                }
            }
            out.list.add(msg);
        }
        return out;
    }

    /**
     * A 0 stays 0, meaning unset. With oldNow 100 and newNow 40, a time of 150 becomes 90 and a
     * time of 90 becomes 40 (already due). The result is at least 1, so a set deadline never turns
     * into unset.
     */
    private static long deadline(long time, long oldNow, long newNow) {
        return time == 0 ? 0 : Math.max(1, newNow + Math.max(0, time - oldNow));
    }
}
