/*
 * Exercises SingleProxyLOSBeanSupport both as Spring beans and by hand. Through
 * example-context.xml it checks each registered LOS's annotation values, handler method, exception
 * handlers and bean, and that destroy unregisters the LOS from its client. By hand it checks that
 * afterPropertiesSet registers the handle overload for the most specific request type and refuses
 * a raw subclass. It also checks that the protocol list string is parsed and deduplicated.
 */
package cn.talreren.gw.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.talreren.exception.LOException;
import cn.talreren.gw.ProxyLOS;
import cn.talreren.gw.ProxyLOSRequest;
import cn.talreren.gw.TestProvider;
import cn.talreren.gw.example.DubboReverseLOS;
import cn.talreren.gw.example.ExampleRequest;
import cn.talreren.gw.exception.LOGWExceptionHandler;
import cn.talreren.gw.proxy.client.dubbo.DubboProxyClient;
import cn.talreren.protocol.Protocol;
import cn.talreren.service.LOS;
import cn.talreren.service.LOSMetadata;
import cn.talreren.service.LOSMetadataCenter;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class SingleProxyLOSBeanSupportTest {

    /**
     * Leaves the request type open so that subclasses fix it at different levels; its handle
     * erases to handle(ProxyLOSRequest).
     */
    static class GeneralLOS<R extends ProxyLOSRequest<?>> extends SingleProxyLOSBeanSupport<R, Object, Object> {
        public Object handle(R request) {
            return "general";
        }

        protected void initInternal() {}

        protected void destoryInternal() {}
    }

    static class SpecificRequest implements ProxyLOSRequest<String> {
        public Map<String, String> getConfig() {
            return Collections.emptyMap();
        }

        public String getParam() {
            return null;
        }
    }

    /**
     * Fixing the type adds a compiler bridge handle(ProxyLOSRequest) next to
     * handle(SpecificRequest), and registration has to pick the latter.
     */
    static class SpecificLOS extends GeneralLOS<SpecificRequest> {
        @Override
        public Object handle(SpecificRequest request) {
            return "specific";
        }
    }

    /**
     * The raw supertype leaves no type argument for the support class to read, which is the case
     * afterPropertiesSet rejects.
     */
    @SuppressWarnings("rawtypes")
    static class UntypedLOS extends GeneralLOS {}

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void exampleContextRegistersEachLOSAndDestroyUnregistersIt() throws Exception {
        // The context's Dubbo LOS registers with its client, and the reverse call below needs a
        // live provider, so the provider must be up first.
        TestProvider.start();
        try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("example-context.xml")) {
            LOSMetadata http = LOSMetadataCenter.getLos("example.http.get");
            LOS los = http.getLos();
            assertEquals("example.http.get", los.name());
            assertArrayEquals(new Protocol[] { Protocol.HTTP, Protocol.DUBBO }, los.enableProtocols());
            assertTrue(los.canBeAccess() && los.canBeInvokeByJMX() && los.idempotent());
            assertEquals(ExampleRequest.class, http.getMethod().getParameterTypes()[0]);
            assertEquals(1, http.getExceptionHandlers().size());
            assertTrue(http.getExceptionHandlers().get(0) instanceof LOGWExceptionHandler);

            LOSMetadata dubbo = LOSMetadataCenter.getLos("example.dubbo.reverse");
            DubboReverseLOS reverse = context.getBean(DubboReverseLOS.class);
            assertEquals(reverse, dubbo.getBean());
            assertFalse(dubbo.getLos().canBeInvokeByJMX());
            // Invoking the registered Method on the bean makes the real generic Dubbo call.
            assertEquals("olleh", dubbo.getMethod().invoke(reverse, new ExampleRequest("hello")));

            // Once destroyed, the LOS is no longer registered with its client; registered again,
            // it is destroyed once more when the context closes.
            reverse.destroy();
            // A second unregister failing with LOException shows that destroy already removed the
            // LOS from the client.
            assertThrows(LOException.class, () -> context.getBean(DubboProxyClient.class).unregisterProxyLOS((ProxyLOS) reverse));
            reverse.afterPropertiesSet();
        }
    }

    @Test
    public void mostSpecificHandleIsRegisteredAndUntypedClassIsRefused() throws Exception {
        SpecificLOS specific = new SpecificLOS();
        specific.setServiceName("test.specific");
        // Succeeds with only a service name set; the metadata registration under test needs no
        // proxy client.
        specific.afterPropertiesSet();
        LOSMetadata metadata = LOSMetadataCenter.getLos("test.specific");
        // The registered Method takes SpecificRequest rather than the bridge's ProxyLOSRequest.
        assertEquals(SpecificRequest.class, metadata.getMethod().getParameterTypes()[0]);
        assertEquals("specific", metadata.getMethod().invoke(specific, new SpecificRequest()));

        UntypedLOS untyped = new UntypedLOS();
        untyped.setServiceName("test.untyped");
        assertEquals("Implementation must specify the RequestType!", assertThrows(LOException.class, untyped::afterPropertiesSet).getMessage());
        // A refused class leaves no metadata behind under its name.
        assertNull(LOSMetadataCenter.getLos("test.untyped"));
    }

    @Test
    public void enableProtocolsStringIsParsed() {
        SpecificLOS los = new SpecificLOS();
        // Duplicates are dropped and first-seen order is kept: "HTTP,DUBBO,HTTP" gives [HTTP,
        // DUBBO].
        los.setEnableProtocolsString("HTTP,DUBBO,HTTP");
        assertArrayEquals(new Protocol[] { Protocol.HTTP, Protocol.DUBBO }, los.enableProtocols);
        // A name that is not a Protocol constant fails the whole string with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> los.setEnableProtocolsString("HTTP,SMTP"));
    }
}
