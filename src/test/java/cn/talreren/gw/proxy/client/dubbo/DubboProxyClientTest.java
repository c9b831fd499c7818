/*
 * Runs DubboProxyClient against the shared provider, once through a direct reference URL and once
 * through the test ZooKeeper registry. It checks that generic calls return the reversed text and
 * that the registry client writes its cache file under lo.box.root. It checks that failures
 * surface as Dubbo's RpcException, or as LOException on register and unregister. Finally, it
 * checks that unregistering and destroying release references until the provider holds no
 * connections.
 */
package cn.talreren.gw.proxy.client.dubbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.talreren.exception.LOException;
import cn.talreren.gw.ProxyLOS;
import cn.talreren.gw.ProxyLOSRequest;
import cn.talreren.gw.TestProvider;

import com.alibaba.dubbo.rpc.RpcException;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class DubboProxyClientTest {

    private static final String TEXT_SERVICE = "stubs.provider.TextService";

    @BeforeClass
    public static void startProvider() throws Exception {
        TestProvider.start();
    }

    /**
     * Each test builds its own clients and destroys them in finally, so every test starts counting
     * connections from zero.
     */
    private static DubboProxyClient client(String referenceUrl, DubboRegistryConfig registryConfig) throws Exception {
        DubboProxyClient client = new DubboProxyClient();
        client.setTimeout(3000);
        client.setReferenceUrl(referenceUrl);
        client.setRegistryConfig(registryConfig);
        client.afterPropertiesSet();
        return client;
    }

    private static DubboRegistryConfig zookeeper() {
        DubboRegistryConfig registry = new DubboRegistryConfig();
        registry.setAddress(TestProvider.ZOOKEEPER_HOST);
        registry.setPort(TestProvider.ZOOKEEPER_PORT);
        return registry;
    }

    /**
     * Every call passes the single String "gateway", which reverse turns into "yawetag".
     */
    private static Object call(DubboProxyClient client, String service, String method) throws Exception {
        return client.execute(new DubboProxyClientRequest("gear", "caller", service, method, new String[] { "java.lang.String" },
                new Object[] { "gateway" }));
    }

    /**
     * Raw anonymous ProxyLOS that only supplies names; its proxy name is the Dubbo service that
     * registerProxyLOS looks for.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static ProxyLOS<ProxyLOSRequest<?>> proxyTo(final String service) {
        return new ProxyLOS() {
            public Object handle(ProxyLOSRequest request) {
                return null;
            }

            public String getGearName() {
                return "gear";
            }

            public String getServiceName() {
                return "los";
            }

            public String getProxyName() {
                return service;
            }
        };
    }

    @Test
    public void genericCallThroughReferenceUrlAndThroughZooKeeper() throws Exception {
        DubboProxyClient direct = client(TestProvider.DIRECT_URL, null);
        DubboProxyClient registered = client(null, zookeeper());
        try {
            assertEquals("yawetag", call(direct, TEXT_SERVICE, "reverse"));
            assertEquals("yawetag", call(registered, TEXT_SERVICE, "reverse"));
            // The cache file may appear after the call returns, so the loop polls up to 50 times
            // at 100 ms, about 5 seconds.
            File cache = new File(System.getProperty("lo.box.root"), "dubbo/lo-gw-dubbo.cache");
            for (int i = 0; i < 50 && !cache.isFile(); i++) {
                Thread.sleep(100);
            }
            assertTrue(cache.isFile());
        } finally {
            direct.destroy();
            registered.destroy();
        }
        // connections polls for up to 5 seconds, so a connection that closes late still passes.
        assertEquals(0, TestProvider.connections(0));
    }

    @Test
    public void failedCallsRaiseDubboExceptionsAndReferencesAreReleased() throws Exception {
        DubboProxyClient direct = client(TestProvider.DIRECT_URL, null);
        DubboProxyClient registered = client(null, zookeeper());
        try {
            // A missing method and an unknown service both reach the caller as Dubbo's own
            // RpcException.
            assertThrows(RpcException.class, () -> call(direct, TEXT_SERVICE, "noSuchMethod"));
            assertThrows(RpcException.class, () -> call(direct, "stubs.provider.NobodyService", "reverse"));

            ProxyLOS<ProxyLOSRequest<?>> nobody = proxyTo("stubs.provider.NobodyService");
            // Registering a service with no provider fails and keeps nothing, so unregistering it
            // fails too.
            assertThrows(LOException.class, () -> registered.registerProxyLOS(nobody));
            assertTrue(assertThrows(LOException.class, () -> registered.unregisterProxyLOS(nobody)).getMessage().contains("does not exsists"));

            ProxyLOS<ProxyLOSRequest<?>> text = proxyTo(TEXT_SERVICE);
            // The direct and registered references share one connection, which closes when both
            // are gone.
            registered.registerProxyLOS(text);
            registered.unregisterProxyLOS(text);
            // With the registered reference already gone, destroying the direct client takes the
            // shared connection count to zero.
            direct.destroy();
            assertEquals(0, TestProvider.connections(0));

            // Once connected again, only destroy closes the connection.
            registered.registerProxyLOS(text);
            assertEquals("yawetag", call(registered, TEXT_SERVICE, "reverse"));
            // Only the registered client is live now, so exactly one connection is expected.
            assertEquals(1, TestProvider.connections(1));
        } finally {
            // When the try runs through, direct is already destroyed here, so a second destroy
            // must not throw.
            direct.destroy();
            registered.destroy();
        }
        assertEquals(0, TestProvider.connections(0));
    }
}
