// Stand-in for the Paper API (no registry serves it here): only what Seasons calls.
package org.bukkit.persistence;

import java.util.function.Function;

/** Stores values of type C as primitives of type P. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = of(Byte.class, b -> b, b -> b);
    PersistentDataType<String, String> STRING = of(String.class, s -> s, s -> s);
    PersistentDataType<Byte, Boolean> BOOLEAN = of(Byte.class, b -> (byte) (b ? 1 : 0), b -> b != 0);

    Class<P> getPrimitiveType();
    P toPrimitive(C complex);
    C fromPrimitive(P primitive);

    private static <P, C> PersistentDataType<P, C> of(Class<P> primitive, Function<C, P> to, Function<P, C> from) {
        return new PersistentDataType<>() {
            @Override public Class<P> getPrimitiveType() { return primitive; }
            @Override public P toPrimitive(C value) { return to.apply(value); }
            @Override public C fromPrimitive(P value) { return from.apply(value); }
        };
    }
}
