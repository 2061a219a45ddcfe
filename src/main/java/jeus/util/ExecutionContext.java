/*
 * Keeps a per-thread context, holding a name, an application name and a web context object, in an
 * inheritable thread local. A thread started from another receives a clone of its parent's
 * context. getExecutionContext installs an empty context when the thread has none, so it does not
 * return null.
 */
package jeus.util;

public class ExecutionContext implements Cloneable {
    private static JeusInheritableThreadLocal executionContext = new JeusInheritableThreadLocal();

    public static class JeusInheritableThreadLocal extends InheritableThreadLocal {
        /**
         * Runs when a child thread is created; cloning gives the child a separate object, so a
         * later setName on one thread leaves the other's context unchanged.
         */
        public Object childValue(Object parentValue) {
            return ((ExecutionContext) parentValue).clone();
        }
    }

    public String name = "";
    private String appName;
    private Object webContext;

    public ExecutionContext() {
    }

    public static void setExecutionContext(ExecutionContext context) {
        // A null argument replaces the thread's context with a fresh empty one instead of storing
        // null.
        if (context != null) {
            executionContext.set(context);
        } else {
            executionContext.set(new ExecutionContext());
        }
    }

    public static ExecutionContext getExecutionContext() {
        ExecutionContext temp = (ExecutionContext) executionContext.get();

        if (temp == null) {
            setExecutionContext(null);

            temp = (ExecutionContext) executionContext.get();
        }

        return temp;
    }

    public void setName(String name) {
        // Null is ignored, so the current name, initially the empty string, is kept.
        if (name == null)
            return;

        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Object clone() {
        // webContext is not copied, so a child thread's context starts with a null web context.
        ExecutionContext exectxt = new ExecutionContext();
        exectxt.name = name;
        exectxt.appName = appName;

        return exectxt;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Get the application name held by this context
     * 
     * @return The application name, or null if none is set
     */
    public String getAppName() {
        return this.appName;
    }

    public Object getWebContext()
    {
        return this.webContext;
    }
    
    public void setWebContext(Object webContext)
    {
        this.webContext = webContext;
    }
}
