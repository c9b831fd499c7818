/*
 * Spring bean base that exposes one proxy service. On init it finds the subclass's most specific
 * handle method and registers it as a LOS with an LOGWExceptionHandler. It then calls initInternal
 * and, if a ProxyClient was set, registers itself with that client; on destroy it unregisters from
 * the client before destoryInternal. Registration settings are fields with defaults (DUBBO only,
 * accessible, JMX-invocable, not idempotent, empty properties) that Spring setters can override
 * before init.
 */
package cn.talreren.gw.proxy;

import cn.talreren.common.leak.prevention.LeakSafeCaller;
import cn.talreren.exception.LOException;
import cn.talreren.gw.ProxyLOS;
import cn.talreren.gw.ProxyLOSRequest;
import cn.talreren.gw.exception.LOGWExceptionHandler;
import cn.talreren.gw.proxy.client.dubbo.DubboProxyClient;
import cn.talreren.protocol.Protocol;
import cn.talreren.service.ServiceExceptionHandler;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

/**
 * 单一注册一个LOS的Support类
 * 
 *
 * @param <ReqType> 请求到该模块的gate请求类型（现在是一定要泛型到ProxyLOS的RequestType一致）
 * @param <ProxyReqType> 该Proxy请求通用请求类型（可能有多种Protocol）
 * @param <ProxyRespType> 该Proxy请求通用的响应类型
 */

