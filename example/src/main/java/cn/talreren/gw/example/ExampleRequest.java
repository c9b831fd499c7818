package cn.talreren.gw.example;

import cn.talreren.gw.ProxyLOSRequest;

import java.util.Collections;
import java.util.Map;

/**
 * The request that the example's ProxyLOS beans take: one text parameter, no settings.
 */
public class ExampleRequest implements ProxyLOSRequest<String> {

    private final String param;

    public ExampleRequest(String param) {
        this.param = param;
    }

    @Override
    public Map<String, String> getConfig() {
        return Collections.emptyMap();
    }

    @Override
    public String getParam() {
        return param;
    }
}
