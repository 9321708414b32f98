/*
 * Wraps a completed HttpURLConnection. The constructor captures the status, headers, content type
 * and encoding, and wraps either the body stream (codes 200–399) or the error stream (any other
 * code) in a size-limited, decompressing stream. getContentText and getErrorText read their stream
 * once and cache the text, while getContentBytes reads the body without caching. Each reader
 * closes the stream when it finishes, and close releases whichever stream is still held.
 */
package kd.bos.isc.http.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import kd.bos.isc.util.dt.D;
import kd.sdk.annotation.SdkPublic;

/**
 * http响应，<br />
 * 如果您是在一处请求中创建的对象，务必调用<code>
 *     close()
 * </code>方法关闭连接
 */
@SdkPublic
public class HttpResponse implements AutoCloseable{

    /**
     * http响应代码
     */
    private int responseCode;
    private boolean success;
    private String contentType;
    private String contentEncoding;
    /**
     * 文本类输入流
     */
    private SizeLimitedInputStream inputStream;
    /**
     * 内容文本
     */
    private String contentText;
    /**
     * 响应头
     */
    private Map<String, Object> headers;
    /**
     * 错误文本类输入流
     */
    private SizeLimitedInputStream errorStream;
    /**
     * 错误文本
     */
    private String errorText;
    private String defaultCharset;

