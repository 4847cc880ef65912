package com.syletia.seasons.core.port;

import java.util.Arrays;

/**
 * An item crossing the platform boundary as opaque NBT bytes, so the core
 * shuttles stacks without reading them. Only a port reads the contents.
 *
 * <p>Value-equal on the bytes.
 */
public final class NeutralItem {

    private final byte[] nbt;

    public NeutralItem(byte[] nbt) {
        this.nbt = nbt.clone();
    }

    public byte[] nbt() {
        return nbt.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NeutralItem other && Arrays.equals(nbt, other.nbt);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(nbt);
    }

    @Override
    public String toString() {
        return "NeutralItem[" + nbt.length + " bytes]";
    }
}
