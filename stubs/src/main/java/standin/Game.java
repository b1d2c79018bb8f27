// Part of the host stand-in (not host API): the whole game in one JVM, the integrated server and the client side by side.
package standin;

import java.util.Map;

import net.minecraft.world.entity.player.Inventory;

public final class Game {
    private static Server server;

    private Game() {}

    public static Server server() { return server; }

    /** Loads the mod, starts the integrated server and joins it. */
    public static Server boot() {
        server = Server.start();
        join();
        return server;
    }

    /** Logs the player in; the client joins as that player. */
    public static void join() { Client.join(server.login(new Inventory()), Map.of()); }

    /** Leaves the world: the client first, then the server logs the player out. */
    public static void leave() {
        Client.leave();
        server.logout();
    }

    /** One host tick: the server's, then the client's, then a frame (the game draws between ticks). */
    public static void tick() {
        server.tick();
        Client.tick();
        Client.frame();
    }

    /** A typed command line: the client's commands first, then the server's. */
    public static void command(String line) {
        if (!Client.command(line)) server.command(line);
    }

    public static void stop() {
        Client.leave();
        server.stop();
    }
}
