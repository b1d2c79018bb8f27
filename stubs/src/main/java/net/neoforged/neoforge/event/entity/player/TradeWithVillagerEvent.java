// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;

public final class TradeWithVillagerEvent extends PlayerEvent {
    private final MerchantOffer offer;

    public TradeWithVillagerEvent(Player player, MerchantOffer offer) { super(player); this.offer = offer; }

    public MerchantOffer getMerchantOffer() { return offer; }
}
