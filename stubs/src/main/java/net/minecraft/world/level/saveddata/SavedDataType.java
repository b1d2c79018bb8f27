// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.level.saveddata;

import java.util.function.Function;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

public record SavedDataType<T extends SavedData>(Identifier id, Function<ServerLevel, T> constructor,
        Function<ServerLevel, Codec<T>> codec) {}
