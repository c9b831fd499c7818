package cn.talreren.protocol.http;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the LO box: the HttpClient settings, each getter parsing its key of the given
 * Properties. CustomDNS holds "host:ip" pairs separated by commas.
 */
public class HttpClientConfigAttrs {

    private final Properties config;

    private final Map<String, String> customDNS = new HashMap<String, String>();

    public HttpClientConfigAttrs(Properties config) {
        this.config = config;
        for (String pair : config.getProperty("CustomDNS", "").split(",")) {
            String[] hostAndIp = pair.trim().split(":");
            if (hostAndIp.length == 2) {
                customDNS.put(hostAndIp[0].trim(), hostAndIp[1].trim());
            }
        }
    }

    private boolean bool(String key) {
        return Boolean.parseBoolean(config.getProperty(key));
    }

    private int integer(String key) {
        return Integer.parseInt(config.getProperty(key).trim());
    }

    public boolean isVerifyHostnameOrNot() {
        return bool("IsVerifyHostnameOrNot");
    }

    public boolean isCustomDNSResolveOrNot() {
        return bool("IsCustomDNSResolveOrNot");
    }

    public Map<String, String> getCustomDNS() {
        return customDNS;
    }

    public boolean isTcpNoDelay() {
        return bool("IsTcpNoDelay");
    }

    public int getSoLinger() {
        return integer("SoLinger");
    }

    public int getConnectionSocketTimeout() {
        return integer("ConnectionSocketTimeout");
    }

    public int getValidateAfterInactivity() {
        return integer("ValidateAfterInactivity");
    }

    public int getMaxHeaderCount() {
        return integer("MaxHeaderCount");
    }

    public int getMaxLineLength() {
        return integer("MaxLineLength");
    }

    public String getCharset() {
        return config.getProperty("Charset");
    }

    public int getBufferSize() {
        return integer("BufferSize");
    }

    public int getMaxTotal() {
        return integer("MaxTotal");
    }

    public int getMaxPerRoute() {
        return integer("MaxPerRoute");
    }

    public boolean isExpectContinueEnabled() {
        return bool("IsExpectContinueEnabled");
    }

    public int getSocketTimeout() {
        return integer("SocketTimeout");
    }

    public int getConnectTimeout() {
        return integer("ConnectTimeout");
    }

    public int getConnectionRequestTimeout() {
        return integer("ConnectionRequestTimeout");
    }

    public long getEvictIdleConnections() {
        return Long.parseLong(config.getProperty("EvictIdleConnections").trim());
    }

    public boolean isEvictExpiredConnections() {
        return bool("IsEvictExpiredConnections");
    }

    public boolean isEnableProxy() {
        return bool("IsEnableProxy");
    }

    public String getProxyIP() {
        return config.getProperty("ProxyIP");
    }

    public int getProxyPort() {
        return integer("ProxyPort");
    }
}
