/*
 * Carries the Apache request that HttpProxyClient.doExecute sends, together with the three names
 * passed to the base request class.
 */
package cn.talreren.gw.proxy.client.http;

import cn.talreren.gw.proxy.client.AbstractProxyClientRequest;

import org.apache.http.client.methods.HttpUriRequest;

public class HttpProxyClientRequest extends AbstractProxyClientRequest<HttpUriRequest> {

	private HttpUriRequest httpRequest;
	
	/**
	 * Leaves httpRequest null until setHttpRequest is called, so getProtocolRequest returns null
	 * until then.
	 */
	public HttpProxyClientRequest() {
		
	}
	
	public HttpProxyClientRequest(String gearName, String callerName, String calleeName, HttpUriRequest httpRequest) {
		super(gearName, callerName, calleeName);
		this.httpRequest = httpRequest;
	}

	@Override
	public HttpUriRequest getProtocolRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpUriRequest httpRequest) {
		this.httpRequest = httpRequest;
	}
	
}
