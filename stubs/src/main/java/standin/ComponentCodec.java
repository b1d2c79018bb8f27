// Part of the host stand-in (not host API): NBT form of text components, for item names.
package standin;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public final class ComponentCodec {
    public static final Codec<Component> CODEC = Codec.of(ComponentCodec::decode, ComponentCodec::encode);

    private ComponentCodec() {}

    private static Tag encode(Component c) {
        CompoundTag t = new CompoundTag();
        MutableComponent m = (MutableComponent) c;
        // Even unstyled plain text becomes a compound here, where Minecraft writes a bare string
        // tag; decode casts to a compound, so it cannot read that form.
        if (m.key() == null) t.putString("text", m.text());
        else {
            t.putString("translate", m.key());
            ListTag args = new ListTag();
            for (Object a : m.args()) args.add(a instanceof Component ac ? encode(ac) : StringTag.valueOf(String.valueOf(a)));
            t.put("with", args);
        }
        Style s = c.getStyle();
        if (s.color() != null) t.putInt("color", s.color());
        if (s.italic() != null) t.putBoolean("italic", s.italic());
        if (s.bold() != null) t.putBoolean("bold", s.bold());
        ListTag extra = new ListTag();
        for (Component e : c.getSiblings()) extra.add(encode(e));
        if (!extra.isEmpty()) t.put("extra", extra);
        return t;
    }

    private static Component decode(Tag tag) {
        CompoundTag t = (CompoundTag) tag;
        MutableComponent m;
        if (t.contains("translate")) {
            ListTag with = t.getListOrEmpty("with");
            Object[] args = new Object[with.size()];
            for (int i = 0; i < args.length; i++) args[i] = with.get(i) instanceof StringTag s ? s.value() : decode(with.get(i));
            m = Component.translatable(t.getStringOr("translate", ""), args);
        } else m = Component.literal(t.getStringOr("text", ""));
        Style s = Style.EMPTY;
        if (t.contains("color")) s = s.withColor(t.getIntOr("color", 0));
        if (t.contains("italic")) s = s.withItalic(t.getBooleanOr("italic", false));
        if (t.contains("bold")) s = s.withBold(t.getBooleanOr("bold", false));
        m.setStyle(s);
        for (Tag e : t.getListOrEmpty("extra")) m.append(decode(e));
        return m;
    }
}
