/*
 * Tests HttpProxyClient against an in-process HttpServer that echoes the request method and body
 * and records each request's client port and URI. The tests cover Spring wiring with the box.name
 * placeholder and the mapping of unknown-host, silent-server and refused failures to gateway codes
 * or LOSException. They cover per-box properties files under lo.box.config that switch off
 * connection reuse, add custom DNS and enable a forward proxy. They also cover call control:
 * refusal before start, after destroy, when throttled and on a null request, with one performance
 * log line per call.
 */
package cn.talreren.gw.proxy.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.talreren.common.util.NDC;
import cn.talreren.exception.LOSException;
import cn.talreren.gw.exception.LOGWException;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

public class HttpProxyClientTest {

    /** Remote port and request URI of each request the server took. */
    private static final List<String> requests = new CopyOnWriteArrayList<String>();
    private static HttpServer server;
    private static String base;

    /**
     * A fresh folder for each test, used as lo.box.config so that one test's box files never reach
     * another.
     */
    @Rule
    public TemporaryFolder boxConfig = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The remote port identifies the client-side connection, so tests can tell whether two
            // calls shared one connection.
            requests.add(exchange.getRemoteAddress().getPort() + " " + exchange.getRequestURI());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The reply is the method name followed by the request body: a POST of " hello" comes
            // back as "POST hello".
            body.write(exchange.getRequestMethod().getBytes(StandardCharsets.UTF_8));
            int b;
            while ((b = exchange.getRequestBody().read()) != -1) {
                body.write(b);
            }
            // Sending the exact length lets the client read the body to its end and keep the
            // connection for reuse.
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * Sets lo.box.config before the client starts and writes
     * box/<boxName><extName>-gw.httpclient.properties there; for example, box dns-box with ext
     * name -proxy gives box/dns-box-proxy-gw.httpclient.properties. A null boxFile writes no file,
     * so the client keeps its defaults.
     */
    private HttpProxyClient client(String boxName, String extName, String boxFile) throws Exception {
        System.setProperty("lo.box.config", boxConfig.getRoot().getPath());
        if (boxFile != null) {
            File file = new File(boxConfig.getRoot(), "box/" + boxName + extName + "-gw.httpclient.properties");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), boxFile.getBytes(StandardCharsets.UTF_8));
        }
        HttpProxyClient client = new HttpProxyClient();
        client.boxName = boxName;
        client.setHttpClientConfigFileExtName(extName);
        client.afterPropertiesSet();
        return client;
    }

    private static String call(HttpProxyClient client, HttpUriRequest request) throws Exception {
        // Closing the response frees its connection, which the reuse check below depends on.
        try (CloseableHttpResponse response = client.execute(new HttpProxyClientRequest("gear", "caller", "callee", request))) {
            return response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity());
        }
    }

    @Test
    public void springWiredClientProxiesGetAndPost() throws Exception {
        // Supplies box.name, which becomes the client's boxName when Spring builds the bean.
        PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
        Properties properties = new Properties();
        properties.setProperty("box.name", "spring-box");
        placeholders.setProperties(properties);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.addBeanFactoryPostProcessor(placeholders);
            context.registerBean(HttpProxyClient.class);
            // refresh applies the placeholders and runs the bean's initialisation; registering
            // alone does neither.
            context.refresh();
            HttpProxyClient client = context.getBean(HttpProxyClient.class);
            assertEquals("spring-box", client.boxName);
            assertEquals("200 GET", call(client, new HttpGet(base + "/get")));
            HttpPost post = new HttpPost(base + "/post");
            post.setEntity(new StringEntity(" hello"));
            assertEquals("200 POST hello", call(client, post));
        }
    }

    @Test
    public void failuresBecomeGatewayCodesOrLOSException() throws Exception {
        HttpProxyClient client = client("plain-box", "", null);
        // An unknown host maps to gateway code 100100, with the failing URL in the message.
        LOGWException unknownHost = assertThrows(LOGWException.class, () -> call(client, new HttpGet("http://no-such-host.invalid/x")));
        assertEquals("100100", unknownHost.getErrorCode());
        assertTrue(unknownHost.getMessage().contains("http://no-such-host.invalid/x"));

        // Run under another context class loader, the failure comes back through LeakSafeCaller
        // unwrapped.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0]));
        try {
            assertEquals("100100", assertThrows(LOGWException.class, () -> call(client, new HttpGet("http://no-such-host.invalid/"))).getErrorCode());
        } finally {
            // Restored in finally because the context class loader belongs to the thread and the
            // later steps run on it.
            Thread.currentThread().setContextClassLoader(HttpProxyClient.class.getClassLoader());
        }

        // Accepts each connection, reads one byte and closes it without an answer, so the client
        // gets no response, which comes back as code 100000.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // Loops until accept throws, which happens when the ServerSocket closes at the end of
            // the try.
            Thread closer = new Thread(() -> {
                while (true) {
                    try (Socket socket = silent.accept()) {
                        socket.getInputStream().read();
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            closer.start();
            HttpGet get = new HttpGet("http://127.0.0.1:" + silent.getLocalPort() + "/");
            assertEquals("100000", assertThrows(LOGWException.class, () -> call(client, get)).getErrorCode());
        }

        int closedPort;
        // Binding and then closing a socket yields a port that is very likely unbound, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        // A refused connection is not mapped to a gateway code; it comes back as LOSException with
        // a fixed message.
        LOSException refused = assertThrows(LOSException.class, () -> call(client, new HttpGet("http://127.0.0.1:" + closedPort + "/")));
        assertEquals("Http execute failed!", refused.getMessage());
        client.destroy();
    }

    @Test
    public void boxFileOverridesDefaultsKeyByKey() throws Exception {
        // With default settings, both requests arrive from the same client port, so the connection
        // was reused.
        HttpProxyClient reusing = client("reuse-box", "", null);
        requests.clear();
        call(reusing, new HttpGet(base + "/a"));
        call(reusing, new HttpGet(base + "/b"));
        assertEquals(requests.get(0).split(" ")[0], requests.get(1).split(" ")[0]);
        reusing.destroy();

        HttpProxyClient dns = client("dns-box", "",
                "IsCustomDNSResolveOrNot=true\nCustomDNS=made-up.test:127.0.0.1\nIsReuseConnectionOrNot=false\n");
        requests.clear();
        String madeUp = "http://made-up.test:" + server.getAddress().getPort();
        assertEquals("200 GET", call(dns, new HttpGet(madeUp + "/a")));
        call(dns, new HttpGet(madeUp + "/b"));
        assertNotEquals(requests.get(0).split(" ")[0], requests.get(1).split(" ")[0]);
        dns.destroy();

        // Same box with another ext name, so a second file is read; through a proxy the request
        // line carries the absolute URL, which is why the recorded URI ends with the full address.
        HttpProxyClient proxied = client("dns-box", "-proxy",
                "IsEnableProxy=true\nProxyIP=127.0.0.1\nProxyPort=" + server.getAddress().getPort() + "\n");
        requests.clear();
        assertEquals("200 GET", call(proxied, new HttpGet("http://elsewhere.test/via-proxy")));
        assertTrue(requests.get(0).endsWith(" http://elsewhere.test/via-proxy"));
        proxied.destroy();
    }

    @Test
    public void callControlRefusesAndLogsEachCallPastTheRunningCheck() throws Exception {
        HttpProxyClient neverStarted = new HttpProxyClient();
        HttpGet get = new HttpGet(base + "/");
        // A client that never ran afterPropertiesSet refuses the call and reports <-1> in the
        // message.
        assertTrue(assertThrows(LOSException.class, () -> call(neverStarted, get)).getMessage().contains("<-1>"));

        HttpProxyClient client = client("control-box", "", null);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Captures stderr so the log lines of the calls below can be counted.
        System.setErr(new PrintStream(log, true));
        // A limit of 0 for this callee makes the throttle refuse the very first call.
        System.setProperty("lo.box.callout.limit.callee.throttled-callee", "0");
        try {
            LOSException throttled = assertThrows(LOSException.class,
                    () -> client.execute(new HttpProxyClientRequest("gear", "caller", "throttled-callee", get)));
            assertEquals("Throttle refused the request!", throttled.getMessage());
            assertTrue(assertThrows(LOSException.class, () -> client.execute(new HttpProxyClientRequest("gear", "caller", "null-callee", null)))
                    .getMessage().startsWith("ProtocolRequest of ProxyClientRequest is null!"));
            // A call nested in one that already has a request id logs that id and leaves it there.
            NDC.push("outer-request-id");
            assertEquals("200 GET", call(client, get));
            assertEquals(1, NDC.getDepth());
            assertEquals("outer-request-id", NDC.pop());
        } finally {
            System.clearProperty("lo.box.callout.limit.callee.throttled-callee");
            System.setErr(err);
        }
        String[] lines = log.toString("UTF-8").split("\n");
        // One line per call: throttled, null request and nested; the first carries a fresh
        // 32-character id and the last the outer id.
        assertEquals(3, lines.length);
        assertTrue(lines[0].matches(".*lo.performance.logger - OUT_SERVICE\\|throttled-callee\\|\\d+us\\|\\w{32}"));
        assertTrue(lines[1].contains("|null-callee|"));
        assertTrue(lines[2].matches(".*\\|callee\\|\\d+us\\|outer-request-id"));

        client.destroy();
        // After destroy the client refuses again, this time reporting <3> in the message.
        assertTrue(assertThrows(LOSException.class, () -> call(client, get)).getMessage().contains("<3>"));
    }
}
