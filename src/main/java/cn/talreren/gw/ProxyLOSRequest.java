/*
 * Request for a ProxyLOS: string-keyed config map plus typed parameter.
 */
package cn.talreren.gw;

import java.util.Map;

/**
 * ProxyLOS请求参数，携带Protocol特征数据.
 * 
 */
public interface ProxyLOSRequest<T> {

    public Map<String, String> getConfig();

    public T getParam();
}
