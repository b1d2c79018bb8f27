/*
 * Routes slot payloads to whichever SuperSlotView is bound, keeping the latest info so a newly
 * bound view starts from it; a result that arrives with no bound view goes to
 * ClientCoins.release() instead.
 */
package com.telmelio.slot.client;

import com.telmelio.telmelio.client.data.ClientCoins;
import com.telmelio.slot.SlotInfoPayload;
import com.telmelio.slot.SlotResultPayload;

public final class SlotClient {
    private static SuperSlotView active;
    static SlotInfoPayload lastInfo;

    private SlotClient() {}

    public static void bind(SuperSlotView view) {
        // A view bound already has every info since; a replay would bring back a stale bonus state.
        if (active == view) return;
        active = view;
        if (lastInfo != null) view.onInfo(lastInfo);
    }

    public static void unbind(SuperSlotView view) {
        // Clears only when the caller is still the bound view, so a late unbind from a replaced
        // view keeps the new one bound.
        if (active == view) active = null;
    }

    public static void onResult(SlotResultPayload payload) {
        SuperSlotView v = active;
        if (v != null) {
            v.onResult(payload);
        } else {
            ClientCoins.release();
        }
    }

    public static void onInfo(SlotInfoPayload payload) {
        lastInfo = payload;
        SuperSlotView v = active;
        if (v != null) v.onInfo(payload);
    }
}
