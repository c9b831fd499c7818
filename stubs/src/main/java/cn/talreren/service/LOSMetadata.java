package cn.talreren.service;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the LO box: what the box knows of one LOS, enough to call it and handle its
 * exceptions.
 */
public class LOSMetadata {

    private final Object bean;
    private final Method method;
    private final LOS los;
    private List<InboundServiceFilter> inboundServiceFilters;
    private List<OutboundServiceFilter> outboundServiceFilters;
    private List<ServiceExceptionHandler> exceptionHandlers;

    public LOSMetadata(ApplicationContext applicationContext, Object bean, Class<?> beanClass, String beanName, Method method,
            String serviceName, LOS los) {
        this.bean = bean;
        this.method = method;
        this.los = los;
    }

    /**
     * Starts with no filters and no exception handlers of the box's own.
     */
    public void init() {
        inboundServiceFilters = new ArrayList<InboundServiceFilter>();
        outboundServiceFilters = new ArrayList<OutboundServiceFilter>();
        exceptionHandlers = new ArrayList<ServiceExceptionHandler>();
    }

    public void setCustomInboundServiceFilters(List<InboundServiceFilter> inboundServiceFilters) {
        this.inboundServiceFilters = inboundServiceFilters;
    }

    public void setCustomOutboundServiceFilters(List<OutboundServiceFilter> outboundServiceFilters) {
        this.outboundServiceFilters = outboundServiceFilters;
    }

    public void setCustomExceptionHandlers(List<ServiceExceptionHandler> exceptionHandlers) {
        this.exceptionHandlers = exceptionHandlers;
    }

    public Object getBean() {
        return bean;
    }

    public Method getMethod() {
        return method;
    }

    public LOS getLos() {
        return los;
    }

    public List<ServiceExceptionHandler> getExceptionHandlers() {
        return exceptionHandlers;
    }
}
