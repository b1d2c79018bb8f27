// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: UUID and name. */
public record GameProfile(UUID id, String name) {}
