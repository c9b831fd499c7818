/*
 * Turns a URL parameter into a proxied HTTP GET. handle builds the request, passes it to the
 * inherited proxyClient with the URL's host as callee name, and returns the status line and the
 * body text joined by a newline.
 */
package cn.talreren.gw.example;

import cn.talreren.exception.LOException;
import cn.talreren.exception.LOSException;
import cn.talreren.gw.proxy.SingleProxyLOSBeanSupport;
import cn.talreren.gw.proxy.client.http.HttpProxyClientRequest;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * A ProxyLOS that GETs the URL it is given through its HttpProxyClient and answers with the
 * status line and body.
 */
public class HttpGetLOS extends SingleProxyLOSBeanSupport<ExampleRequest, HttpUriRequest, CloseableHttpResponse> {

    @Override
    public Object handle(ExampleRequest request) throws LOSException {
        HttpGet get = new HttpGet(request.getParam());
        // try-with-resources closes the response after the body has been read; the host, not the
        // full URL, names the callee.
        try (CloseableHttpResponse response = proxyClient.execute(new HttpProxyClientRequest(gearName, serviceName, get.getURI().getHost(), get))) {
            return response.getStatusLine() + "\n" + EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            // A failure while reading the body or closing the response is wrapped with the URL, so
            // the caller sees which request failed.
            throw new LOSException("Response of <" + request.getParam() + "> can not be read", e);
        }
    }

    @Override
    protected void initInternal() throws LOException {}

    @Override
    protected void destoryInternal() throws LOException {}
}
