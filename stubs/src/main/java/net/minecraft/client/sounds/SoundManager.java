// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/** Inert: playing only logs the sound id when the setting telmelio.sounds is true. */
public class SoundManager {
    public void play(SimpleSoundInstance s) {
        if (Boolean.getBoolean("telmelio.sounds")) System.out.println("[sound] " + s.event().location());
    }

    /**
     * Stops nothing here, while the game stops the matching sounds.
     */
    public void stop(Identifier id, SoundSource source) {}
}
