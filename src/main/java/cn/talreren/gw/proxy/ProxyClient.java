package cn.talreren.gw.proxy;

import cn.talreren.exception.LOException;
import cn.talreren.exception.LOSException;
import cn.talreren.gw.ProxyLOS;
import cn.talreren.gw.ProxyLOSRequest;

/**
 * 代理访问的客户端
 * 
 *
 * @param <ReqType> 代理请求类型
 * @param <RespType> 代理响应类型
 */
public interface ProxyClient<ReqType, RespType> {

    /**
     * Sends the protocol request and returns the reply. Failures surface as LOSException.
     */
    public RespType execute(ProxyClientRequest<ReqType> request) throws LOSException;

    /**
     * 注册ProxyLOS
     * 
     * @param proxyLOS
     * @throws LOException 注册失败
     */
    public void registerProxyLOS(ProxyLOS<ProxyLOSRequest<?>> proxyLOS) throws LOException;

    /**
     * 注销ProxyLOS
     * 
     * @param proxyLOS
     * @throws LOException 注销失败
     */
    public void unregisterProxyLOS(ProxyLOS<ProxyLOSRequest<?>> proxyLOS) throws LOException;
}
