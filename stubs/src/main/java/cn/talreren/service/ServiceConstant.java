package cn.talreren.service;

/**
 * Stand-in for the LO box: constants of service calls.
 */
public class ServiceConstant {

    /**
     * Call type, callee, cost in microseconds, request id.
     */
    public static final String PERFORMANCE_LOG_PATTERN = "%s|%s|%dus|%s";

    public static final String CALLTYPE_OUT_SERVICE = "OUT_SERVICE";
}
