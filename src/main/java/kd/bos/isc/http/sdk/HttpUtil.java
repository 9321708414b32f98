/*
 * Sends HTTP requests to third-party web servers that are configured and identified by a server
 * number. Each public method looks up the server's cached WebServerInfo, and every path ends in
 * innerAccess. innerAccess first applies flow control per host and account. It then joins the
 * server's base URL with the relative part, validates the result, and opens a direct or proxied
 * HttpURLConnection, clamping the timeouts before setting headers and writing any body. Relative
 * URLs, header values and text bodies may hold #{...} templates, which are rendered against the
 * server's params. For requests with a body, the caller's headers map is also written to, with
 * Content-Length.
 */
package kd.bos.isc.http.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.format.Format;
import kd.bos.isc.util.misc.SimpleFC;
import kd.bos.isc.util.script.feature.control.loop.Throw;
import kd.bos.isc.util.script.feature.tool.string.GetBytes2;
import kd.bos.isc.util.script.feature.tool.string.URLEncode;
import kd.bos.isc.util.script.misc.Base64Encode;
import kd.sdk.annotation.SdkPublic;

/**
 * <h2>HTTP工具类</h2>
 * <p>用来提供统一的http网络访问入口及其他工具</p>
 * <p>实际上是基于{@link HttpURLConnection}的再封装。</p>
 * <p>增加了管控服务器的基本功能，如流控</p>
 */
@SdkPublic
public class HttpUtil {

	/**
	 * 执行HTTP的GET方法
	 * @param serverNumber 管控服务器编码
	 * @param relativeURL 相对路径或请求参数
	 * @param defaultCharset 默认响应字符集
	 * @param headers 请求头
	 * @param readTimeout 读超时时长
	 * @return 请求响应
	 * @throws IOException IO异常
	 */
	public static HttpResponse get(String serverNumber, String relativeURL, String defaultCharset, Map<String, String> headers, int readTimeout) throws IOException {
		// GET sends no body, so innerAccess writes no output. Here headers need no Content-Type,
		// because getCharset is never called and defaultCharset goes straight to HttpResponse.
		WebServerInfo serverInfo = WebServerInfo.getServerInfo(serverNumber);
		return innerAccess(serverInfo, relativeURL, "GET", null, defaultCharset, headers, readTimeout);
	}
	
	/**
	 * 执行HTTP的DELETE方法
	 * @param serverNumber 管控服务器编码
	 * @param relativeURL 相对路径或请求参数
	 * @param defaultCharset 默认响应字符集
	 * @param headers 请求头
	 * @param readTimeout 读超时时长
	 * @return 请求响应
	 * @throws IOException IO异常
	 */
	public static HttpResponse delete(String serverNumber, String relativeURL, String defaultCharset, Map<String, String> headers, int readTimeout) throws IOException {
		// Takes the same path as get; only the method name differs.
		WebServerInfo serverInfo = WebServerInfo.getServerInfo(serverNumber);
		return innerAccess(serverInfo, relativeURL, "DELETE", null, defaultCharset, headers, readTimeout);
	}
	
	/**
	 * 执行HTTP的POST方法，并提交文本数据
	 * @param serverNumber 管控服务器编码
	 * @param relativeURL 相对路径或请求参数
	 * @param body 文本数据
	 * @param headers 请求头
	 * @param readTimeout 读超时时长
	 * @return 请求响应
	 * @throws IOException IO异常
	 */
	public static HttpResponse postText(String serverNumber, String relativeURL, String body, Map<String, String> headers,  int readTimeout) throws IOException {
		// A String body selects the text overload of access, which requires a charset inside
		// Content-Type.
		return access(serverNumber, relativeURL, "POST", body, headers, readTimeout);
	}

