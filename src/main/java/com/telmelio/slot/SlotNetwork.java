/*
 * Registers the slot's three network payloads and two game-event hooks. A client action is run on
 * the main thread and handed to SlotServer only for a ServerPlayer that RequestGuard.allow
 * accepts. Result and info packets from the server go to SlotClient on the receiving side's main
 * thread. On server start the config file is read again, and on a player clone the telmelio_slot
 * data moves to the new entity.
 */
package com.telmelio.slot;

import com.telmelio.telmelio.common.data.RequestGuard;
import com.telmelio.slot.client.SlotClient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Регистрация пакетов и серверные хуки игры. */
public final class SlotNetwork {
	private SlotNetwork() {}

	@EventBusSubscriber(modid = "telmelio")
	public static final class Mod {
		@SubscribeEvent
		public static void register(RegisterPayloadHandlersEvent event) {
			PayloadRegistrar r = event.registrar("slot-1.0-mc26.3");
			r.playToServer(SlotActionPayload.TYPE, SlotActionPayload.STREAM_CODEC, (p, c) -> c.enqueueWork(() -> {
				Player player = c.player();
				if (player instanceof ServerPlayer sp && RequestGuard.allow(sp)) SlotServer.handle(sp, p);
			}));
			r.playToClient(SlotResultPayload.TYPE, SlotResultPayload.STREAM_CODEC,
					(p, c) -> c.enqueueWork(() -> SlotClient.onResult(p)));
			r.playToClient(SlotInfoPayload.TYPE, SlotInfoPayload.STREAM_CODEC,
					(p, c) -> c.enqueueWork(() -> SlotClient.onInfo(p)));
		}
	}

	@EventBusSubscriber(modid = "telmelio")
	public static final class Game {
		/** Перечитывает telmelio_slot.json при старте сервера. */
		@SubscribeEvent
		public static void onServerStart(ServerStartingEvent e) { SlotConfig.reload(); }
		/** Переносит данные слота игрока на новую сущность после смерти или смены измерения. */
		@SubscribeEvent
		public static void onClone(PlayerEvent.Clone e) {
			CompoundTag old = e.getOriginal().getPersistentData();
			// The compound is copied, so the new entity does not share the tag with the old one;
			// players without slot data are left as they are.
			if (old.contains("telmelio_slot"))
				e.getEntity().getPersistentData().put("telmelio_slot", old.getCompoundOrEmpty("telmelio_slot").copy());
		}
	}
}
