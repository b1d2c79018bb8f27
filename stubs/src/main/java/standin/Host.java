// Part of the host stand-in (not host API): the host's settings, read from system properties.
package standin;

import java.nio.file.Path;

public final class Host {
    private Host() {}

    /** The run folder holding config/, the world and the game's files (setting telmelio.run, default run/). */
    public static Path runDir() { return Path.of(System.getProperty("telmelio.run", "run")); }
}
