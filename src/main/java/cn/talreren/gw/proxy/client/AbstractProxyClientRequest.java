/*
 * Holds the gear, caller and callee names that every proxy client request carries, leaving the
 * protocol payload to subclasses.
 */
package cn.talreren.gw.proxy.client;

import cn.talreren.gw.proxy.ProxyClientRequest;

public abstract class AbstractProxyClientRequest<T> implements ProxyClientRequest<T> {

    private String gearName;
    private String callerName;
    private String calleeName;

    /**
     * Leaves all three names null until the setters run; AbstractProxyClient.execute passes them
     * unchecked to the throttles and access hooks.
     */
    public AbstractProxyClientRequest() {}

    public AbstractProxyClientRequest(String gearName, String callerName, String calleeName) {
        this.gearName = gearName;
        this.callerName = callerName;
        this.calleeName = calleeName;
    }

    @Override
    public String getGearName() {
        return gearName;
    }

    @Override
    public String getCallerName() {
        return callerName;
    }

    @Override
    public String getCalleeName() {
        return calleeName;
    }

    public void setGearName(String gearName) {
        this.gearName = gearName;
    }

    public void setCallerName(String callerName) {
        this.callerName = callerName;
    }

    public void setCalleeName(String calleeName) {
        this.calleeName = calleeName;
    }
}
