/*
 * Builds a pooled Apache HttpClient from layered properties and sends gateway HTTP requests
 * through it. _init first runs initHttpClientCfg, which renders a classpath default config as a
 * Freemarker template with the local host address and then overlays a per-box file. initHttpClient
 * then reads those settings to build the SSL socket factory, a custom DNS resolver, the connection
 * pool and the client. doExecute sends each request on that shared client and maps connection
 * failures to gateway error codes. _destroy closes the client and clears the fields that _init
 * filled, so doExecute depends on _init having run.
 */
package cn.talreren.gw.proxy.client.http;

import cn.talreren.common.ConfigGroup;
import cn.talreren.common.ConfigHelper;
import cn.talreren.common.util.FreemarkerUtil;
import cn.talreren.common.util.LONetUtil;
import cn.talreren.common.util.PropertiesUtil;
import cn.talreren.exception.LOException;
import cn.talreren.exception.LOSException;
import cn.talreren.gw.exception.ExpRetCodes;
import cn.talreren.gw.exception.LOGWException;
import cn.talreren.gw.proxy.ProxyClientRequest;
import cn.talreren.gw.proxy.client.AbstractProxyClient;
import cn.talreren.gw.proxy.client.SSLBuilder;
import cn.talreren.protocol.http.HttpClientAllowAllHostNameVerifier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.MessageConstraints;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultClientConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultDnsResolver;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.StringUtils;

public class HttpProxyClient extends AbstractProxyClient<HttpUriRequest, CloseableHttpResponse> {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final String HTTPCLIENT_CONFIG_FILE_SUFFIX="-gw.httpclient.properties";
	private static final String CLASSPATH_PREFIX = "cn/talreren/gw/proxy/client/http/";
	/**
	 * Resolves to def-gw.httpclient.properties, which is looked up under CLASSPATH_PREFIX as the
	 * base layer of the config.
	 */
	private static final String DEFAULT_HTTPCLIENT_CONFIG_FILE = "def"+HTTPCLIENT_CONFIG_FILE_SUFFIX;
	
	/**
	 * Optional infix placed between the box name and the suffix when naming the override file;
	 * null or blank means no infix.
	 */
	private String httpClientConfigFileExtName = null;
	
	/**
	 * Built by initHttpClientCfg, then read by initHttpClient and by the DNS resolver on every
	 * lookup; _destroy resets it to null.
	 */
	private HttpClientConfigAttrs httpClientConfigAttrs = null;
	
	/**
	 * connManager, defaultRequestConfig and httpclient are all set together in initHttpClient and
	 * cleared together in _destroy.
	 */
	private PoolingHttpClientConnectionManager connManager = null;
	private RequestConfig defaultRequestConfig = null;
	private CloseableHttpClient httpclient = null;
	
	/**
	 * Optional; when null, buildSSLContext falls back to the JVM's default SSL context.
	 */
	private SSLBuilder sslBuilder;
	
	/**
	 * Selects which per-box override file initHttpClientCfg reads.
	 */
	@Value("${box.name}")
	protected String boxName;

	/**
	 * The response is returned without being closed here, so the caller must close it to release
	 * its pooled connection.
	 */
	@Override
	protected CloseableHttpResponse doExecute(
			ProxyClientRequest<HttpUriRequest> clientRequest)
			throws LOSException {
		
		HttpUriRequest request = clientRequest.getProtocolRequest();
		logger.debug("RequestLine:{}", request.getRequestLine().toString());
		logger.debug("Request Headers start:==================================");
		for(Header header:request.getAllHeaders()){
			logger.debug(header.toString());
		}
		logger.debug("Request Headers end:==================================");
		
		CloseableHttpResponse response = null;
		boolean invokeCloseResponse = false;
		try{
			logger.debug("HttpRequest processing...");
			response = httpclient.execute(request); // 阻塞，直到服务端返回response才会终止执行
			logger.debug("HttpRequest processed.");
		}catch(NoHttpResponseException t){
			throw new LOGWException(
					ExpRetCodes.HTTP_NOT_RETURN_RESPONSE,
					"Server did not give a response message", 
					t);
		}catch(ConnectTimeoutException | UnknownHostException t){
			// Covers connect timeouts and hosts that cannot be resolved, including lookups that
			// fail in the custom resolver; the URI is put in the message.
			throw new LOGWException(
					ExpRetCodes.HTTP_DESTINATION_UNREACHABLE,
					String.format("Can not connect to uri<%s>", request.getURI()), 
					t);
		}catch(Exception t){
			invokeCloseResponse = true;
			logger.error("Http execute failed!", t);
			throw new LOSException("Http execute failed!", t);
		}finally{
			// 确保链接被释放回链接池
			if(invokeCloseResponse && response!=null){
				try {
					response.close();
				} catch (IOException e) {
					logger.error("The CloseableHttpResponse close fail.", e);
				}
			}
		}
		// This point is reached only when execute returned normally, so response is non-null.
		logger.debug("Response StatusLine:{}", response.getStatusLine().toString());
		logger.debug("Response Headers start:==================================");
		for(Header header:response.getAllHeaders()){
			logger.debug(header.toString());
		}
		logger.debug("Response Headers end:==================================");
		
		return response;
	}

