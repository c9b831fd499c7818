package cn.talreren.service;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Stand-in for the LO box: holds the metadata of every registered LOS by service name.
 */
public class LOSMetadataCenter {

    private static final ConcurrentMap<String, LOSMetadata> SERVICES = new ConcurrentHashMap<String, LOSMetadata>();

    public static void registLos(String serviceName, String gearName, LOSMetadata losMetadata) {
        SERVICES.put(serviceName, losMetadata);
    }

    public static LOSMetadata getLos(String serviceName) {
        return SERVICES.get(serviceName);
    }
}
