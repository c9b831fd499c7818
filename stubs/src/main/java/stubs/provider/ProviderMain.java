package stubs.provider;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerConfig;
import org.apache.zookeeper.server.ZooKeeperServerMain;

/**
 * Stand-in for another gear: a Dubbo provider of TextService, exported over the dubbo protocol
 * and, when given a ZooKeeper port, registered in a ZooKeeper server that it starts there.
 * Usage: ProviderMain DUBBO_PORT [ZOOKEEPER_PORT]
 */
public class ProviderMain implements TextService {

    @Override
    public String reverse(String text) {
        return new StringBuilder(text).reverse().toString();
    }

    /**
     * Exports TextService on port, registered at zookeeperAddress, or nowhere when it is null.
     */
    public static ServiceConfig<TextService> export(int port, String zookeeperAddress) {
        ServiceConfig<TextService> service = new ServiceConfig<TextService>();
        service.setApplication(new ApplicationConfig("text-provider"));
        service.setRegistry(new RegistryConfig(zookeeperAddress == null ? RegistryConfig.NO_AVAILABLE : zookeeperAddress));
        service.setProtocol(new ProtocolConfig("dubbo", port));
        service.setInterface(TextService.class);
        service.setRef(new ProviderMain());
        service.export();
        return service;
    }

    /**
     * Starts the real ZooKeeper server on port and returns once it takes connections.
     */
    public static void startZooKeeper(int port) throws Exception {
        File dataDir = Files.createTempDirectory("zookeeper").toFile();
        final ServerConfig config = new ServerConfig();
        config.parse(new String[] { String.valueOf(port), dataDir.getAbsolutePath() });
        Thread server = new Thread(() -> {
            try {
                new ZooKeeperServerMain().runFromConfig(config);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "zookeeper");
        server.setDaemon(true);
        server.start();
        for (int tries = 0;; tries++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String zookeeperAddress = null;
        if (args.length > 1) {
            startZooKeeper(Integer.parseInt(args[1]));
            zookeeperAddress = "zookeeper://127.0.0.1:" + args[1];
        }
        export(Integer.parseInt(args[0]), zookeeperAddress);
        System.out.println("TextService exported on port " + args[0]
                + (zookeeperAddress == null ? "" : ", registered at " + zookeeperAddress));
        Thread.currentThread().join();
    }
}