    public HttpResponse(HttpURLConnection http, String defaultCharset) throws IOException {
        responseCode = http.getResponseCode();
        // Redirect codes 3xx count as success, so their body is read as content, not as error
        // text.
        success = responseCode >= 200 && responseCode < 400;
        // This runs before any stream is opened, so if it throws, neither stream has been created.
        SizeLimitedInputStream.checkResponseContentLength(http);
        contentEncoding = http.getContentEncoding();
        contentType = http.getContentType();
        headers = readHeaders(http);
        this.defaultCharset = defaultCharset;
        if (success) {
            // Exactly one of inputStream and errorStream is set, and the other stays null.
            // getErrorStream may return null when there is no error body, and getErrorText then
            // reports "{Unknown ERROR}".
            inputStream = wrapInputStream(http.getInputStream());
        } else {
            errorStream = wrapInputStream(http.getErrorStream());
        }
    }
    /**
     * 获取HTTP响应的内容文本
     */
    public String getContentText() throws IOException {
        if (!success) {
            throw new UnsupportedOperationException("Invocation is failed.");
        }
        String contentText = this.contentText;
        // readText closes the stream after the first read, so later calls depend on the cached
        // field.
        if (contentText == null) {
            if (inputStream == null) {
                // With no body stream, the text is cached as an empty string instead of failing.
                contentText = this.contentText = "";
            } else {
                contentText = this.contentText = readText(inputStream, getCharset());
            }
        }
        return contentText;
    }
    /**
     * 获取HTTP响应的内容字节数组
     */
    public byte[] getContentBytes() throws IOException {
        if (!success) {
            throw new UnsupportedOperationException("Invocation is failed.");
        }
        if (inputStream == null) {
            throw new UnsupportedOperationException("InputStream is null.");
        }
        // The initial capacity is 819200 bytes; larger bodies make the buffer grow, and the stream
        // is closed in finally even if a read fails.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(8192 * 100)) {
            byte[] buffer = new byte[8192];
            for (int len = inputStream.read(buffer); len >= 0; len = inputStream.read(buffer)) {
                bos.write(buffer, 0, len);
            }

            return bos.toByteArray();
        } finally {
            inputStream.close();
        }
    }
    /**
     * 获取HTTP响应的错误信息文本
     */
    public String getErrorText() throws IOException {
        if (success) {
            throw new UnsupportedOperationException("Invocation is success.");
        }
        String errorText = this.errorText;
        if (errorText == null) {
            if (errorStream == null) {
                errorText = this.errorText = "{Unknown ERROR}";
            } else {
                errorText = this.errorText = readText(errorStream, getCharset());
            }
        }
        return errorText;
    }
    /**
     * 是否调用请求成功
     */
    public boolean isSuccess() {
        return success;
    }
    /**
     * 获取http响应代码
     */
    public int getResponseCode() {
        return responseCode;
    }
    /**
     * 获取响应内容的编码方式
     */
    public String getContentEncoding() {
        return contentEncoding;
    }
    /**
     * 获取响应内容的文本格式
     */
    public String getContentType() {
        return contentType;
    }
    /**
     * 获取响应头
     */
    public Map<String, Object> getHeaders(){
        return headers;
    }
    /**
     * 获取响应体内容的字符集
     */
    private String getCharset() {
        String contentType = this.contentType;
        if (contentType != null) {
            // Example: "application/json; charset=UTF-8" gives "UTF-8"; a content type without
            // that parameter falls back to defaultCharset.
            String charset = getCharset(contentType);
            if (charset != null) {
                return charset;
            }
        }
        if (defaultCharset != null) {
            return defaultCharset;
        }
        // If neither the header nor the constructor supplies a charset, text cannot be decoded, so
        // reading text throws here.
        throw new IllegalArgumentException("Charset is missing from the Content-Type");
    }
    /**
     * 获取响应头的字符集
     */
    static String getCharset(String contentType) {
        // Splits on ';' and matches the "charset=" prefix case-sensitively, so "text/html;
        // charset=GBK" gives "GBK".
        String[] split = contentType.split(";");
        for (int i = 0; i < split.length; i++) {
            String part = split[i];
            if (part != null) {
                part = part.trim();
                if (part.startsWith("charset=")) {
                    return part.substring("charset=".length()).trim();
                }
            }
        }
        return null;
    }

    /**
     * 获取响应头
     */
    private Map<String, Object> readHeaders(HttpURLConnection http){
        Map<String, Object> headers = new LinkedHashMap<String, Object>(http.getHeaderFields().size());
        for(Map.Entry<String, List<String>> entry: http.getHeaderFields().entrySet()){
            String key = getKey(entry);
            Object value = getValue(entry);
            headers.put(key, value);
        }
        // Added after the real headers, so it overwrites any entry with the same key.
        headers.put("#response_url" , D.s(http.getURL()));
        return headers;
    }
    /**
     * 获取响应头的键
     */
    private String getKey(Map.Entry<String, List<String>> entry) {
        String key = entry.getKey();
        // HttpURLConnection reports the status line under a null key, which is stored here under
        // "".
        if(key == null) {
            key = "";
        }
        return key;
    }
    /**
     * 获取响应头的键值
     */
    private Object getValue(Map.Entry<String, List<String>> entry) {
        List<String> list = entry.getValue();
        // A header with a single value is stored as a String, one with several values keeps its
        // List, and an empty one becomes "".
        if(list == null || list.isEmpty()) {
            return "";
        } else if(list.size() == 1) {
            return list.get(0);
        } else {
            return list;
        }
    }
    /**
     * 响应包装
     */
    private SizeLimitedInputStream wrapInputStream(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return null;
        } else if (isGzipEncoding(contentEncoding) && !(inputStream instanceof GZIPInputStream)) {
            return new SizeLimitedInputStream(new GZIPInputStream(inputStream));
        } else if (isDeflateEncoding(contentEncoding) && !(inputStream instanceof DeflaterInputStream)) {
            // Reads zlib-wrapped deflate data, as HTTP's deflate encoding defines it; close ends the inflater.
            return new SizeLimitedInputStream(new InflaterInputStream(inputStream));
        } else {
            return new SizeLimitedInputStream(inputStream);
        }
    }
    private static boolean isDeflateEncoding(String contentEncoding) {
        return "deflate".equalsIgnoreCase(contentEncoding);
    }
    private static boolean isGzipEncoding(String contentEncoding) {
        return "gzip".equalsIgnoreCase(contentEncoding);
    }
    /**
     * 读取文本
     */
    private static String readText(InputStream inputStream, String charset) throws IOException {
        // An unknown charset name makes InputStreamReader throw UnsupportedEncodingException;
        // finally still closes the underlying stream.
        try (Reader reader = new InputStreamReader(inputStream, charset)) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[8192];
            for (int len = reader.read(buffer); len >= 0; len = reader.read(buffer)) {
                sb.append(buffer, 0, len);
            }
            return sb.toString();
        } finally {
            inputStream.close();
        }
    }

    /**
     * 关闭连接
     */
    @Override
    public void close() throws IOException {
        // At most one stream is non-null, and setting it to null makes a repeated close do
        // nothing.
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        } else if (errorStream != null) {
            errorStream.close();
            errorStream = null;
        }
    }

    /**
     * 获取对象的默认字符串表示
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
