/*
 * Adds a connection-reuse flag to the protocol-level HttpClient settings and reads it from the
 * same Properties object.
 */
package cn.talreren.gw.proxy.client.http;

import java.util.Properties;

public class HttpClientConfigAttrs extends cn.talreren.protocol.http.HttpClientConfigAttrs {
	
	private boolean isReuseConnectionOrNot;

	public HttpClientConfigAttrs(Properties httpClientConfig) {
		super(httpClientConfig);
		// Boolean.valueOf gives false when the key is absent, so reuse stays off unless the key is
		// set to "true".
		this.isReuseConnectionOrNot = Boolean.valueOf(httpClientConfig
				.getProperty("IsReuseConnectionOrNot"));
	}

	public boolean isReuseConnectionOrNot() {
		return isReuseConnectionOrNot;
	}

}
