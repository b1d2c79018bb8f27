package com.telmelio.slot.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Все звуки супер-слота: собственные события {@code telmelio:*} (создаются лениво и кэшируются)
 * плюс несколько ванильных {@link SoundEvents}.
 */
public final class SlotSounds {

    private SlotSounds() {}

    private static final Map<String, SoundEvent> CACHE = new HashMap<>();

    // общая громкость звуков слота
    static float volume = 1.0f;

    /** Играет 2D UI-звук (при нулевой громкости — тишина). */
    private static void ui(SoundEvent event, float pitch, float volumeScalar) {
        // The per-call level is scaled by 0.65 and then by the global volume, so 1.0 plays at 65%
        // of full.
        float v = volumeScalar * 0.65f;
        // A global volume at or near zero skips playback entirely.
        if (volume <= 0.001f) return;
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(event, pitch, v * volume));
    }

    /** Проигрывает наш звук {@code telmelio:<id>}; питч ограничен 0.5..2.0. */
    private static void mod(String id, float pitch, float volumeScalar) {
        // One SoundEvent per id is created on first use and reused afterwards. The map is not
        // synchronized.
        SoundEvent event = CACHE.computeIfAbsent(id, n -> SoundEvent.createVariableRangeEvent(
                Identifier.fromNamespaceAndPath("telmelio", n)));
        // Every pitch passes through this clamp, so the rising pitches below top out at 2.0.
        ui(event, Math.max(0.5f, Math.min(2.0f, pitch)), volumeScalar);
    }

    // ===== спин и барабаны =====

    /** Старт спина. */
    public static void spinStart() { mod("slot_spin_start", 1.0f, 0.75f); }

    /** Гул вращения барабана с заданным питчем. */
    public static void reelLoop(float pitch) { mod("slot_reel_loop", pitch, 0.45f); }

    /** Стоп конкретного барабана, питч растёт с номером. */
    public static void reelStop(int reel) { mod("slot_reel_stop", 0.86f + reel * 0.08f, 0.85f); }

    /** Выпадение скаттера, питч растёт с их числом. */
    public static void scatterLand(int count) { mod("slot_scatter", 0.84f + count * 0.12f, 0.9f); }

    /** Выпадение вайлда. */
    public static void wildLand() { mod("slot_wild", 1.0f, 0.55f); }

    // ===== антиципация =====

    /** Нарастающее напряжение перед остановкой барабанов. */
    public static void anticipation() { mod("slot_anticipation", 1.0f, 0.8f); }

    // ===== выигрыши и каскады =====

    /** Выигрыш: средний звук от x2 ставки, иначе малый; питч растёт с каскадом. */
    public static void win(double xBet, int cascade) {
        // Cascade pitch is capped at 1.6 here, which is reached at cascade 9.
        float pitch = Math.min(1.6f, 1.0f + cascade * 0.07f);
        if (xBet >= 2.0) {
            mod("slot_win_mid", pitch, 0.9f);
        } else {
            mod("slot_win_small", pitch, 0.8f);
        }
        // ванильный колокольчик поверх
        ui(SoundEvents.NOTE_BLOCK_BELL.value(), Math.min(2.0f, 1.2f + cascade * 0.12f), 0.35f);
    }

    /** Лопающийся символ в каскаде. */
    public static void pop(int cascade) { mod("slot_pop", 1.0f + cascade * 0.06f, 0.7f); }

    /** Осыпание символов вниз, вместе с ванильным звуком ломания камня. */
    public static void tumble(int cascade) {
        mod("slot_tumble", 0.95f + cascade * 0.05f, 0.75f);
        // The break sound is kept quiet so it sits under the custom tumble sound.
        ui(SoundEvents.STONE_BREAK, Math.min(2.0f, 1.1f + cascade * 0.1f), 0.25f);
    }

    /** Рост множителя, питч растёт с индексом. */
    public static void multUp(int index) { mod("slot_mult_up", 0.9f + index * 0.10f, 0.75f); }

    // ===== монеты и крупные выигрыши =====

    /** Одна нота отсчёта монет. */
    public static void coinTick(float pitch) { mod("slot_coin_tick", pitch, 0.35f); }

    /** Дождь монет. */
    public static void coinShower() { mod("slot_coin_shower", 1.0f, 0.6f); }

    /** Анонс крупного выигрыша, питч растёт с уровнем. */
    public static void bigWin(int tier) { mod("slot_big_win", 0.94f + tier * 0.06f, 1.0f); }

    // ===== бонусы =====

    /** Запуск фриспинов. */
    public static void freeSpins() {
        mod("slot_fs_trigger", 1.0f, 1.0f);
        ui(SoundEvents.ENDER_CHEST_OPEN, 1.0f, 0.8f);
    }

    /** Конец фриспинов. */
    public static void freeSpinsEnd() { mod("slot_fs_end", 1.0f, 0.9f); }

    /** Джекпот — свой звук плюс ванильные звуки фейерверка. */
    public static void jackpot() {
        mod("slot_jackpot", 1.0f, 1.0f);
        ui(SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, 1.0f, 0.9f);
        ui(SoundEvents.FIREWORK_ROCKET_TWINKLE, 1.0f, 0.9f);
    }

    // ===== UI =====

    /** Покупка бонуса. */
    public static void buy() { mod("slot_buy", 1.0f, 0.9f); }

    /** Ошибка UI. */
    public static void error() { mod("ui_error", 1.0f, 0.6f); }

    /** Клик кнопки с заданным питчем. */
    public static void click(float pitch) { mod("slot_click", pitch, 0.6f); }
}
