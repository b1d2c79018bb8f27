// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.resources.language;

import net.minecraft.client.Minecraft;

public class LanguageManager {
    public String getSelected() { return Minecraft.getInstance().options.languageCode; }
}
