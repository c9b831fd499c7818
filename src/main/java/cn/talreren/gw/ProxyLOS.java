package cn.talreren.gw;

import cn.talreren.exception.LOSException;

/**
 * ProxyLOS意味着是要代理其它的GEAR，所以本质上也是一个LOS.
 * 
 *
 * @param <ReqType>
 */
public interface ProxyLOS<ReqType extends ProxyLOSRequest<?>> {

    /**
     * gate中统一的处理函数
     */
    public final static String PROXY_METHOD_NAME = "handle";

    /**
     * 统一的处理函数
     * 
     * @param request
     * @return
     */
    public Object handle(ReqType request) throws LOSException;

    /**
     * 返回代理到的那个gear名
     * 
     * @return
     */
    public String getGearName();

    /**
     * 返回ProxyLOS所提供的服务LOS名
     * 
     * @return
     */
    public String getServiceName();

    /**
     * 返回ProxyLOS的名称，代表用什么方式代理这个服务
     * 
     * @return
     */
    public String getProxyName();
}