	/**
	 * 执行HTTP的PUT方法，并提交文本数据
	 * @param serverNumber 管控服务器编码
	 * @param relativeURL 相对路径或请求参数
	 * @param body 文本数据
	 * @param headers 请求头
	 * @param readTimeout 读超时时长
	 * @return 请求响应
	 * @throws IOException IO异常
	 */
	public static HttpResponse putText(String serverNumber, String relativeURL, String body, Map<String, String> headers,  int readTimeout) throws IOException {
		return access(serverNumber, relativeURL, "PUT", body, headers, readTimeout);
	}
	
	/**
	 * 执行HTTP的PATCH方法，并提交文本数据
	 * @param serverNumber 管控服务器编码
	 * @param relativeURL 相对路径或请求参数
	 * @param body 文本数据
	 * @param headers 请求头
	 * @param readTimeout 读超时时长
	 * @return 请求响应
	 * @throws IOException IO异常
	 */
	public static HttpResponse patchText(String serverNumber, String relativeURL, String body, Map<String, String> headers, int readTimeout) throws IOException {
		return access(serverNumber, relativeURL, "PATCH", body, headers, readTimeout);
	}
	
	/**
	 * 执行HTTP的POST/PUT/PATCH方法，并提交文本数据
	 * @param serverNumber 管控服务器编码
	 * @param relativeURL 相对路径或请求参数
	 * @param method POST/PUT/PATCH
	 * @param data 文本数据
	 * @param headers 请求头
	 * @param readTimeout 读超时时长
	 * @return 请求响应
	 * @throws IOException IO异常
	 */
	private static HttpResponse access(String serverNumber, String relativeURL, String method, String data, Map<String, String> headers, int readTimeout) throws IOException {
		// For text bodies a null body is rejected, not treated as an empty request.
		if (data == null) {
			throw new NullPointerException("data is null.");
		}
		WebServerInfo serverInfo = WebServerInfo.getServerInfo(serverNumber);
		// A charset is mandatory here because the text must be encoded. getCharset throws if
		// Content-Type or its charset is missing, and the same charset becomes the response
		// default.
		String charset = getCharset(headers, true);
		// Templates are rendered before encoding, so Content-Length counts the final bytes. For
		// example, one Chinese character with charset UTF-8 encodes to 3 bytes, giving
		// Content-Length "3".
		byte[] body = transform(data, serverInfo).getBytes(charset);
		// This writes into the caller's map, so headers must be mutable. The value reaches the
		// connection later through setRequestHeaders.
		headers.put("Content-Length", String.valueOf(body.length));
		return innerAccess(serverInfo, relativeURL, method, body, charset, headers, readTimeout);
	}

	/**
	 * 执行HTTP的POST方法，并提交二进制数据
	 * @param serverNumber 管控服务器编码
	 * @param relativeURL 相对路径或请求参数
	 * @param body 二进制数据
	 * @param headers 请求头
	 * @param readTimeout 读超时时长
	 * @return 请求响应
	 * @throws IOException IO异常
	 */
	public static HttpResponse postBytes(String serverNumber, String relativeURL, byte[] body, Map<String, String> headers,  int readTimeout) throws IOException {
		// A byte[] body selects the binary overload of access; Content-Type is still required, but
		// its charset is optional.
		return access(serverNumber, relativeURL, "POST", body, headers, readTimeout);
	}

	/**
	 * 执行HTTP的PUT方法，并提交二进制数据
	 * @param serverNumber 管控服务器编码
	 * @param relativeURL 相对路径或请求参数
	 * @param body 二进制数据
	 * @param headers 请求头
	 * @param readTimeout 读超时时长
	 * @return 请求响应
	 * @throws IOException IO异常
	 */
	public static HttpResponse putBytes(String serverNumber, String relativeURL, byte[] body, Map<String, String> headers,  int readTimeout) throws IOException {
		return access(serverNumber, relativeURL, "PUT", body, headers, readTimeout);
	}
	
	/**
	 * 执行HTTP的PATCH方法，并提交二进制数据
	 * @param serverNumber 管控服务器编码
	 * @param relativeURL 相对路径或请求参数
	 * @param body 二进制数据
	 * @param headers 请求头
	 * @param readTimeout 读超时时长
	 * @return 请求响应
	 * @throws IOException IO异常
	 */
	public static HttpResponse patchBytes(String serverNumber, String relativeURL, byte[] body, Map<String, String> headers, int readTimeout) throws IOException {
		return access(serverNumber, relativeURL, "PATCH", body, headers, readTimeout);
	}
	
