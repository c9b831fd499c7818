/*
 * Dubbo form of a proxy client request: the three routing names from the base class plus a
 * DubboGenericRequest returned as the protocol request.
 */
package cn.talreren.gw.proxy.client.dubbo;

import cn.talreren.gw.proxy.client.AbstractProxyClientRequest;

public class DubboProxyClientRequest extends AbstractProxyClientRequest<DubboGenericRequest> {

    private DubboGenericRequest dubboGenericRequest;

    /**
     * Leaves the protocol request null; AbstractProxyClient.execute rejects such a request with an
     * LOSException unless setDubboGenericRequest is called first.
     */
    public DubboProxyClientRequest() {}

    public DubboProxyClientRequest(String gearName, String callerName, String calleeName,
            String method, String[] parameterTypes, Object[] args) {
        super(gearName, callerName, calleeName);
        this.dubboGenericRequest = new DubboGenericRequest(method, parameterTypes, args);
    }

    public DubboProxyClientRequest(String gearName, String callerName, String calleeName,
            DubboGenericRequest dubboGenericRequest) {
        super(gearName, callerName, calleeName);
        this.dubboGenericRequest = dubboGenericRequest;
    }

    @Override
    public DubboGenericRequest getProtocolRequest() {
        return dubboGenericRequest;
    }

    public void setDubboGenericRequest(DubboGenericRequest dubboGenericRequest) {
        this.dubboGenericRequest = dubboGenericRequest;
    }
}
