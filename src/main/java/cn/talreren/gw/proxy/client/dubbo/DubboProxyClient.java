/*
 * Makes Dubbo generic calls for the gateway: doExecute looks up a GenericService for the callee
 * and invokes it by method name, parameter types and arguments. References are built once per
 * service name and kept in a concurrent map, each tied to an ApplicationConfig cached per consumer
 * name. Both maps exist only after _init and are emptied by _destroy. A reference points at the
 * registry described by registryConfig, else at referenceUrl, else at Dubbo's defaults.
 * registerProxyLOS builds a reference ahead of use and unregisterProxyLOS removes and destroys it,
 * both keyed by the proxy name.
 */
package cn.talreren.gw.proxy.client.dubbo;

import cn.talreren.box.BoxFactory;
import cn.talreren.exception.LOException;
import cn.talreren.exception.LOSException;
import cn.talreren.gw.ProxyLOS;
import cn.talreren.gw.ProxyLOSRequest;
import cn.talreren.gw.proxy.ProxyClientRequest;
import cn.talreren.gw.proxy.client.AbstractProxyClient;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.rpc.service.GenericService;
import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class DubboProxyClient extends AbstractProxyClient<DubboGenericRequest, Object> {

    /**
     * Computed once when the class loads, under the box root directory; backslashes become forward
     * slashes, so a path such as C:\box\dubbo\lo-gw-dubbo.cache becomes
     * C:/box/dubbo/lo-gw-dubbo.cache.
     */
    private static final String DEFAULT_REGISTRY_FILE =
            new File(BoxFactory.getBox().getBoxDirectory().getRootDirectory(),
                    "dubbo" + File.separator + "lo-gw-dubbo.cache").getAbsolutePath()
                            .replaceAll("\\\\", "/");

    private static final String DEFAULT_REGISTRY_PROTOCOL = "zookeeper";
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private ConcurrentMap<String, ApplicationConfig> applicationConfigCache;
    /**
     * Keyed by Dubbo interface name; a cached reference keeps the timeout, reconnect and registry
     * settings it was built with, so later setter calls only affect services looked up afterwards.
     */
    private ConcurrentMap<String, ReferenceConfig<GenericService>> serviceName2ReferenceConfig;
    /**
     * Passed to ReferenceConfig.setTimeout, which Dubbo reads in milliseconds.
     */
    private int timeout = 10000;
    private String referenceUrl;
    private DubboRegistryConfig registryConfig;
    private boolean sendReconnect = false;

    @Override
    protected Object doExecute(ProxyClientRequest<DubboGenericRequest> request)
            throws LOSException {
        // The gear name serves as the Dubbo application name and the callee name as the interface
        // name.
        GenericService service = getGenericService(request.getGearName(), request.getCalleeName());
        logger.debug("DubboRequest requestContent:{}", JSON.toJSONString(request));
        logger.debug("DubboRequest processing...");
        // Generic invocation needs no interface class on the classpath; parameter types are given
        // as names that match args by position.
        Object response = service.$invoke(request.getProtocolRequest().getMethod(),
                request.getProtocolRequest().getParameterTypes(),
                request.getProtocolRequest().getArgs());
        logger.debug("DubboRequest processed.");
        logger.debug("DubboRequest responseContent:{}", JSON.toJSONString(response));
        return response;
    }

    @Override
    protected void _init() throws LOException {
        applicationConfigCache = new ConcurrentHashMap<>();
        serviceName2ReferenceConfig = new ConcurrentHashMap<>();
    }

    @Override
    protected void _destroy() throws LOException {
        // Each failure is logged and the loop continues, so one broken reference does not keep the
        // others alive.
        for (ReferenceConfig<GenericService> service : serviceName2ReferenceConfig.values()) {
            try {
                service.destroy();
            } catch (Exception e) {
                logger.error("Destroy ReferenceConfig exception.", e);
            }
        }
        serviceName2ReferenceConfig.clear();
        applicationConfigCache.clear();
    }

    @Override
    public void registerProxyLOS(ProxyLOS<ProxyLOSRequest<?>> proxy) throws LOException {
        GenericService service;
        try {
            // Builds and connects the reference now, so a service that cannot be reached fails at
            // registration rather than on the first call.
            service = getGenericService(proxy.getGearName(), proxy.getProxyName());
        } catch (Exception e) {
            // If the reference was cached before the failure, unregistering removes and destroys
            // it, so a later attempt builds a fresh one.
            unregisterProxyLOS(proxy);
            throw new LOException(
                    String.format("Service<%s> of gear<%s> can not be registered! Proxy to<%s>",
                            proxy.getServiceName(), proxy.getGearName(), proxy.getProxyName()),
                    e);
        }
        if (service == null) {
            unregisterProxyLOS(proxy);
            throw new LOException(String.format(
                    "Service<%s> of gear<%s> can not be registered! Proxy to<%s>",
                    proxy.getServiceName(), proxy.getGearName(), proxy.getProxyName()));
        }
    }

    @Override
    public void unregisterProxyLOS(ProxyLOS<ProxyLOSRequest<?>> proxy) throws LOException {
        // Uses the proxy name, the same key getGenericService caches under; a missing entry is
        // reported as an LOException.
        ReferenceConfig<GenericService> reference =
                serviceName2ReferenceConfig.remove(proxy.getProxyName());
        if (reference != null) {
            reference.destroy();
        } else {
            throw new LOException(String.format(
                    "[SHOULD NOT BE HERE]Proxy to<%s> of gear<%s> does not exsists!",
                    proxy.getProxyName(), proxy.getGearName()));
        }
    }

    private GenericService getGenericService(String consumerName, String serviceName) {
        ReferenceConfig<GenericService> reference = serviceName2ReferenceConfig.get(serviceName);
        // The check and the creation are separate steps, so two threads may both build a
        // reference; putIfAbsent below keeps exactly one.
        if (reference == null) {
            reference = new ReferenceConfig<>();
            reference.setGeneric(true);
            reference.setInterface(serviceName);
            reference.setApplication(getApplicationConfig(consumerName));
            reference.setTimeout(timeout);
            // send.reconnect is set only when enabled; otherwise no parameters map is attached.
            if (sendReconnect) {
                Map<String, String> param = new HashMap<String, String>();
                param.put("send.reconnect", "true");
                reference.setParameters(param);
            }
            // registryConfig takes precedence: when it is set, referenceUrl is ignored with a
            // warning; an empty protocol or file falls back to zookeeper or DEFAULT_REGISTRY_FILE.
            if (registryConfig != null) {
                RegistryConfig registry = new RegistryConfig();
                registry.setAddress(registryConfig.getAddress());
                registry.setUsername(registryConfig.getUsername());
                registry.setPassword(registryConfig.getPassword());
                registry.setPort(registryConfig.getPort());
                registry.setProtocol(StringUtils.hasText(registryConfig.getProtocol())
                        ? registryConfig.getProtocol()
                        : DEFAULT_REGISTRY_PROTOCOL);
                registry.setTimeout(registryConfig.getTimeout());
                registry.setSession(registryConfig.getSession());
                registry.setFile(StringUtils.hasText(registryConfig.getFile())
                        ? registryConfig.getFile()
                        : DEFAULT_REGISTRY_FILE);
                registry.setCheck(registryConfig.getCheck());
                registry.setDynamic(registryConfig.getDynamic());
                registry.setRegister(registryConfig.getRegister());
                registry.setSubscribe(registryConfig.getSubscribe());
                registry.setDefault(false);
                reference.setRegistry(registry);
                if (StringUtils.hasText(referenceUrl)) {
                    logger.warn(
                            "[WARNING]referenceUrl not effective when registryConfig is configured!");
                }
            } else if (StringUtils.hasText(referenceUrl)) {
                reference.setUrl(referenceUrl);
            }
            ReferenceConfig<GenericService> preValue =
                    serviceName2ReferenceConfig.putIfAbsent(serviceName, reference);
            if (preValue != null) {
                // another thread registered first: drop ours and use the cached one
                reference.destroy();
                reference = preValue;
            }
        }
        // get() creates the proxy on first use and returns the same one afterwards.
        return reference.get();
    }

    private ApplicationConfig getApplicationConfig(String consumerName) {
        ApplicationConfig applicationConfig = applicationConfigCache.get(consumerName);
        // Same putIfAbsent pattern as the reference cache, so all references for one consumer name
        // share a single ApplicationConfig.
        if (applicationConfig == null) {
            applicationConfig = new ApplicationConfig();
            applicationConfig.setName(consumerName);
            ApplicationConfig preValue =
                    applicationConfigCache.putIfAbsent(consumerName, applicationConfig);
            if (preValue != null) {
                applicationConfig = preValue;
            }
        }
        return applicationConfig;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setSendReconnect(boolean sendReconnect) {
        this.sendReconnect = sendReconnect;
    }

    public void setReferenceUrl(String referenceUrl) {
        this.referenceUrl = referenceUrl;
    }

    public void setRegistryConfig(DubboRegistryConfig registryConfig) {
        this.registryConfig = registryConfig;
    }
}
