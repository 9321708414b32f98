/*
 * Wraps a response stream and throws once the running total of bytes read passes a per-tenant
 * limit. The limit comes from the tenant property http_response_max_size, or is 5,000,000 bytes
 * when that is unset. checkResponseContentLength applies the same limit up front to the declared
 * content length.
 */
package kd.bos.isc.http.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import kd.bos.context.RequestContext;
import kd.bos.login.utils.SystemPropertyUtils;

public class SizeLimitedInputStream extends InputStream {
	private InputStream inputStream;
	private long size;
	/**
	 * Resolved when the stream is constructed, so a RequestContext must exist then. A non-numeric
	 * property value makes Long.parseLong throw.
	 */
	private long maxSize = getMaxSize();

    public SizeLimitedInputStream(InputStream inputStream) {
	    this.inputStream = inputStream;
	}

	@Override
	public int read() throws IOException {
		int b = inputStream.read();
		checkMaxSize(b < 0 ? 0 : 1);
		return b;
	}
	
	@Override
	public int read(byte[] b) throws IOException {
		int length = inputStream.read(b);
		checkMaxSize(length);
		return length;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int length = inputStream.read(b, off, len);
		checkMaxSize(length);
		return length;
	}

	@Override
	public void close() throws IOException {
		inputStream.close();
	}

	private void checkMaxSize(int length) {
		size += length;
		// The bytes that crossed the limit are already in the caller's buffer, but the exception
		// replaces the read's return value.
		if (size > maxSize) {
			throw new UnsupportedOperationException("Http response size is exceeded.");
		}
	}
	
	private static long getMaxSize() {
		String maxSizeText = SystemPropertyUtils.getProptyByTenant("http_response_max_size", RequestContext.get().getTenantId());
		if (maxSizeText == null) {
			return 5 *1000*1000;
		}
		return Long.parseLong(maxSizeText);
	}

	static void checkResponseContentLength(HttpURLConnection http) {
		// getContentLengthLong returns -1 when the length is unknown, and that always passes,
		// leaving the per-read check as the only limit.
		long length = http.getContentLengthLong();
		if (length > getMaxSize()) {
			throw new UnsupportedOperationException("Http response size is exceeded.");
		}
	}

}
