// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Optional;

/**
 * toString gives ArrayList text, not the game's SNBT form.
 */
public final class ListTag extends ArrayList<Tag> implements Tag {
    public Optional<CompoundTag> getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public String getStringOr(int i, String def) { return i >= 0 && i < size() && get(i) instanceof StringTag s ? s.value() : def; }

    @Override public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : this) l.add(t.copy());
        return l;
    }
}
