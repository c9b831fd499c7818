package cn.talreren.gw.proxy.client;

import cn.talreren.exception.LOException;

import javax.net.ssl.SSLContext;

/**
 * Builds an SSLContext and reports any failure as LOException.
 */
public interface SSLBuilder {

    /**
     * Creates the SSL context.
     * @return the created SSLContext
     * @throws LOException if the context cannot be created
     */
    SSLContext createSSLContext() throws LOException;
}