	/**
	 * 执行HTTP的POST/PUT/PATCH方法，并提交二进制数据
	 * @param serverNumber 管控服务器编码
	 * @param relativeURL 相对路径或请求参数
	 * @param method POST/PUT/PATCH
	 * @param body 二进制数据
	 * @param headers 请求头
	 * @param readTimeout 读超时时长
	 * @return 请求响应
	 * @throws IOException IO异常
	 */
	private static HttpResponse access(String serverNumber, String relativeURL, String method, byte[] body, Map<String, String> headers, int readTimeout) throws IOException {
		if (body == null) {
			throw new NullPointerException("body is null.");
		}
		// Binary bodies never pass through transform, so Content-Length is just the array length.
		// An empty array gives "0" and still opens the output stream.
		headers.put("Content-Length", String.valueOf(body.length));
		WebServerInfo serverInfo = WebServerInfo.getServerInfo(serverNumber);
		// charsetRequired is false, so a Content-Type with no charset yields null, and that null
		// is handed to HttpResponse as the default response charset.
		String defaultCharset = getCharset(headers, false);
		return innerAccess(serverInfo, relativeURL, method, body, defaultCharset, headers, readTimeout);
	}

	/**
	 * <p>HTTP请求内部封装方法</p>
	 * @param serverInfo 站点信息
	 * @param relativeURL 相对路径或请求参数
	 * @param method 请求方式
	 * @param body 请求体内容
	 * @param defaultCharset 默认字符集
	 * @param headers 请求头信息
	 * @param readTimeout 读取超时
	 * @return 请求响应
	 * @throws IOException IO异常
	 */
	private static HttpResponse innerAccess(WebServerInfo serverInfo, String relativeURL, String method, byte[] body, String defaultCharset, Map<String, String> headers, int readTimeout) throws IOException {
		// Flow control is applied before any URL is built or connection opened. The later order
		// follows HttpURLConnection's rule that method, timeouts and request properties be set
		// before getOutputStream connects, which is why headers come before the body.
		ensureFlowControl(serverInfo);
		String url = generateURL(serverInfo, relativeURL);
		HttpURLConnection http = getHttpURLConnection(url);
		try {
			http.setRequestMethod(method);
		} catch (ProtocolException e) {
			// HttpURLConnection refuses PATCH: it goes as POST naming the method in X-HTTP-Method-Override.
			http.setRequestMethod("POST");
			http.setRequestProperty("X-HTTP-Method-Override", method);
		}
		setTimeout(http, serverInfo, readTimeout);
		setRequestHeaders(http, headers, serverInfo, body);
		sendRequestBody(http, body);
		// The connection is handed to HttpResponse unread. For bodiless requests nothing has
		// connected yet at this point, because openConnection does not connect.
		return new HttpResponse(http, defaultCharset);
	}

	/**
	 * <p>流控处理</p>
	 * @param serverInfo 站点配置信息
	 */
	private static void ensureFlowControl(WebServerInfo serverInfo) {
		// Both DayliVisitsControl.visit and the TPS key use the current request context, so
		// control is scoped to the current account.
		RequestContext ctx = RequestContext.get();
		DayliVisitsControl.visit(ctx);
		String url = serverInfo.url;
		// The key is host plus account id. Servers whose URLs share a host share one key within an
		// account, while the same host is counted separately for each account.
		String key = SimpleFC.getHost(url) + "@" + ctx.getAccountId();
		// The limit is set again on every call, so it follows the maxTps of whatever config is
		// cached now, including one reloaded after clearCache.
		SimpleFC.setMaxTpsByKey(key, serverInfo.maxTps);
		SimpleFC.visitByKey(key);	
	}

