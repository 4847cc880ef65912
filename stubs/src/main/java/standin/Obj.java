// Part of the stand-in server: a server-side object behind API interfaces, as a proxy over plain state.
package standin;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A call on the proxy runs this object's public method of the same name and arity whose parameters
 * take the arguments; failing that the interface's default method; failing that a property:
 * {@code setX(v)}/{@code x(v)} store, {@code getX()}/{@code isX()}/{@code hasX()}/{@code x()} read,
 * and an unset property reads as zero, false, empty or null.
 */
public class Obj implements InvocationHandler {
    private static final Map<Class<?>, Map<Method, Optional<Method>>> OWN = new ConcurrentHashMap<>();
    final Map<String, Object> props = new ConcurrentHashMap<>();
    Object self;

    @SuppressWarnings("unchecked")
    <T> T as(Class<?>... types) {
        self = Proxy.newProxyInstance(Obj.class.getClassLoader(), types, this);
        return (T) self;
    }

    @SuppressWarnings("unchecked")
    static <T extends Obj> T of(Object proxy) {
        return (T) Proxy.getInvocationHandler(proxy);
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
        Object[] args = a == null ? new Object[0] : a;
        var own = OWN.computeIfAbsent(getClass(), _ -> new ConcurrentHashMap<>()).computeIfAbsent(m, this::own);
        if (own.isPresent()) {
            try {
                Object out = own.get().invoke(this, args);
                return out instanceof Obj o ? o.self : out;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, args);
        return property(m, args);
    }

    private Optional<Method> own(Method m) {
        search:
        for (Method c : getClass().getMethods()) {
            if (!c.getName().equals(m.getName()) || c.getParameterCount() != m.getParameterCount()) continue;
            for (int i = 0; i < c.getParameterCount(); i++) {
                if (!box(c.getParameterTypes()[i]).isAssignableFrom(box(m.getParameterTypes()[i]))) continue search;
            }
            c.setAccessible(true);
            return Optional.of(c);
        }
        return Optional.empty();
    }

    private Object property(Method m, Object[] args) {
        String n = m.getName();
        String key = n.matches("(get|set|has)[A-Z].*") ? n.substring(3) : n.matches("is[A-Z].*") ? n.substring(2) : n;
        key = Character.toUpperCase(key.charAt(0)) + key.substring(1);
        Class<?> r = m.getReturnType();
        if (args.length == 1 && (n.startsWith("set") || !n.matches("(get|is|has)[A-Z].*"))) {
            if (args[0] == null) props.remove(key); else props.put(key, args[0]);
            return r == boolean.class ? Boolean.TRUE : r.isInstance(self) ? self : zero(r);
        }
        Object v = args.length == 0 ? props.get(key) : null;
        // A property that was never set, or holds a value of another type, reads as zero, false,
        // an empty array, list, set, map or Optional, a completed future, or null, never as state
        // a real server object would hold.
        return v != null && box(r).isInstance(v) ? v : zero(r);
    }

    static Object zero(Class<?> r) {
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == long.class) return 0L;
        if (r == double.class) return 0d;
        if (r == float.class) return 0f;
        if (r == byte.class) return (byte) 0;
        if (r == short.class) return (short) 0;
        if (r == char.class) return (char) 0;
        if (r.isArray()) return Array.newInstance(r.getComponentType(), 0);
        if (r == Optional.class) return Optional.empty();
        if (r == CompletableFuture.class) return CompletableFuture.completedFuture(null);
        if (r.isAssignableFrom(ArrayList.class)) return new ArrayList<>();
        if (r.isAssignableFrom(HashSet.class)) return new HashSet<>();
        if (r.isAssignableFrom(HashMap.class)) return new HashMap<>();
        return null;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        return Array.get(Array.newInstance(c, 1), 0).getClass();
    }

    @Override
    public boolean equals(Object o) {
        return o == self || o == this;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + props;
    }
}
