/*
 * Carries the outcome of a spin or bonus buy from server to client in one record: ten scalar
 * fields, then two variable-length lists. STREAM_CODEC writes the fields in declaration order and
 * reads them back in that same order, so a new field must go at the same position in both lambdas.
 * SlotServer fills data with a step count followed by, for each step, the reel heights, grid,
 * multiplier index and wins. It fills pays with one payout per win, in the same order.
 */
package com.telmelio.slot;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** S→C result of a spin / bonus buy. All spin data in one packet.
 *  Flags bitfield: 1=JACKPOT, 2=FREE (this was a free spin), 4=CAPPED, 8=BOUGHT, 16=ITEM.
 *  {@code status} is 0 for ok, else the rejection reason. */
public record SlotResultPayload(int status, long bet, long payout, int freeSpinsLeft, int freeSpinsAwarded, int flags,
        long freeTotal, int freePlayed, int freeCount, int multIndex,
        List<Integer> data, List<Long> pays) implements CustomPacketPayload {

    /**
     * Flags are distinct powers of two so they combine with bitwise OR; a jackpot hit during a
     * free spin sends 1 | 2 = 3.
     */
    public static final int FLAG_JACKPOT = 1;
    public static final int FLAG_FREE = 2;
    public static final int FLAG_CAPPED = 4;
    public static final int FLAG_BOUGHT = 8;
    public static final int FLAG_ITEM = 16;

    public static final Type<SlotResultPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("telmelio", "slot_result"));

    public static final StreamCodec<FriendlyByteBuf, SlotResultPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.status());
                buf.writeVarLong(p.bet());
                buf.writeVarLong(p.payout());
                buf.writeVarInt(p.freeSpinsLeft());
                buf.writeVarInt(p.freeSpinsAwarded());
                buf.writeVarInt(p.flags());
                buf.writeVarLong(p.freeTotal());
                buf.writeVarInt(p.freePlayed());
                buf.writeVarInt(p.freeCount());
                buf.writeVarInt(p.multIndex());
                // Each list's length is written before its elements so the decoder knows how many
                // entries to read back.
                buf.writeVarInt(p.data().size());
                for (int v : p.data()) buf.writeVarInt(v);
                buf.writeVarInt(p.pays().size());
                for (long v : p.pays()) buf.writeVarLong(v);
            },
            buf -> {
                int status = buf.readVarInt();
                long bet = buf.readVarLong();
                long payout = buf.readVarLong();
                int freeLeft = buf.readVarInt();
                int awarded = buf.readVarInt();
                int flags = buf.readVarInt();
                long freeTotal = buf.readVarLong();
                int freePlayed = buf.readVarInt();
                int freeCount = buf.readVarInt();
                int multIndex = buf.readVarInt();
                int n = buf.readVarInt();
                // Bound decoder sizes so corrupt/malicious packets cannot force huge allocations.
                if (n < 0 || n > 32_768) throw new DecoderException("Invalid slot data length");
                List<Integer> data = new ArrayList<>(n);
                for (int i = 0; i < n; i++) data.add(buf.readVarInt());
                int m = buf.readVarInt();
                // The payout list is capped at 4,096 entries, an eighth of the data cap; a server
                // list above either bound makes decoding fail.
                if (m < 0 || m > 4_096) throw new DecoderException("Invalid slot payout length");
                List<Long> pays = new ArrayList<>(m);
                for (int i = 0; i < m; i++) pays.add(buf.readVarLong());
                return new SlotResultPayload(status, bet, payout, freeLeft, awarded, flags,
                        freeTotal, freePlayed, freeCount, multIndex, data, pays);
            });

    /** Minimal rejection/status packet (no data/pays). */
    public static SlotResultPayload status(int status) {
        // Every number is zero and both lists are empty, so only status carries meaning and the
        // client sees no spin steps.
        return new SlotResultPayload(status, 0, 0, 0, 0, 0, 0, 0, 0, 0, List.of(), List.of());
    }

    /**
     * Returns the shared TYPE, whose telmelio:slot_result identifier lets the network layer route
     * the packet to this codec.
     */
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
