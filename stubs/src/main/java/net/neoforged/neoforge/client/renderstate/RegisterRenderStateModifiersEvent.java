// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.client.renderstate;

import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod bus: collects the render-state modifiers the player renderers run at extraction. */
public class RegisterRenderStateModifiersEvent extends Event implements IModBusEvent {
    private final List<AvatarRenderStateModifier> avatarModifiers;

    public RegisterRenderStateModifiersEvent(List<AvatarRenderStateModifier> avatarModifiers) { this.avatarModifiers = avatarModifiers; }

    public void registerAvatarEntityModifier(AvatarRenderStateModifier modifier) { avatarModifiers.add(modifier); }
}