	/**
	 * <p>HTTP请求消息体发送处理</p>
	 * @param http HTTP请求对象
	 * @param body HTTP消息体
	 * @throws IOException IO异常
	 */
	private static void sendRequestBody(HttpURLConnection http, byte[] body) throws IOException {
		// Null means a bodiless request such as GET or DELETE. doOutput then stays false and no
		// output stream is opened.
		if (body == null) {
			return;
		}
		http.setDoOutput(true);
		OutputStream os = http.getOutputStream();
		try {
			os.write(body);
			os.flush();
		} finally {
			// Closing in finally releases the stream even when the write fails. The response is
			// read later from the same connection.
			os.close();
		}
	}

	/**
	 * <p>请求消息头填充处理</p>
	 * @param http HTTP请求对象
	 * @param headers 请求消息头
	 * @param serverInfo 站点配置信息
	 * @param body HTTP消息体
	 */
	private static void setRequestHeaders(HttpURLConnection http, Map<String, String> headers, WebServerInfo serverInfo, byte[] body) {
		for (Map.Entry<String, String> e : headers.entrySet()) {
			// Each value is rendered as a template against the server params, so a header can
			// reference configured values. Keys are used exactly as given, and a null value makes
			// transform throw NullPointerException.
			String value = transform(e.getValue(), serverInfo);
			String key = e.getKey();
			http.setRequestProperty(key, value);
		}
	}

	/**
	 * <p>HTTP请求对象生成</p>
	 * @param url 请求URL
	 * @return HTTP请求对象
	 * @throws IOException IO异常
	 */
	private static HttpURLConnection getHttpURLConnection(String url) throws IOException {
		String host = SimpleFC.getHost(url);
		if (!host.contains("=>")) {
			return (HttpURLConnection) new URL(url).openConnection();
		}
		return openConnectionWithProxy(url);
	}

	/**
	 * <p>通过代理打开HTTP连接</p>
	 * @param url 请求URL
	 * @return HTTP请求对象
	 * @throws IOException IO异常
	 */
	private static HttpURLConnection openConnectionWithProxy(String url) throws IOException {
		String proxyServer = getProxyServer(url);
		String realURL = excludeProxyServer(url, proxyServer);
		Proxy proxy = getProxy(proxyServer);
		return (HttpURLConnection) new URL(realURL).openConnection(proxy);
	}

	/**
	 * <p>代理信息剔除处理</p>
	 * @param url 请求URL
	 * @param proxyServer 代理服务器地址
	 * @return 剔除代理信息后的URL
	 */
	private static String excludeProxyServer(String url, String proxyServer) {
		int j = url.indexOf(proxyServer);
		// Cuts out the proxy text plus the two characters of "=>" that follow it, keeping the
		// scheme in front.
		return url.substring(0, j) + url.substring(j + proxyServer.length() + "=>".length());
	}