public abstract class SingleProxyLOSBeanSupport<ReqType extends ProxyLOSRequest<?>, ProxyReqType, ProxyRespType> extends LOSBeanSupport
        implements ProxyLOS<ReqType>, InitializingBean, DisposableBean {

    /**
     * Injected from the gear.name property. It is passed to registerLOS as the gear name and
     * returned by getGearName.
     */
    @Value("${gear.name}")
    protected String gearName;

    /**
     * Has no default, so without setServiceName registerLOS receives a null service name.
     */
    protected String serviceName;

    protected Protocol[] enableProtocols = { Protocol.DUBBO };

    /*
     * 此LOC默认可被访问的
     */
    protected boolean canBeAccess = true;

    /*
     * 此LOC默认可被JMX触发 调用
     */
    protected boolean canBeInvokeByJMX = true;

    /**
     * 此LOC是否幂等，默认否
     */
    protected boolean idempotent = false;

    /**
     * 该LOS的特征字段
     */
    protected String properties = "";

    /**
     * Optional: when it is null, _init and _destroy skip client registration and unregistration.
     */
    protected ProxyClient<ProxyReqType, ProxyRespType> proxyClient;

    @Override
    public final void _init() throws LOException {
        // Resolved first, so a subclass whose request type cannot be found fails with LOException
        // before anything is registered.
        Method handleMethod = this.findHandleMethod();
        // Holds exactly one handler. It maps an LOGWException, or one within the first 20 causes,
        // onto the response code and message.
        List<ServiceExceptionHandler> exceptionHandlers = new ArrayList<ServiceExceptionHandler>(1);
        exceptionHandlers.add(new LOGWExceptionHandler());

        registerLOS(gearName, serviceName, enableProtocols, canBeAccess, canBeInvokeByJMX, idempotent, properties, handleMethod, null, null,
                exceptionHandlers);

        // Subclass setup finishes after LOS registration but before the proxy client is told about
        // this LOS.
        initInternal();

        // 上下文ClassLoader与DubboProxyClient的ClassLoader不同时，经LeakSafeCaller在后者下执行
        if (proxyClient != null) {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            ClassLoader boxClassLoader = DubboProxyClient.class.getClassLoader();
            if (!contextClassLoader.equals(boxClassLoader)) {
                LeakSafeCaller.call(boxClassLoader, contextClassLoader, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // The raw ProxyLOS cast is needed because this class is a
                        // ProxyLOS<ReqType>, not a ProxyLOS<ProxyLOSRequest<?>>.
                        proxyClient.registerProxyLOS((ProxyLOS) SingleProxyLOSBeanSupport.this);
                        return null;
                    }
                });
            } else {
                proxyClient.registerProxyLOS((ProxyLOS) this);
            }
        }
    }

    protected abstract void initInternal() throws LOException;

    @Override
    public final void _destroy() throws LOException {
        // Mirrors _init with the same ClassLoader switch. It runs before destoryInternal, so the
        // client is told before subclass teardown.
        if (proxyClient != null) {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            ClassLoader boxClassLoader = DubboProxyClient.class.getClassLoader();
            if (!contextClassLoader.equals(boxClassLoader)) {
                LeakSafeCaller.call(boxClassLoader, contextClassLoader, new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        proxyClient.unregisterProxyLOS((ProxyLOS) SingleProxyLOSBeanSupport.this);
                        return null;
                    }
                });
            } else {
                proxyClient.unregisterProxyLOS((ProxyLOS) this);
            }
        }
        this.destoryInternal();
    }

    protected abstract void destoryInternal() throws LOException;

    /**
     * 取参数类型最具体的那个handle方法
     * 
     * @throws LOException
     */
    private Method findHandleMethod() throws LOException {
        // 收集类继承链上的实际泛型参数类型
        List<Class<?>> tTypes = getActualTypeVariableTypes(this.getClass());

        // The outer loop walks the collected type arguments in order and stops at the first one
        // that some public one-argument handle method accepts. Within that pass, a candidate
        // replaces the current one when its parameter type is a subtype. For example, if both
        // handle(ProxyLOSRequest) and handle(MyReq) accept MyReq, handle(MyReq) is kept whichever
        // comes first.
        Method handleMethod = null;
        for (Class<?> tType : tTypes) {
            if (handleMethod != null) {
                break;
            }
            for (Method m : this.getClass().getMethods()) {
                if (PROXY_METHOD_NAME.equals(m.getName()) && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isAssignableFrom(tType)) {
                    if (handleMethod == null) {
                        handleMethod = m;
                    } else {
                        // 根据子类
                        if (handleMethod.getParameterTypes()[0].isAssignableFrom(m.getParameterTypes()[0])) {
                            handleMethod = m;
                        }
                    }
                }
            }
        }
        if (handleMethod != null) {
            return handleMethod;
        }
        // Reached when no handle method accepts any collected type, for example when the walk
        // resolves no type arguments at all.
        throw new LOException("Implementation must specify the RequestType!");
    }

    private List<Class<?>> getActualTypeVariableTypes(Class<?> clazz) throws LOException {
        Class<?> instanceClass = clazz;
        Type type = clazz;
        ArrayList<Class<?>> types = new ArrayList<Class<?>>();
        while (type != null) {
            // Only Object itself is assignable both ways with Object, so the walk stops at the top
            // of the hierarchy.
            if (Object.class.isAssignableFrom(instanceClass) && instanceClass.isAssignableFrom(Object.class)) {
                break;
            }
            // Arguments come from each level's generic superclass. For Foo extends
            // SingleProxyLOSBeanSupport<MyReq, A, B> the list becomes [MyReq, A, B]; the first
            // pass over Foo adds nothing, because a plain Class has no arguments.
            types.addAll(getActualTypeArguments(type));
            type = instanceClass.getGenericSuperclass();
            instanceClass = instanceClass.getSuperclass();
        }
        return types;
    }

    private List<Class<?>> getActualTypeArguments(Type type) throws LOException {
        if (type instanceof Class) {
            return new ArrayList<Class<?>>();
        }
        if (type instanceof ParameterizedType) {
            Type[] typeParameters = ((ParameterizedType) type).getActualTypeArguments();
            ArrayList<Class<?>> types = new ArrayList<Class<?>>();
            for (Type t : typeParameters) {
                // Type variables and wildcards match neither branch and are dropped, so an
                // unresolved ReqType contributes nothing.
                if (t instanceof Class) {
                    types.add((Class<?>) t);
                } else if (t instanceof ParameterizedType) {
                    // Nested arguments are flattened and the raw outer type is skipped, so an
                    // argument MyReq<String> contributes String, not MyReq.
                    types.addAll(getActualTypeArguments(t));
                }
            }
            return types;
        }
        throw new LOException("Type error!");
    }

    /**
     * 返回此ProxyLOS代理将打哪去
     */
    @Override
    public String getGearName() {
        return gearName;
    }

    /**
     * 返回ProxyLOS所提供的服务LOS名
     * 
     * @return ProxyLOS提供的服务名
     */
    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getProxyName() {
        return "";
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setEnableProtocols(Protocol[] enableProtocols) {
        this.enableProtocols = enableProtocols;
    }

    public void setEnableProtocolsString(String enableProtocols) {
        // Names are split on commas into a set, so duplicates collapse ("DUBBO,DUBBO" yields one
        // DUBBO). Protocol.valueOf throws IllegalArgumentException for an unknown name.
        Set<String> protocolNames = StringUtils.commaDelimitedListToSet(enableProtocols);
        List<Protocol> protocols = new ArrayList<Protocol>();
        for (String protocolName : protocolNames) {
            protocols.add(Protocol.valueOf(protocolName));
        }
        this.enableProtocols = protocols.toArray(new Protocol[protocols.size()]);
    }

    /**
     * @param canBeAccess the canBeAccess to set
     */
    public void setCanBeAccess(boolean canBeAccess) {
        this.canBeAccess = canBeAccess;
    }

    public void setCanBeInvokeByJMX(boolean canBeInvokeByJMX) {
        this.canBeInvokeByJMX = canBeInvokeByJMX;
    }

    public void setIdempotent(boolean idempotent) {
        this.idempotent = idempotent;
    }

    /**
     * @param properties the properties to set
     */
    public void setProperties(String properties) {
        this.properties = properties;
    }

    public void setProxyClient(ProxyClient<ProxyReqType, ProxyRespType> proxyClient) {
        this.proxyClient = proxyClient;
    }
}
