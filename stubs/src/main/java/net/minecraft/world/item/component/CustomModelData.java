// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public record CustomModelData(List<Float> floats, List<Boolean> flags, List<String> strings, List<Integer> colors) {
    /**
     * Only floats survive; flags, strings and colors decode empty, though Minecraft's codec keeps
     * all four.
     */
    public static final Codec<CustomModelData> CODEC = Codec.of(t -> {
        List<Float> f = new ArrayList<>();
        for (Tag e : ((CompoundTag) t).getListOrEmpty("floats")) f.add(((FloatTag) e).value());
        return new CustomModelData(f, List.of(), List.of(), List.of());
    }, d -> {
        CompoundTag t = new CompoundTag();
        ListTag l = new ListTag();
        d.floats().forEach(v -> l.add(FloatTag.valueOf(v)));
        t.put("floats", l);
        return t;
    });

    public Float getFloat(int index) { return index < floats.size() ? floats.get(index) : null; }
}