	/**
	 * The order matters because initHttpClient reads httpClientConfigAttrs, which
	 * initHttpClientCfg must fill first.
	 */
	@Override
	protected void _init() throws LOException {
		initHttpClientCfg();
		initHttpClient();
	}

	private void initHttpClientCfg() throws LOException{
		Map<Object, Object> model = new HashMap<Object, Object>();
		// Exposes the local host address to the default template as instanceIp.
		model.put("instanceIp", LONetUtil.getLocalHost());
		// The raw template text is read first, then rendered by Freemarker, and the result is
		// parsed into Properties.
		String defaultHttpClientConfigValue = ConfigHelper.getClassPathConfigValue(
				CLASSPATH_PREFIX,
				DEFAULT_HTTPCLIENT_CONFIG_FILE);
		String defaultHttpClientConfig = FreemarkerUtil
				.getString(
						DEFAULT_HTTPCLIENT_CONFIG_FILE,
						defaultHttpClientConfigValue, model);
		Properties httpClientConfig = PropertiesUtil
				.toProperties(defaultHttpClientConfig);
		
		// For boxName "order", the file is "<box group>/order-gw.httpclient.properties"; if the
		// infix "-ext" is set, it becomes "<box group>/order-ext-gw.httpclient.properties".
		String boxHttpClientConfigFile = new StringBuilder(String.valueOf(ConfigGroup.BOX.getValue()))
				.append("/").append(boxName)
				.append(HTTPCLIENT_CONFIG_FILE_SUFFIX).toString();
		if (StringUtils.hasText(httpClientConfigFileExtName)) {
			boxHttpClientConfigFile = new StringBuilder(String.valueOf(ConfigGroup.BOX.getValue()))
					.append("/").append(boxName).append(httpClientConfigFileExtName)
					.append(HTTPCLIENT_CONFIG_FILE_SUFFIX).toString();
		}
		String customHttpClientConfig = ConfigHelper
				.getConfigValue(boxHttpClientConfigFile);
		PropertiesUtil.toProperties(httpClientConfig,
				customHttpClientConfig); // 自定义配置直接覆盖默认配置
		// Wraps the merged default-plus-override properties.
		httpClientConfigAttrs = new HttpClientConfigAttrs(httpClientConfig);
	}
	
	private void initHttpClient()throws LOException{
		// 创建HttpClient
		SSLContext sslcontext = buildSSLContext();
		SSLConnectionSocketFactory sslsf = null;
		// When verification is off, the allow-all verifier accepts any certificate host name on
		// https connections.
		if (httpClientConfigAttrs.isVerifyHostnameOrNot()) {
			sslsf = new SSLConnectionSocketFactory(sslcontext,
					SSLConnectionSocketFactory.getDefaultHostnameVerifier());
		} else {
			sslsf = new SSLConnectionSocketFactory(sslcontext,
					new HttpClientAllowAllHostNameVerifier());
		}
		// Maps each URI scheme to its socket factory, so only http and https targets can be
		// connected.
		Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
				.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.INSTANCE)
				.register("https", sslsf).build();
		// DNS Resolver
		DnsResolver dnsResolver = new SystemDefaultDnsResolver() {
			@Override
			public InetAddress[] resolve(final String host)
					throws UnknownHostException {
				// The custom DNS table is read on each resolve, so only hosts mapped in
				// getCustomDNS bypass system resolution. A mapped host yields exactly one address.
				if (httpClientConfigAttrs.isCustomDNSResolveOrNot()) {
					String targetIP = (String) httpClientConfigAttrs.getCustomDNS()
							.get(host);
					if (targetIP != null) {
						String[] ipParts = targetIP.split("\\.");
						// 每段按0-255解析后取低8位
						byte one = (byte) Integer.parseInt(ipParts[0]);
						byte two = (byte) Integer.parseInt(ipParts[1]);
						byte three = (byte) Integer.parseInt(ipParts[2]);
						byte four = (byte) Integer.parseInt(ipParts[3]);
						return new InetAddress[] { InetAddress
								.getByAddress(new byte[] { one, two, three,
										four }) };
					} else {
						// The host has no custom mapping, so system resolution is used.
						return super.resolve(host);
					}
				} else {
					return super.resolve(host);
				}
			}
		};

		// 创建连接管理器(使用连接池)
		connManager = new PoolingHttpClientConnectionManager(
				socketFactoryRegistry, dnsResolver);
		// 可以明确socket配置(我们可以通过socket配置来对socket进行调优，例如禁用Nagle算法等).
		SocketConfig socketConfig = SocketConfig.custom()
				.setTcpNoDelay(httpClientConfigAttrs.isTcpNoDelay())
				.setSoLinger(httpClientConfigAttrs.getSoLinger())
				.setSoTimeout(httpClientConfigAttrs.getConnectionSocketTimeout())
				.build();
		// These socket options apply to every pooled connection. The request-level socket timeout
		// is set separately in defaultRequestConfig.
		connManager.setDefaultSocketConfig(socketConfig);

