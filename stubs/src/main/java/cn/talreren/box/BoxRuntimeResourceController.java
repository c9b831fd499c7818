package cn.talreren.box;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the LO box: counts callouts and throttles them. A gear, caller or callee may have
 * at most as many callouts under way as the system property
 * lo.box.callout.limit.(gear|caller|callee).NAME says; with none set it has no limit.
 */
public class BoxRuntimeResourceController {

    private static final AtomicInteger CALLOUT_COUNT = new AtomicInteger();

    private static final ConcurrentMap<String, AtomicInteger> ACCESSING = new ConcurrentHashMap<String, AtomicInteger>();

    public static int incrementAndGetCalloutCount() {
        return CALLOUT_COUNT.incrementAndGet();
    }

    public static int decrementAndGetCalloutCount() {
        return CALLOUT_COUNT.decrementAndGet();
    }

    public static boolean throttlingGearCallout(String gearName) {
        return underLimit("gear." + gearName);
    }

    public static boolean throttlingCaller(String callerName) {
        return underLimit("caller." + callerName);
    }

    public static boolean throttlingCallee(String calleeName) {
        return underLimit("callee." + calleeName);
    }

    public static void onAccessForCallout(String gearName, String callerName, String calleeName) {
        accessing("gear." + gearName).incrementAndGet();
        accessing("caller." + callerName).incrementAndGet();
        accessing("callee." + calleeName).incrementAndGet();
    }

    public static void afterAccessForCallout(String gearName, String callerName, String calleeName) {
        accessing("gear." + gearName).decrementAndGet();
        accessing("caller." + callerName).decrementAndGet();
        accessing("callee." + calleeName).decrementAndGet();
    }

    private static boolean underLimit(String key) {
        String limit = System.getProperty("lo.box.callout.limit." + key);
        return limit == null || accessing(key).get() < Integer.parseInt(limit.trim());
    }

    private static AtomicInteger accessing(String key) {
        return ACCESSING.computeIfAbsent(key, k -> new AtomicInteger());
    }
}
