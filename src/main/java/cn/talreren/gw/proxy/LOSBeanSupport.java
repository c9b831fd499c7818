/*
 * Registers a service method with LOSMetadataCenter without a source-level LOS annotation. The
 * caller's settings are wrapped in a synthetic LOS annotation, which is combined with the Spring
 * ApplicationContext, this bean, its runtime class, its bean name and the method into an
 * LOSMetadata. That metadata is initialized, optionally given custom filter and exception-handler
 * lists, and then registered under a service name and a gear name. SingleProxyLOSBeanSupport calls
 * registerLOS from _init, which runs in afterPropertiesSet, after Spring has injected both the
 * bean name and the context.
 */
package cn.talreren.gw.proxy;

import cn.talreren.exception.LOException;
import cn.talreren.protocol.Protocol;
import cn.talreren.service.InboundServiceFilter;
import cn.talreren.service.LOS;
import cn.talreren.service.LOSMetadata;
import cn.talreren.service.LOSMetadataCenter;
import cn.talreren.service.OutboundServiceFilter;
import cn.talreren.service.ServiceExceptionHandler;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.CollectionUtils;

/**
 * 本类实现的功能主要是以注册的方式将LOS服务信息注册到运行环境中.<br>
 * 
 */
public abstract class LOSBeanSupport extends LifecycleBeanSupport implements ApplicationContextAware {

    /**
     * Set by Spring before afterPropertiesSet. registerLOS hands it to LOSMetadata, so registering
     * before injection would pass null.
     */
    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * 注册LOS
     * 
     * @param losBeanMethod
     * @throws LOException
     */
    protected void registerLOS(String gearName, String serviceName, Protocol[] enableProtocols, boolean canBeAccess, boolean canBeInvokeByJMX,
            boolean idempotent, String properties, Method losBeanMethod) throws LOException {
        // Null lists mean no custom inbound, outbound or exception-handler lists are set on the
        // metadata.
        this.registerLOS(gearName, serviceName, enableProtocols, canBeAccess, canBeInvokeByJMX, idempotent, properties, losBeanMethod, null, null, null);
    }

    /**
     * 注册LOS
     * 
     * @param losBeanMethod
     * @param defaultInboundServiceFilters
     * @param defaultOutboundServiceFilters
     * @param defaultExceptionHandlers
     * @throws LOException
     */
    protected void registerLOS(String gearName, String serviceName, Protocol[] enableProtocols, boolean canBeAccess, boolean canBeInvokeByJMX,
            boolean idempotent, String properties, Method losBeanMethod, List<InboundServiceFilter> defaultInboundServiceFilters,
            List<OutboundServiceFilter> defaultOutboundServiceFilters, List<ServiceExceptionHandler> defaultExceptionHandlers) throws LOException {

        // 将los注册进 LOSMetadataCenter
        LOS losAnnotation = buildLOSAnnotation(serviceName, enableProtocols, canBeAccess, canBeInvokeByJMX, idempotent, properties);
        // getClass gives the runtime subclass, and getBeanName is filled in by Spring through
        // BeanNameAware in LifecycleBeanSupport.
        LOSMetadata losMetadata = new LOSMetadata(applicationContext, this, this.getClass(), getBeanName(), losBeanMethod, serviceName, losAnnotation);

        // Runs before the custom lists are set and before registration, so the center receives
        // metadata that has been initialized and already holds its custom lists.
        losMetadata.init();

        // Null and empty lists are both skipped, so the metadata's own lists stay unchanged.
        if (!CollectionUtils.isEmpty(defaultInboundServiceFilters)) {
            losMetadata.setCustomInboundServiceFilters(defaultInboundServiceFilters);
        }

        if (!CollectionUtils.isEmpty(defaultOutboundServiceFilters)) {
            losMetadata.setCustomOutboundServiceFilters(defaultOutboundServiceFilters);
        }

        if (!CollectionUtils.isEmpty(defaultExceptionHandlers)) {
            losMetadata.setCustomExceptionHandlers(defaultExceptionHandlers);
        }

        LOSMetadataCenter.registLos(serviceName, gearName, losMetadata);
    }

    /**
     * 构建LOS注解
     * 
     * @param name 注册服务的名字
     * @param enableProtocols
     * @param canBeAccess
     * @param canBeInvokeByJMX
     * @param idempotent
     * @param properties
     * @return
     */
    protected LOS buildLOSAnnotation(final String name, final Protocol[] enableProtocols, final boolean canBeAccess, final boolean canBeInvokeByJMX,
            final boolean idempotent, final String properties) {
        // Anonymous implementation of the LOS annotation interface, so the metadata reads these
        // settings as if the method were annotated. Each member returns the argument captured
        // here.
        return new LOS() {

            @Override
            public Class<? extends Annotation> annotationType() {
                return LOS.class;
            }

            @Override
            public String name() {
                return name;
            }

            @Override
            public Protocol[] enableProtocols() {
                // Returns the caller's array itself, so any later change to that array shows
                // through the annotation.
                return enableProtocols;
            }

            @Override
            public boolean canBeInvokeByJMX() {
                return canBeInvokeByJMX;
            }

            @Override
            public boolean canBeAccess() {
                return canBeAccess;
            }

            @Override
            public String properties() {
                return properties;
            }

            @Override
            public boolean idempotent() {
                return idempotent;
            }

        };
    }
}
