/*
 * Round-trips maps through Nbt's gzip and canonical encodings. Every supported value type must
 * read back from either encoding with the same boxed type. Canonical output sorts compound keys at
 * every depth, while the gzip form keeps insertion order.
 */
package com.syletia.seasons.core.store.nbt;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class NbtTest {

    @Test
    void everyTagTypeSurvivesGzipAndRawBytes() throws IOException {
        var inner = new LinkedHashMap<String, Object>(Map.of("text", "hi"));
        var root = new LinkedHashMap<String, Object>();
        root.put("byte", (byte) -3);
        root.put("short", (short) 300);
        root.put("int", 70_000);
        root.put("long", 1L << 40);
        root.put("float", 1.5f);
        root.put("double", -2.25);
        root.put("string", "ünï ✓");
        root.put("compound", inner);
        root.put("strings", new Nbt.NbtList(Nbt.stringType(), List.of("a", "b")));
        root.put("lists", new Nbt.NbtList((byte) 9, List.of(Nbt.NbtList.ofCompounds(List.of(inner)))));
        root.put("empty", Nbt.NbtList.ofCompounds(List.of()));
        // The copy is taken before the array entries go in, because arrays compare by identity in
        // Map.equals; the loop removes them and checks them with assertArrayEquals before
        // comparing the rest.
        var plain = new LinkedHashMap<>(root);
        root.put("bytes", new byte[] {1, -2});
        root.put("ints", new int[] {-1, 1 << 20});
        root.put("longs", new long[] {Long.MIN_VALUE});
        byte[] compressed = Nbt.writeCompressed(root);
        // 0x1f is the first byte of the gzip header, so writeCompressed really produces gzip.
        assertEquals((byte) 0x1f, compressed[0]);
        for (byte[] bytes : List.of(compressed, Nbt.canonical(root))) {
            var read = Nbt.read(bytes);
            assertArrayEquals(new byte[] {1, -2}, (byte[]) read.remove("bytes"));
            assertArrayEquals(new int[] {-1, 1 << 20}, (int[]) read.remove("ints"));
            assertArrayEquals(new long[] {Long.MIN_VALUE}, (long[]) read.remove("longs"));
            // Map equality also compares the boxed types, so a Byte read back as an Integer fails.
            assertEquals(plain, read);
        }
        // A three-byte input must be refused with IOException rather than read as a map.
        assertThrows(IOException.class, () -> Nbt.read(new byte[] {8, 0, 0}));
    }

    @Test
    void canonicalSortsKeysAtEveryDepthAndCompressedKeepsTheirOrder() throws IOException {
        var ba = new LinkedHashMap<String, Object>();
        ba.put("b", (byte) 1);
        ba.put("a", (byte) 2);
        var ab = new LinkedHashMap<String, Object>();
        ab.put("a", (byte) 2);
        ab.put("b", (byte) 1);
        // Keys inserted as b then a come out as a before b.
        assertArrayEquals(new byte[] {10, 0, 0, 1, 0, 1, 'a', 2, 1, 0, 1, 'b', 1, 0}, Nbt.canonical(ba));
        // Nested compounds are sorted too, so the insertion order inside x does not change the
        // bytes.
        assertArrayEquals(Nbt.canonical(Map.<String, Object>of("x", ab)), Nbt.canonical(Map.<String, Object>of("x", ba)));
        // The gzip form reads back in the written order, b then a.
        assertEquals(List.of("b", "a"), List.copyOf(Nbt.read(Nbt.writeCompressed(ba)).keySet()));
    }
}
