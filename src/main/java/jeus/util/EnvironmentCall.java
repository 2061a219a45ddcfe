package jeus.util;

/**
 * Tells which application environment the current thread works for.
 */
public class EnvironmentCall {
    /**
     * The application name carried by the current thread's ExecutionContext, or null.
     */
    public static String getEnvName() {
        return ExecutionContext.getExecutionContext().getAppName();
    }
}
