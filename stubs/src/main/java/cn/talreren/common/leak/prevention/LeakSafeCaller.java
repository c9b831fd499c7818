package cn.talreren.common.leak.prevention;

import java.util.concurrent.Callable;

/**
 * Stand-in for the LO box: runs a callable with another context class loader.
 */
public class LeakSafeCaller {

    /**
     * Runs the callable with target as the thread's context class loader, then sets context back.
     * Any exception of the callable comes out as the cause of a RuntimeException.
     */
    public static <T> T call(ClassLoader target, ClassLoader context, Callable<T> callable) {
        Thread thread = Thread.currentThread();
        thread.setContextClassLoader(target);
        try {
            return callable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            thread.setContextClassLoader(context);
        }
    }
}