	/**
	 * <p>代理信息读取</p>
	 * @param proxyServer 代理服务器信息
	 * @return 代理对象
	 */
	private static Proxy getProxy(String proxyServer) {
		// The proxy part must contain ':'. Without one, k is -1 and substring throws
		// StringIndexOutOfBoundsException. The port text is converted by D.i.
		int k = proxyServer.indexOf(':');
		String ip = proxyServer.substring(0, k);
		int port = D.i(proxyServer.substring(k + 1));
		return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, port));
	}

	/**
	 * <p>代理服务器信息剔除</p>
	 * @param url 请求URL
	 * @return 代理服务器信息
	 */
	private static String getProxyServer(String url) {
		// Returns the text between the first "://" and the first "=>". This runs only after "=>"
		// was found in the host.
		int i = url.indexOf("://");
		int j = url.indexOf("=>");
		return url.substring(i + "://".length(), j);
	}

	/**
	 * <p>HTTP请求URL生成处理</p>
	 * @param serverInfo 站点配置信息
	 * @param relativeURL 相对路径或请求参数
	 * @return 请求URL
	 */
	private static String generateURL(WebServerInfo serverInfo, String relativeURL) {
		// The relative part is templated before joining, and the whole result is checked, so
		// rendered param values are validated too.
		String url = mergeURL(serverInfo.url, transform(relativeURL, serverInfo));
		checkURL(url);
		return url;
	}

	/**
	 * <p>管控配置参数替换处理</p>
	 * @param value 原始值信息
	 * @param serverInfo 站点配置信息
	 * @return 替换后的数据信息
	 */
	private static String transform(String value, WebServerInfo serverInfo) {
		if (value.indexOf("#{") < 0) {
			return value;
		}
		if (value.indexOf("}") > 0) {
			HashMap<String, Object> sctx = new HashMap<String, Object>();
			sctx.put("URLEncode", new URLEncode());
			sctx.put("GetBytes", new GetBytes2());
			sctx.put("Base64Encode", new Base64Encode());
			sctx.put("Throw", new Throw());
			return Format.parse(value, sctx).translate(new HashMap<String, Object>(serverInfo.params));
		}
		throw new IllegalArgumentException(value);
	}

	/**
	 * <p>安全性校验</p>
	 * @param url 请求URL
	 */
	private static void checkURL(String url) {
		int i = url.indexOf('?');
		if (i >= 0) {
			url = url.substring(0, i);
		}
		if (url.indexOf("..") >= 0
				|| url.indexOf("%2e%2e") >= 0
				|| url.indexOf("%2E%2E") >= 0) {
			throw new IllegalArgumentException(url);
		}
		// The prefix test is case-sensitive and runs on the merged URL, which for proxy routes
		// still includes the proxy part.
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			throw new IllegalArgumentException(url);
		}
	}

	/**
	 * <p>URL拼接</p>
	 * @param urlPrefix 站点路径
	 * @param relativeURL 相对路径或请求参数
	 * @return 合并后的URL
	 */
	private static String mergeURL(String urlPrefix, String relativeURL) {
		if (urlPrefix.endsWith("/")) {
			if (relativeURL.startsWith("/")) {
				urlPrefix = urlPrefix + relativeURL.substring(1);
			} else {
				urlPrefix = urlPrefix + relativeURL;
			}
		} else {
			if (relativeURL.startsWith("/")) {
				urlPrefix = urlPrefix + relativeURL;
			} else {
				urlPrefix = urlPrefix + "/" + relativeURL;
			}
		}
		return urlPrefix;
	}

	/**
	 * <p>提取字符集编码信息</p>
	 * @param headers 请求消息头信息
	 * @param charsetRequired 字符集是否为必填项
	 * @return 字符集
	 */
	private static String getCharset(Map<String, String> headers, boolean charsetRequired) {
		// Every request with a body must carry a header under the exact key "Content-Type";
		// otherwise the request fails here before any connection is opened.
		String contentType = headers.get("Content-Type");
		if (contentType == null) {
			throw new IllegalArgumentException("Content-Type is missing from the Headers.");
		}
		// Parsing the charset is left to HttpResponse.getCharset. A null result is an error only
		// when the caller requires a charset.
		String defaultCharset = HttpResponse.getCharset(contentType);
		if (defaultCharset == null && charsetRequired) {
			throw new IllegalArgumentException("Charset is missing from the Content-Type (" + contentType + ").");
		}
		return defaultCharset;
	}

	/**
	 * <p>超时时间设置</p>
	 * @param http HTTP请求对象
	 * @param serverInfo 服务器连接信息
	 * @param readTimeout 读取超时时长
	 */
	private static void setTimeout(HttpURLConnection http, WebServerInfo serverInfo, int readTimeout) {
		// The configured connect timeout is clamped to 100..60000 ms and the read timeout to
		// 5000..120000 ms, so 0 never means wait forever. For example, connectTimeout 0 becomes
		// 100, readTimeout 0 becomes 5000 and 300000 becomes 120000.
		http.setConnectTimeout(Math.max(100, Math.min(60000, serverInfo.connectTimeout)));
		http.setReadTimeout(Math.max(5000, Math.min(120000, readTimeout)));
	}

}
