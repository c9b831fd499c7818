/*
 * String keys, one per LOS registration attribute (name, enabled protocols, access, JMX
 * invocation, properties and idempotence), matching the attributes that LOSBeanSupport puts on the
 * LOS annotation it builds.
 */
package cn.talreren.gw;

public class Constants {

    /**
     * LOS,LOCDic服务名字
     */
    public static final String HANDLE_CONTEXT_KEY_LOS_NAME = "LOS_name";

    /**
     * 设置接入访方访问能力值
     */
    public static final String HANDLE_CONTEXT_KEY_LOS_ENABLE_PROTOCOLS = "LOS_enableProtocols";

    /**
     * 该LOS能否被接入访问
     */
    public static final String HANDLE_CONTEXT_KEY_LOS_CAN_BE_ACCESS = "LOS_canBeAccess";

    /**
     * 该LOS是否支持JMX调用过来的请求
     */
    public static final String HANDLE_CONTEXT_KEY_LOS_CAN_BE_INVOKE_BY_JMX = "LOS_canBeInvokeByJMX";

    /**
     * 该LOS的一些LOC特征字段
     */
    public static final String HANDLE_CONTEXT_KEY_LOS_PROPERTIES = "LOS_properties";

    /**
     * 该相关服务是否幂等
     */
    public static final String HANDLE_CONTEXT_KEY_LOS_IDEMPOTENT = "LOS_idempotent";
}
