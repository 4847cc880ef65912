package com.syletia.seasons.core.store.nbt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Minecraft's NBT format, read into plain values and written back.
 *
 * <p>A compound is an insertion-ordered {@code Map<String, Object>}, a list an {@link NbtList}; the other tags are
 * Byte, Short, Integer, Long, Float, Double, String, byte[], int[] and long[]. The root is a compound with an empty name.
 */
public final class Nbt {

    /** The value classes by tag id; id 0 ends a compound. */
    private static final List<Class<?>> TYPES = List.of(Void.class, Byte.class, Short.class, Integer.class, Long.class,
        Float.class, Double.class, byte[].class, String.class, NbtList.class, Map.class, int[].class, long[].class);

    private static final byte STRING = 8;

    private static final byte COMPOUND = 10;

    private Nbt() {
    }

    /**
     * The root compound of gzip-compressed or raw NBT.
     */
    public static Map<String, Object> read(byte[] bytes) throws IOException {
        InputStream in = new ByteArrayInputStream(bytes);
        if (bytes.length > 1 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b) {
            in = new GZIPInputStream(in);
        }
        var data = new DataInputStream(in);
        if (data.readByte() != COMPOUND) {
            throw new IOException("NBT does not start with a compound");
        }
        data.readUTF();
        return compound(data);
    }

    /**
     * The gzip-compressed bytes of {@code root}, as Minecraft writes its .dat files.
     */
    public static byte[] writeCompressed(Map<String, Object> root) {
        try {
            return write(root, false, true);
        } catch (IOException e) {
            throw new UncheckedIOException("NBT could not be written", e);
        }
    }

    /**
     * The raw bytes of {@code root} with every compound's keys sorted, so equal values give equal bytes.
     */
    public static byte[] canonical(Map<String, Object> root) throws IOException {
        return write(root, true, false);
    }

    /**
     * The tag id of a string, for a list of strings.
     */
    public static byte stringType() {
        return STRING;
    }

    private static Map<String, Object> compound(DataInput in) throws IOException {
        var map = new LinkedHashMap<String, Object>();
        for (byte type = in.readByte(); type != 0; type = in.readByte()) {
            map.put(in.readUTF(), value(in, type));
        }
        return map;
    }

    private static Object value(DataInput in, byte type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte();
            case 2 -> in.readShort();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 7 -> {
                var bytes = new byte[in.readInt()];
                in.readFully(bytes);
                yield bytes;
            }
            case STRING -> in.readUTF();
            case 9 -> {
                byte element = in.readByte();
                var values = new ArrayList<Object>();
                for (int i = in.readInt(); i > 0; i--) {
                    values.add(value(in, element));
                }
                yield new NbtList(element, values);
            }
            case COMPOUND -> compound(in);
            case 11 -> {
                var ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                yield ints;
            }
            case 12 -> {
                var longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = in.readLong();
                }
                yield longs;
            }
            default -> throw new IOException("Unknown NBT tag " + type);
        };
    }

    private static byte[] write(Map<String, Object> root, boolean sorted, boolean compressed) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(compressed ? new GZIPOutputStream(bytes) : bytes)) {
            out.writeByte(COMPOUND);
            out.writeUTF("");
            write(out, root, sorted);
        }
        return bytes.toByteArray();
    }

    private static void write(DataOutput out, Object value, boolean sorted) throws IOException {
        switch (value) {
            case Byte b -> out.writeByte(b);
            case Short s -> out.writeShort(s);
            case Integer i -> out.writeInt(i);
            case Long l -> out.writeLong(l);
            case Float f -> out.writeFloat(f);
            case Double d -> out.writeDouble(d);
            case byte[] bytes -> {
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            case String s -> out.writeUTF(s);
            case NbtList list -> {
                out.writeByte(list.elementType());
                out.writeInt(list.values().size());
                for (Object element : list.values()) {
                    write(out, element, sorted);
                }
            }
            case Map<?, ?> map -> {
                var entries = new ArrayList<Map.Entry<?, ?>>(map.entrySet());
                if (sorted) {
                    entries.sort(Comparator.comparing(entry -> (String) entry.getKey()));
                }
                for (var entry : entries) {
                    out.writeByte(type(entry.getValue()));
                    out.writeUTF((String) entry.getKey());
                    write(out, entry.getValue(), sorted);
                }
                out.writeByte(0);
            }
            case int[] ints -> {
                out.writeInt(ints.length);
                for (int i : ints) {
                    out.writeInt(i);
                }
            }
            case long[] longs -> {
                out.writeInt(longs.length);
                for (long l : longs) {
                    out.writeLong(l);
                }
            }
            default -> throw new IllegalArgumentException("Not an NBT value: " + value.getClass().getName());
        }
    }

    private static byte type(Object value) {
        for (byte type = 1; type < TYPES.size(); type++) {
            if (TYPES.get(type).isInstance(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Not an NBT value: " + value);
    }

    /**
     * A list tag: the tag id of its elements and the elements.
     */
    public record NbtList(byte elementType, List<Object> values) {

        /**
         * A list of compounds.
         */
        public static NbtList ofCompounds(List<Map<String, Object>> compounds) {
            return new NbtList(COMPOUND, List.copyOf(compounds));
        }

        /**
         * The elements as compounds; an element that is not one fails when it is used.
         */
        @SuppressWarnings("unchecked")
        public List<Map<String, Object>> compounds() {
            return (List<Map<String, Object>>) (List<?>) values;
        }
    }

}
