// Part of the host stand-in (not host API): binary form of NBT tags, for buffers and saved files.
package standin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class NbtIo {
    private NbtIo() {}

    public static void write(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof ByteTag t) { out.writeByte(1); out.writeByte(t.value()); }
        else if (tag instanceof IntTag t) { out.writeByte(3); out.writeInt(t.value()); }
        else if (tag instanceof LongTag t) { out.writeByte(4); out.writeLong(t.value()); }
        else if (tag instanceof FloatTag t) { out.writeByte(5); out.writeFloat(t.value()); }
        else if (tag instanceof DoubleTag t) { out.writeByte(6); out.writeDouble(t.value()); }
        else if (tag instanceof StringTag t) { out.writeByte(8); out.writeUTF(t.value()); }
        else if (tag instanceof ListTag t) {
            // Each list element is written with its own type byte, unlike Minecraft's NBT, which
            // gives a list one element type and omits it from the elements.
            out.writeByte(9);
            out.writeInt(t.size());
            for (Tag e : t) write(e, out);
        } else if (tag instanceof CompoundTag t) {
            // Compounds are written as an entry count, then key and tagged value pairs, unlike
            // Minecraft's NBT, which ends a compound with an end tag, so files in the game's
            // format do not read here.
            out.writeByte(10);
            out.writeInt(t.size());
            for (String k : t.keySet()) { out.writeUTF(k); write(t.get(k), out); }
        } else if (tag instanceof IntArrayTag t) {
            out.writeByte(11);
            out.writeInt(t.value().length);
            for (int v : t.value()) out.writeInt(v);
        } else if (tag instanceof ByteArrayTag t) {
            out.writeByte(7);
            out.writeInt(t.value().length);
            out.write(t.value());
        } else throw new IOException("Unknown tag " + tag);
    }

    public static Tag read(DataInput in) throws IOException {
        int type = in.readByte();
        switch (type) {
            case 1: return ByteTag.valueOf(in.readByte());
            case 3: return IntTag.valueOf(in.readInt());
            case 4: return LongTag.valueOf(in.readLong());
            case 5: return FloatTag.valueOf(in.readFloat());
            case 6: return DoubleTag.valueOf(in.readDouble());
            case 7: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case 8: return StringTag.valueOf(in.readUTF());
            case 9: {
                ListTag l = new ListTag();
                for (int n = in.readInt(); n > 0; n--) l.add(read(in));
                return l;
            }
            case 10: {
                CompoundTag c = new CompoundTag();
                for (int n = in.readInt(); n > 0; n--) c.put(in.readUTF(), read(in));
                return c;
            }
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
