package com.telmelio.telmelio.client.data;

import com.telmelio.telmelio.client.youtube.YouTubeMode;
import com.telmelio.telmelio.common.config.GameplayConfig;
import com.telmelio.telmelio.common.data.RecordingMail;
import com.telmelio.telmelio.common.network.ExtraStatePayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The latest ExtraStatePayload per feature, with a version counter per feature bumped on every update.
 * Some features also feed their own client state: 6 vault state and 7 card lock (GodClient), 20 worn items
 * (ClientWear), 25 the server's gameplay config (its chunks joined), 2 the mail box (unread count and the
 * new-mail toast).
 */
public final class ClientExtra {
    /** Unread mail, and the new-mail toast: ticks left and its (encoded) sender. */
    public static int unread, toastTicks;
    public static String toastText = "";
    private static boolean toastRecordable;
    private static final Map<Integer, ExtraStatePayload> STATE = new ConcurrentHashMap<>();
    private static final Map<Integer, Integer> VERSION = new ConcurrentHashMap<>();

    private ClientExtra() {}

    public static void set(ExtraStatePayload p) {
        switch (p.feature()) {
            case 2 -> mail(p);
            case 6 -> GodClient.onState(p);
            case 7 -> GodClient.onLock(p);
            case 20 -> ClientWear.accept(p);
            // Feature 25 splits the config text over several strings, which are joined in order
            // with no separator.
            case 25 -> GameplayConfig.accept(String.join("", p.strs()));
            default -> { }
        }
        // The payload is stored before the version is bumped, so a reader that sees a new version
        // also finds the new payload.
        STATE.put(p.feature(), p);
        VERSION.merge(p.feature(), 1, Integer::sum);
    }

    public static ExtraStatePayload get(int feature) { return STATE.get(feature); }

    public static int version(int feature) { return VERSION.getOrDefault(feature, 0); }

    /** Recording mode hides the toast of mail it would not list. */
    public static boolean ytHideToast() { return YouTubeMode.enabled() && !toastRecordable; }

    /** Forgets all state; versions keep counting so readers still see the next update as new. */
    public static void clear() {
        STATE.clear();
        unread = toastTicks = 0;
        toastText = "";
        ClientWear.clear();
        GodClient.clear();
    }

    /** Mail ints: [1] = a new message was put on top, [2] = n, then 14 per message (id, kind, flags, ...). */
    private static void mail(ExtraStatePayload p) {
        var in = p.ints();
        if (in.size() < 3) return;
        int n = in.get(2);
        // Each message needs 14 ints after the 3-int header and 5 strings. A short payload is
        // ignored and the previous unread count stays.
        if (in.size() < 3 + n * 14 || p.strs().size() < n * 5) return;
        int u = 0;
        for (int i = 0; i < n; i++) {
            int flags = in.get(3 + i * 14 + 2);
            if ((flags & 4) != 0 && (flags & 1 << 14) == 0) u++; // unread and not deleted
        }
        unread = u;
        // in.get(4) and in.get(5) are the kind and flags of the first message. The toast shows
        // only when a message was put on top and it is unread. 140 ticks is 7 s at 20 ticks per
        // second.
        if (in.get(1) == 1 && n > 0 && (in.get(5) & 4) != 0) {
            toastTicks = 140;
            // The first string belongs to the top message, the one the toast is about.
            toastText = p.strs().get(0);
            toastRecordable = RecordingMail.visible(in.get(4), in.get(5));
        }
    }
}
