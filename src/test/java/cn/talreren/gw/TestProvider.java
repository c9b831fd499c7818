package cn.talreren.gw;

import com.alibaba.dubbo.remoting.exchange.ExchangeServer;
import com.alibaba.dubbo.rpc.protocol.dubbo.DubboProtocol;

import stubs.provider.ProviderMain;

/**
 * Starts, once for all tests, ZooKeeper on 2181 and the provider stand-in on 20880, registered
 * there. The test JVM has a network namespace of its own, so these ports are free.
 */
public class TestProvider {

    public static final String ZOOKEEPER_HOST = "127.0.0.1";
    public static final int ZOOKEEPER_PORT = 2181;
    public static final String DIRECT_URL = "dubbo://127.0.0.1:20880";

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            ProviderMain.startZooKeeper(ZOOKEEPER_PORT);
            // Named otherwise than by the clients, so that Dubbo gives the provider a registry of
            // its own, as it has in another process.
            ProviderMain.export(20880, "zookeeper://localhost:" + ZOOKEEPER_PORT);
            started = true;
        }
    }

    /**
     * Waits up to 5 seconds for the provider to have the given number of client connections.
     */
    public static int connections(int expected) throws InterruptedException {
        int connections = 0;
        for (int i = 0; i < 50; i++) {
            connections = 0;
            for (ExchangeServer server : DubboProtocol.getDubboProtocol().getServers()) {
                connections += server.getChannels().size();
            }
            if (connections == expected) {
                break;
            }
            Thread.sleep(100);
        }
        return connections;
    }
}
