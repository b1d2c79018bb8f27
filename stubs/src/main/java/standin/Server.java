// Part of the host stand-in (not host API): the integrated server's lifecycle (start, login, tick, commands, stop).
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** One world under the run folder (world/), one player whose data is kept in world/playerdata/<uuid>.dat. */
public final class Server {
    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private ServerPlayer player;

    private Server(MinecraftServer server) { this.server = server; }

    /** Loads the mod (once), then starts the world: ServerStartingEvent, RegisterCommandsEvent, ServerStartedEvent. */
    public static Server start() {
        Loader.load();
        Server s = new Server(new MinecraftServer(Host.runDir().resolve("world"), Host.seed()));
        ServerLifecycleHooks.setCurrentServer(s.server);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(s.server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(s.commands));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(s.server));
        return s;
    }

    public MinecraftServer server() { return server; }
    public ServerPlayer player() { return player; }

    /** Logs the player in with this inventory (the client's player holds the same object) and its saved data. */
    public ServerPlayer login(Inventory inventory) {
        player = new ServerPlayer(server.overworld(), Host.profile(), inventory, Host.operator());
        // Only the persistent data and the inventory slots come back from the file, whereas the
        // game also restores position, health and the rest of the player's state.
        CompoundTag saved = readPlayer();
        CompoundTag data = saved.getCompoundOrEmpty("data");
        for (String k : data.keySet()) player.getPersistentData().put(k, data.get(k));
        ListTag inv = saved.getListOrEmpty("inventory");
        for (int i = 0; i < inv.size(); i++) {
            CompoundTag e = inv.getCompoundOrEmpty(i);
            inventory.setItem(e.getIntOr("slot", 0), ItemStack.CODEC.decode(e.getCompoundOrEmpty("item")));
        }
        server.getPlayerList().getPlayers().add(player);
        Network.serverPlayer = () -> player;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Logs the player out and saves its data. */
    public void logout() {
        if (player == null) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().getPlayers().remove(player);
        writePlayer();
        Network.serverPlayer = () -> null;
        player = null;
    }

    /** One server tick: ServerTickEvent.Pre, the clock, queued server work, ServerTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        server.tickTime();
        Network.runWork(Network.SERVER_WORK);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    /** Runs a typed server command for the player (leading slash optional); an error is told in chat. Returns its result, 0 on error. */
    public int command(String line) {
        try {
            return commands.execute(line.startsWith("/") ? line.substring(1) : line, new CommandSourceStack(player));
        } catch (CommandSyntaxException e) {
            // The error is sent as plain text, whereas the game shows it in red and adds a line
            // marking where in the command parsing failed.
            player.sendSystemMessage(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /** ServerStoppingEvent, the player leaves, saved data is written, ServerStoppedEvent. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        logout();
        // Only the overworld's saved data is written, whereas the game's shutdown also saves
        // chunks and every dimension.
        server.overworld().getDataStorage().saveAll();
        server.setStopped();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.setCurrentServer(null);
    }

    private Path playerFile() {
        return server.getWorldPath(new LevelResource("playerdata")).resolve(Host.profile().id() + ".dat");
    }

    private CompoundTag readPlayer() {
        Path f = playerFile();
        if (!Files.exists(f)) return new CompoundTag();
        try (var in = new DataInputStream(Files.newInputStream(f))) {
            return (CompoundTag) NbtIo.read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writePlayer() {
        CompoundTag t = new CompoundTag();
        t.put("data", player.getPersistentData().copy());
        ListTag inv = new ListTag();
        Inventory items = player.getInventory();
        for (int i = 0; i < items.getContainerSize(); i++) {
            if (items.getItem(i).isEmpty()) continue;
            CompoundTag e = new CompoundTag();
            e.putInt("slot", i);
            e.put("item", ItemStack.CODEC.encode(items.getItem(i)));
            inv.add(e);
        }
        t.put("inventory", inv);
        Path f = playerFile();
        try {
            Files.createDirectories(f.getParent());
            try (var out = new DataOutputStream(Files.newOutputStream(f))) {
                NbtIo.write(t, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
