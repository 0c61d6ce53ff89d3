/*
 * Base for code that chooses a JUnit Runner for a test class. Subclasses implement runnerForClass,
 * which may throw anything, and callers go through safeRunnerForClass, so one bad class yields a
 * runner that reports its failure and the rest of the run goes on.
 */
package app.util.collections;

import java.util.HashSet;
import java.util.Set;

public abstract class RunnerBuilder {
    private final Set<Class<?>> a = new HashSet<Class<?>>();

    /**
     * Builds the result for the given class; any failure is wrapped into an error result instead of being thrown.
     */
    public org.junit.runner.Runner safeRunnerForClass(Class<?> clazz) {
        // Catching Throwable means Errors as well as exceptions from runnerForClass come back as a result
        // instead of propagating.
        try {
            return runnerForClass(clazz);
        } catch (Throwable e) {
            return new org.junit.internal.runners.ErrorReportingRunner(clazz, e);
        }
    }

    public abstract org.junit.runner.Runner runnerForClass(Class<?> clazz) throws Throwable;
}
