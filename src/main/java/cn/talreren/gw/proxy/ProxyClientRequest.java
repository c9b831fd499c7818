package cn.talreren.gw.proxy;

/**
 * 向远程发请求的Client的参数
 * 
 *
 * @param <T>
 */
public interface ProxyClientRequest<T> {

    /**
     * 代理调用从哪个Gear上出来
     * 
     * @return
     */
    public String getGearName();

    /**
     * Caller and callee names of the proxied call, as given by the implementation.
     */
    public String getCallerName();

    public String getCalleeName();

    /**
     * 需要发送出去的协议请求
     * 
     * @return
     */
    public T getProtocolRequest();
}
