// Part of the host stand-in (not host API): the host's settings, read from system properties.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

public final class Host {
    private Host() {}

    /** The run folder holding config/, the world and the game's files (setting telmelio.run, default run/). */
    public static Path runDir() { return Path.of(System.getProperty("telmelio.run", "run")); }

    /** World seed (telmelio.seed, default 0). */
    public static long seed() { return Long.getLong("telmelio.seed", 0L); }

    /** The player's name (telmelio.player, default Player) and UUID (telmelio.uuid, default derived from the name). */
    public static GameProfile profile() {
        String name = System.getProperty("telmelio.player", "Player");
        String id = System.getProperty("telmelio.uuid");
        return new GameProfile(id != null ? UUID.fromString(id)
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** Whether the single player is an operator (telmelio.op, default true). */
    public static boolean operator() { return !"false".equals(System.getProperty("telmelio.op")); }
}
