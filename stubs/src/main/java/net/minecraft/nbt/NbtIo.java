// Stand-in for Minecraft 1.20.1's NbtIo: writes a CompoundTag to a file and reads it back (a plain format of its own).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Each tag is its type id and then its value; lists and compounds lead with their size. */
public final class NbtIo {
    private NbtIo() {
    }

    public static void write(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            writeTag(tag, out);
        }
    }

    /** Throws NoSuchFileException when the file is missing. */
    public static CompoundTag read(Path file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            if (readTag(in) instanceof CompoundTag compound) {
                return compound;
            }
            throw new IOException(file + " does not hold a compound tag");
        }
    }

    /**
     * A tag type not handled below gets only its id byte, which readTag then rejects; in the game
     * each tag type writes its own value.
     */
    private static void writeTag(Tag tag, DataOutputStream out) throws IOException {
        out.writeByte(tag.getId());
        if (tag instanceof ByteTag b) {
            out.writeByte(b.value());
        } else if (tag instanceof IntTag i) {
            out.writeInt(i.value());
        } else if (tag instanceof LongTag l) {
            out.writeLong(l.value());
        } else if (tag instanceof FloatTag f) {
            out.writeFloat(f.value());
        } else if (tag instanceof DoubleTag d) {
            out.writeDouble(d.value());
        } else if (tag instanceof StringTag s) {
            out.writeUTF(s.value());
        } else if (tag instanceof ListTag list) {
            // A list leads with its size only, whereas the game's format also writes the type id
            // of its elements there.
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                writeTag(list.get(i), out);
            }
        } else if (tag instanceof CompoundTag compound) {
            // A compound leads with its entry count, whereas the game's format writes no count and
            // ends each compound with an end tag (id 0).
            out.writeInt(compound.getAllKeys().size());
            for (String key : compound.getAllKeys()) {
                out.writeUTF(key);
                writeTag(compound.get(key), out);
            }
        }
    }

    private static Tag readTag(DataInputStream in) throws IOException {
        byte id = in.readByte();
        switch (id) {
            case 1:
                return new ByteTag(in.readByte());
            case 3:
                return new IntTag(in.readInt());
            case 4:
                return new LongTag(in.readLong());
            case 5:
                return new FloatTag(in.readFloat());
            case 6:
                return new DoubleTag(in.readDouble());
            case 8:
                return new StringTag(in.readUTF());
            case 9: {
                ListTag list = new ListTag();
                for (int n = in.readInt(); n > 0; n--) {
                    list.add(readTag(in));
                }
                return list;
            }
            case 10: {
                CompoundTag compound = new CompoundTag();
                for (int n = in.readInt(); n > 0; n--) {
                    String key = in.readUTF();
                    compound.put(key, readTag(in));
                }
                return compound;
            }
            default:
                throw new IOException("Unknown tag type " + id);
        }
    }
}
