// Part of the host stand-in (not host API): the loopback connection between the integrated server and the client.
package standin;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class Network {
    private record Channel(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler) {}

    private static final Map<CustomPacketPayload.Type<?>, Channel> TO_SERVER = new HashMap<>(), TO_CLIENT = new HashMap<>();
    /** Work queued by handlers, run on that side's next tick. */
    public static final Queue<Runnable> SERVER_WORK = new ArrayDeque<>(), CLIENT_WORK = new ArrayDeque<>();
    /** The player each side's handlers see. */
    public static Supplier<Player> serverPlayer = () -> null, clientPlayer = () -> null;

    private Network() {}

    public static void register(boolean toServer, CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler) {
        (toServer ? TO_SERVER : TO_CLIENT).put(type, new Channel(codec, handler));
    }

    /** Encodes the payload, decodes a copy and hands it to the other side's handler, as a connection would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(boolean toServer, CustomPacketPayload payload) {
        Channel ch = (toServer ? TO_SERVER : TO_CLIENT).get(payload.type());
        if (ch == null) throw new IllegalStateException("Unregistered payload " + payload.type().id() + ": the connection would be dropped");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.HOST);
        ((StreamCodec) ch.codec()).encode(buf, payload);
        Object copy = ((StreamCodec) ch.codec()).decode(buf);
        Queue<Runnable> queue = toServer ? SERVER_WORK : CLIENT_WORK;
        Supplier<Player> player = toServer ? serverPlayer : clientPlayer;
        ((IPayloadHandler) ch.handler()).handle(copy, new IPayloadContext() {
            @Override public Player player() { return player.get(); }
            @Override public void enqueueWork(Runnable task) { synchronized (queue) { queue.add(task); } }
        });
    }

    /** Runs and empties one side's queued work. */
    public static void runWork(Queue<Runnable> queue) {
        for (Runnable r; (r = poll(queue)) != null; ) r.run();
    }

    private static Runnable poll(Queue<Runnable> queue) { synchronized (queue) { return queue.poll(); } }
}