		// 连接空闲超过该毫秒数后，再次使用前先检查其是否仍然有效
		connManager.setValidateAfterInactivity(httpClientConfigAttrs.getValidateAfterInactivity());

		// Create message constraints
		MessageConstraints messageConstraints = MessageConstraints.custom()
				.setMaxHeaderCount(httpClientConfigAttrs.getMaxHeaderCount()).setMaxLineLength(httpClientConfigAttrs.getMaxLineLength())
				.build();
		// Create connection configuration
		ConnectionConfig connectionConfig = ConnectionConfig.custom()
				.setMalformedInputAction(CodingErrorAction.IGNORE)
				.setUnmappableInputAction(CodingErrorAction.IGNORE)
				.setCharset(Charset.forName(httpClientConfigAttrs.getCharset()))
				.setMessageConstraints(messageConstraints).setBufferSize(httpClientConfigAttrs.getBufferSize()).build();
		// Malformed or unmappable bytes are ignored rather than raising errors. Charset.forName
		// throws if the configured charset name is unknown.
		connManager.setDefaultConnectionConfig(connectionConfig);

		// 设置连接池最大并发连接数
		connManager.setMaxTotal(httpClientConfigAttrs.getMaxTotal());
		// 设置每个路由的默认最大连接数
		connManager.setDefaultMaxPerRoute(httpClientConfigAttrs.getMaxPerRoute());

		// 定制 cookie 策略基于项目逻辑处理
		CookieStore cookieStore = new BasicCookieStore();
		// Sets three separate limits: the wait for a TCP connect, the wait for data on the socket,
		// and the wait to lease a connection from the pool.
		defaultRequestConfig = RequestConfig.custom()
				.setCookieSpec(CookieSpecs.DEFAULT)
				.setExpectContinueEnabled(
						httpClientConfigAttrs.isExpectContinueEnabled())
				.setSocketTimeout(httpClientConfigAttrs.getSocketTimeout())
				.setConnectTimeout(httpClientConfigAttrs.getConnectTimeout())
				.setConnectionRequestTimeout(httpClientConfigAttrs.getConnectionRequestTimeout())
				.build();

		// 创建httpclient
		HttpClientBuilder httpClientBuilder = HttpClients.custom()
				.setConnectionManager(connManager)
				.evictIdleConnections(httpClientConfigAttrs.getEvictIdleConnections(), TimeUnit.MILLISECONDS) // 增加一个线程周期性去check连接池中无效的连接,将无效连接释放掉
				.setDefaultCookieStore(cookieStore).setDefaultRequestConfig(defaultRequestConfig);
		// With NoConnectionReuseStrategy, each connection is closed after its exchange instead of
		// going back to the pool for reuse.
		if (httpClientConfigAttrs.isReuseConnectionOrNot()) {
			httpClientBuilder
					.setConnectionReuseStrategy(DefaultClientConnectionReuseStrategy.INSTANCE); // 默认
		} else {
			httpClientBuilder
					.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE);
		}

		// Adds expiry-based eviction on top of the idle-time eviction set on the builder above.
		if (httpClientConfigAttrs.isEvictExpiredConnections()) {
			httpClientBuilder.evictExpiredConnections();
		}
		// When enabled, every request is routed through the configured proxy host and port.
		if (httpClientConfigAttrs.isEnableProxy()) {
			// 设置代理
			httpClientBuilder.setProxy(new HttpHost(httpClientConfigAttrs.getProxyIP(), httpClientConfigAttrs
					.getProxyPort()));
		}
		httpclient = httpClientBuilder.build();
	}
	
	/**
	 * If close throws, the method exits with LOException before the fields are cleared.
	 */
	@Override
	protected void _destroy() throws LOException {
		if(httpclient != null){
			try {
				httpclient.close();
			} catch (IOException e) {
				throw new LOException("HttpClient close fail", e);
			}
			httpclient = null;
			connManager = null;
			defaultRequestConfig = null;
		}
		// Cleared even when no client was ever built.
		httpClientConfigAttrs = null;
	}
	
	/**
	 * An injected SSLBuilder takes precedence over the system default context.
	 */
	private SSLContext buildSSLContext() throws LOException {
		if(sslBuilder != null)
			return sslBuilder.createSSLContext();
		return SSLContexts.createSystemDefault();
	}
	
	/**
	 * Takes effect only if called before _init, because the SSL context is built there.
	 */
	public void setSslBuilder(SSLBuilder sslBuilder) {
		this.sslBuilder = sslBuilder;
	}

	/**
	 * Takes effect only if set before _init reads the config.
	 */
	public void setHttpClientConfigFileExtName(String httpClientConfigFileExtName) {
		this.httpClientConfigFileExtName = httpClientConfigFileExtName;
	}
}
