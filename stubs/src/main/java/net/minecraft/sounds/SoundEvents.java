// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/** Vanilla sound events the mod names; nothing is played (sounds are inert). */
public final class SoundEvents {
    private SoundEvents() {}

    /**
     * These holders are lambdas that build a new SoundEvent on each call, rather than entries of
     * the game's sound registry.
     */
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = () -> of("ui.button.click");
    public static final SoundEvent VAULT_INSERT_ITEM_FAIL = of("block.vault.insert_item_fail");
    public static final SoundEvent PLAYER_LEVELUP = of("entity.player.levelup");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = of("block.enchantment_table.use");
    public static final SoundEvent CHAIN_STEP = of("block.chain.step");
    public static final SoundEvent CHAIN_HIT = of("block.chain.hit");
    public static final SoundEvent CHAIN_BREAK = of("block.chain.break");
    public static final SoundEvent VAULT_OPEN_SHUTTER = of("block.vault.open_shutter");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = of("ui.toast.challenge_complete");
    public static final SoundEvent STONE_BREAK = of("block.stone.break");
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = () -> of("block.note_block.bell");
    public static final SoundEvent IRON_TRAPDOOR_OPEN = of("block.iron_trapdoor.open");
    public static final Holder<SoundEvent> GENERIC_EXPLODE = () -> of("entity.generic.explode");
    public static final SoundEvent FIRE_EXTINGUISH = of("block.fire.extinguish");
    public static final SoundEvent FIREWORK_ROCKET_TWINKLE = of("entity.firework_rocket.twinkle");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = of("entity.firework_rocket.large_blast");
    public static final SoundEvent FIRECHARGE_USE = of("item.firecharge.use");
    public static final SoundEvent ENDER_CHEST_OPEN = of("block.ender_chest.open");
    public static final SoundEvent BOOK_PAGE_TURN = of("item.book.page_turn");
    public static final SoundEvent ANVIL_HIT = of("block.anvil.hit");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("block.amethyst_block.chime");

    private static SoundEvent of(String path) { return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path)); }
}
