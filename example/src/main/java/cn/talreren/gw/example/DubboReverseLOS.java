/*
 * Sends a request's text to the reverse(String) method of the service named by getProxyName as a
 * generic Dubbo call, through the inherited proxyClient under this bean's gear and service names,
 * and returns the provider's answer unchanged.
 */
package cn.talreren.gw.example;

import cn.talreren.exception.LOException;
import cn.talreren.exception.LOSException;
import cn.talreren.gw.proxy.SingleProxyLOSBeanSupport;
import cn.talreren.gw.proxy.client.dubbo.DubboGenericRequest;
import cn.talreren.gw.proxy.client.dubbo.DubboProxyClientRequest;

/**
 * A ProxyLOS that has the text it is given reversed by the provider's TextService, through its
 * DubboProxyClient.
 */
public class DubboReverseLOS extends SingleProxyLOSBeanSupport<ExampleRequest, DubboGenericRequest, Object> {

    @Override
    public Object handle(ExampleRequest request) throws LOSException {
        // The type-name array must match the argument array one for one; naming java.lang.String
        // lets the generic call pick the reverse method.
        return proxyClient.execute(new DubboProxyClientRequest(gearName, serviceName, getProxyName(), "reverse",
                new String[] { String.class.getName() }, new Object[] { request.getParam() }));
    }

    @Override
    public String getProxyName() {
        return "stubs.provider.TextService";
    }

    @Override
    protected void initInternal() throws LOException {}

    @Override
    protected void destoryInternal() throws LOException {}
}
