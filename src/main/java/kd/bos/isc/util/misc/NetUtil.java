/*
 * Network helpers: the id of this server (its address and process id) and a plain HTTP call
 * whose connection a ConnectionDecorator prepares (headers, cookies) before the body is sent.
 */
package kd.bos.isc.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NetUtil {

	public interface ConnectionDecorator {
		void decorate(HttpURLConnection cn) throws IOException;
	}

	private static final Pattern CHARSET = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE);

	private static String serverId;

	private NetUtil() {
	}

	/**
	 * "address@pid", for example "192.168.1.5@12345"; the process id comes from the runtime name
	 * "pid@host".
	 */
	public static String getServerId() {
		if (serverId == null) {
			String address;
			try {
				address = InetAddress.getLocalHost().getHostAddress();
			} catch (IOException e) {
				address = "localhost";
			}
			String name = ManagementFactory.getRuntimeMXBean().getName();
			int i = name.indexOf('@');
			serverId = address + "@" + (i > 0 ? name.substring(0, i) : name);
		}
		return serverId;
	}

	/**
	 * Sends the body (none when null) encoded in charset and returns a reader of the reply, in the
	 * reply's charset when it names one. A status of 400 or more throws an IOException with the
	 * reply's text. The timeout (ms) applies to connecting and to each read.
	 */
	public static Reader httpAccess(String url, String body, String charset, ConnectionDecorator decorator, String method,
			int timeout) throws IOException {
		HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
		cn.setRequestMethod(method);
		cn.setConnectTimeout(timeout);
		cn.setReadTimeout(timeout);
		cn.setUseCaches(false);
		if (decorator != null) {
			decorator.decorate(cn);
		}
		if (body != null) {
			cn.setDoOutput(true);
			try (OutputStream os = cn.getOutputStream()) {
				os.write(body.getBytes(charset));
			}
		}
		int code = cn.getResponseCode();
		String contentType = cn.getContentType();
		Matcher m = CHARSET.matcher(contentType == null ? "" : contentType);
		String cs = m.find() ? m.group(1) : charset;
		if (code >= 400) {
			InputStream es = cn.getErrorStream();
			String text = es == null ? cn.getResponseMessage() : read(es, cs);
			cn.disconnect();
			throw new IOException("HTTP " + code + " " + url + ": " + text);
		}
		return new InputStreamReader(cn.getInputStream(), cs);
	}

	private static String read(InputStream in, String charset) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n = is.read(buf); n >= 0; n = is.read(buf)) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), charset);
		}
	}
}
