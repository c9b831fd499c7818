package cn.talreren.common.util;

import java.util.UUID;

/**
 * Stand-in for the LO box: hands out request ids.
 */
public class RequestIdProvider {

    public static String get() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
