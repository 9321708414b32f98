/*
 * Prepares an HTTP connection: the cookies go into one Cookie header ("name=value; ..."), and
 * each header is set as a request property. Null values are skipped.
 */
package kd.bos.isc.util.misc;

import java.net.HttpURLConnection;
import java.util.Map;

public class HttpConnectionDecorator implements NetUtil.ConnectionDecorator {

	private final Map<String, Object> cookies;
	private final Map<String, Object> headers;

	public HttpConnectionDecorator(Map<String, Object> cookies, Map<String, Object> headers) {
		this.cookies = cookies;
		this.headers = headers;
	}

	@Override
	public void decorate(HttpURLConnection cn) {
		StringBuilder sb = new StringBuilder();
		if (cookies != null) {
			for (Map.Entry<String, Object> e : cookies.entrySet()) {
				if (e.getValue() != null) {
					sb.append(sb.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
				}
			}
		}
		if (sb.length() > 0) {
			cn.setRequestProperty("Cookie", sb.toString());
		}
		if (headers != null) {
			for (Map.Entry<String, Object> e : headers.entrySet()) {
				if (e.getValue() != null) {
					cn.setRequestProperty(e.getKey(), e.getValue().toString());
				}
			}
		}
	}
}
