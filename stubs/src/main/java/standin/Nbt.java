// Part of the stand-in server: reads and writes gzip NBT (structure files, item bytes) as maps, lists and boxed values.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** A compound is a {@code Map<String, Object>}, a list a {@code List<Object>}. */
public final class Nbt {
    private static final List<Class<?>> TYPES = List.of(Void.class, Byte.class, Short.class, Integer.class, Long.class,
            Float.class, Double.class, byte[].class, String.class, List.class, Map.class, int[].class, long[].class);

    private Nbt() {}

    public static Map<String, Object> read(InputStream in) throws IOException {
        var data = new DataInputStream(new GZIPInputStream(in));
        // Only gzip-compressed input with a compound root is read; uncompressed NBT, which the
        // game also reads, fails here at the gzip header, and the root's name is read and dropped.
        if (data.readByte() != 10) throw new IOException("Not an NBT compound");
        data.readUTF();
        return compound(data);
    }

    public static Map<String, Object> read(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public static void write(OutputStream out, Map<String, ?> root) throws IOException {
        var gzip = new GZIPOutputStream(out);
        var data = new DataOutputStream(gzip);
        data.writeByte(10);
        // The root is always written with an empty name, so a name read from a file is not kept on
        // a round trip.
        data.writeUTF("");
        compound(data, root);
        data.flush();
        gzip.finish();
    }

    public static byte[] bytes(Map<String, ?> root) {
        var out = new ByteArrayOutputStream();
        try {
            write(out, root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object value) {
        return value instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Object value) {
        return value instanceof List<?> l ? (List<Object>) l : new ArrayList<>();
    }

    private static Map<String, Object> compound(DataInput in) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int type; (type = in.readByte()) != 0; ) {
            String name = in.readUTF();
            out.put(name, value(in, type));
        }
        return out;
    }

    private static Object value(DataInput in, int type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte();
            case 2 -> in.readShort();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 7 -> { var b = new byte[in.readInt()]; in.readFully(b); yield b; }
            case 8 -> in.readUTF();
            case 9 -> {
                int of = in.readByte(), n = in.readInt();
                List<Object> l = new ArrayList<>();
                for (int i = 0; i < n; i++) l.add(value(in, of));
                yield l;
            }
            case 10 -> compound(in);
            case 11 -> { var v = new int[in.readInt()]; for (int i = 0; i < v.length; i++) v[i] = in.readInt(); yield v; }
            case 12 -> { var v = new long[in.readInt()]; for (int i = 0; i < v.length; i++) v[i] = in.readLong(); yield v; }
            default -> throw new IOException("Bad NBT tag type " + type);
        };
    }

    private static int type(Object v) {
        for (int i = 1; i < TYPES.size(); i++) if (TYPES.get(i).isInstance(v)) return i;
        if (v instanceof Boolean) return 1;
        throw new IllegalArgumentException("Not an NBT value: " + v);
    }

    private static void compound(DataOutput out, Map<String, ?> map) throws IOException {
        for (var e : map.entrySet()) {
            int t = type(e.getValue());
            out.writeByte(t);
            out.writeUTF(e.getKey());
            value(out, t, e.getValue());
        }
        out.writeByte(0);
    }

    private static void value(DataOutput out, int t, Object v) throws IOException {
        switch (t) {
            case 1 -> out.writeByte(v instanceof Boolean b ? (b ? 1 : 0) : (Byte) v);
            case 2 -> out.writeShort((Short) v);
            case 3 -> out.writeInt((Integer) v);
            case 4 -> out.writeLong((Long) v);
            case 5 -> out.writeFloat((Float) v);
            case 6 -> out.writeDouble((Double) v);
            case 7 -> { out.writeInt(((byte[]) v).length); out.write((byte[]) v); }
            case 8 -> out.writeUTF((String) v);
            case 9 -> {
                var l = (List<?>) v;
                int of = l.isEmpty() ? 0 : type(l.getFirst());
                out.writeByte(of);
                out.writeInt(l.size());
                for (Object o : l) value(out, of, o);
            }
            case 10 -> compound(out, map(v));
            case 11 -> { out.writeInt(((int[]) v).length); for (int i : (int[]) v) out.writeInt(i); }
            default -> { out.writeInt(((long[]) v).length); for (long i : (long[]) v) out.writeLong(i); }
        }
    }
}
