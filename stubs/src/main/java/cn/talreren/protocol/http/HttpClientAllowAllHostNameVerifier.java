package cn.talreren.protocol.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Stand-in for the LO box: a HostnameVerifier that accepts every host.
 */
public class HttpClientAllowAllHostNameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
