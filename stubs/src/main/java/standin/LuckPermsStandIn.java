// Part of the stand-in server: the LuckPerms plug-in, behind its real API, holding the context calculators it is given.
package standin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ContextCalculator;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.context.ContextSetFactory;
import net.luckperms.api.context.ImmutableContextSet;

/** Only the context manager works: calculators, update signals and immutable context sets. */
public final class LuckPermsStandIn extends Obj {
    public final List<ContextCalculator<?>> calculators = new CopyOnWriteArrayList<>();
    public final List<Object> signalled = new CopyOnWriteArrayList<>();

    /** Makes {@link LuckPermsProvider#get()} answer this stand-in. */
    static LuckPermsStandIn install() throws ReflectiveOperationException {
        var standIn = new LuckPermsStandIn();
        var register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, standIn.<LuckPerms>as(LuckPerms.class, ContextManager.class, ContextSetFactory.class));
        return standIn;
    }

    public Object getContextManager() {
        return self;
    }

    public Object getContextSetFactory() {
        return self;
    }

    public void registerCalculator(ContextCalculator<?> calculator) {
        calculators.add(calculator);
    }

    public void unregisterCalculator(ContextCalculator<?> calculator) {
        calculators.remove(calculator);
    }

    /**
     * Only records the subject for a test to read; unlike LuckPerms, no cached contexts are
     * recalculated.
     */
    public void signalContextUpdate(Object subject) {
        signalled.add(subject);
    }

    public ImmutableContextSet.Builder immutableBuilder() {
        return new Contexts().as(ImmutableContextSet.Builder.class);
    }

    /** A builder until built, then the set. */
    static final class Contexts extends Obj {
        final Map<String, Set<String>> map = new TreeMap<>();

        public Object add(String key, String value) {
            map.computeIfAbsent(key, _ -> new TreeSet<>()).add(value);
            return self;
        }

        public ImmutableContextSet build() {
            var set = new Contexts();
            set.map.putAll(map);
            return set.as(ImmutableContextSet.class);
        }

        /**
         * Returns the live map, which a caller can change, unlike the immutable set LuckPerms
         * hands out.
         */
        public Map<String, Set<String>> toMap() {
            return map;
        }

        public boolean isEmpty() {
            return map.isEmpty();
        }

        @Override
        public String toString() {
            return map.toString();
        }
    }
}
