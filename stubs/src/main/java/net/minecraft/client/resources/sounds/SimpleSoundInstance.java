// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

/** A sound to play: its event, pitch and volume. */
public record SimpleSoundInstance(SoundEvent event, float pitch, float volume) {
    public static SimpleSoundInstance forUI(SoundEvent event, float pitch, float volume) { return new SimpleSoundInstance(event, pitch, volume); }
    public static SimpleSoundInstance forUI(Holder<SoundEvent> event, float pitch, float volume) { return forUI(event.value(), pitch, volume); }
}
