package app.util.collections;

import java.util.HashSet;
import java.util.Set;

public abstract class g {
    private final Set<Class<?>> a = new HashSet<Class<?>>();

    /**
     * Builds the result for the given class; any failure is wrapped into an error result instead of being thrown.
     */
    public org.b.c.f_2 c(Class<?> clazz) {
        // Catching Throwable means Errors as well as exceptions from a come back as a result
        // instead of propagating.
        try {
            return a(clazz);
        } catch (Throwable e) {
            return new org.b.a.c.a_2(clazz, e);
        }
    }

    public abstract org.b.c.f_2 a(Class<?> clazz) throws Throwable;
}
