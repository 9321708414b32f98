/*
 * Runs a JDK HttpServer on loopback that echoes each request, then saves server records s, t and p
 * that point at it. HttpUtil calls name a record by number and pass a relative URL. The tests
 * check #{...} templates filled from the record's params rows, the methods, decoding and
 * decompression of replies, error status, the size limit, the daily cap, max_tps throttling, the
 * proxy route, and that saving drops the cached record.
 */
package kd.bos.isc.http.sdk;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Host;

public class HttpUtilTest {

	static String base;

	@BeforeAll
	static void start() throws IOException {
		Host.boot();
		// Port 0 takes a free port, and base is built from the port actually bound.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", HttpUtilTest::echo);
		server.start();
		base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
		save(null, "s", base + "/api", 0);
		save(null, "t", base + "/t", 1);
		save(null, "p", base + "=>far.test/x", 0);
	}

	/** Answers in GBK: method (as X-HTTP-Method-Override names it), URI, Content-Length, header X-T, body; paths ending gz/df/404 as named. */
	static void echo(HttpExchange x) throws IOException {
		// The reply starts with 中 and is encoded in GBK, so a client that decodes by the wrong
		// charset fails the test.
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		InputStream is = x.getRequestBody();
		for (int b = is.read(); b >= 0; b = is.read()) {
			in.write(b);
		}
		String p = x.getRequestURI().getPath(), m = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		byte[] out = ("中 " + (m == null ? x.getRequestMethod() : m) + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Content-Length")
				+ " " + x.getRequestHeaders().getFirst("X-T") + " " + in.toString("UTF-8")).getBytes("GBK");
		x.getResponseHeaders().set("Content-Type", "text/plain; charset=GBK");
		boolean gz = p.endsWith("gz");
		if (gz || p.endsWith("df")) {
			x.getResponseHeaders().set("Content-Encoding", gz ? "gzip" : "deflate");
			// Length 0 sends the compressed body without a fixed length.
			x.sendResponseHeaders(200, 0);
			OutputStream os = gz ? new GZIPOutputStream(x.getResponseBody()) : new DeflaterOutputStream(x.getResponseBody());
			os.write(out);
			os.close();
			return;
		}
		x.sendResponseHeaders(p.endsWith("404") ? 404 : 200, out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	/**
	 * A null o makes a new record with rows user = "a b&c" and token, whose param_value2 is "tok".
	 * The tests expect #{token} to give "tok", not "unused". Passing a loaded record saves it
	 * again with the new values.
	 */
	static DynamicObject save(DynamicObject o, String number, String url, int tps) {
		if (o == null) {
			o = BusinessDataServiceHelper.newDynamicObject("third_web_server");
			DynamicObject e = o.getDynamicObjectCollection("params").addNew();
			e.set("param_name", "user");
			e.set("param_value", "a b&c");
			e = o.getDynamicObjectCollection("params").addNew();
			e.set("param_name", "token");
			e.set("param_value", "unused");
			e.set("param_value2", "tok");
		}
		o.set("number", number);
		o.set("url", url);
		o.set("max_tps", tps);
		assertTrue(OperationServiceHelper.executeOperate("save", "third_web_server", new DynamicObject[]{o}, OperateOption.create()).isSuccess());
		return o;
	}

	static Map<String, String> h(String contentType) {
		Map<String, String> h = new HashMap<String, String>();
		h.put("X-T", "#{token}");
		if (contentType != null) {
			h.put("Content-Type", contentType);
		}
		return h;
	}

	static String get(String server, String url) throws IOException {
		return HttpUtil.get(server, url, "UTF-8", h(null), 0).getContentText();
	}

	@Test
	public void getRendersTemplatesAndDecodesByResponseCharset() throws IOException {
		// URLEncode("a b&c") gives "a+b%26c", Base64 of the UTF-8 bytes of "tok" gives "dG9r", and
		// the X-T header renders to tok.
		assertEquals("中 GET /api/q?u=a+b%26c&t=dG9r null tok ",
				get("s", "q?u=#{URLEncode(user)}&t=#{Base64Encode(GetBytes(token, 'UTF-8'))}"));
	}

	@Test
	public void bodyRequestsSendTheirMethodAndBytes() throws IOException {
		String json = "application/json; charset=UTF-8";
		// 中 is 3 UTF-8 bytes, so Content-Length is 3. "x=#{token}" renders to the 5 bytes "x=tok",
		// while postBytes sends "#{" raw as 2 bytes. "/a" and "a" both land on /api/a.
		assertEquals("中 POST /api/a 3 tok 中", HttpUtil.postText("s", "/a", "中", h(json), 0).getContentText());
		assertEquals("中 PUT /api/a 5 tok x=tok", HttpUtil.putText("s", "a", "x=#{token}", h(json), 0).getContentText());
		assertEquals("中 PATCH /api/a 1 tok y", HttpUtil.patchText("s", "a", "y", h(json), 0).getContentText());
		assertEquals("中 POST /api/b 2 tok #{", HttpUtil.postBytes("s", "b", "#{".getBytes(), h("application/octet-stream"), 0).getContentText());
		assertEquals("中 DELETE /api/c null tok ", HttpUtil.delete("s", "c", null, h(null), 0).getContentText());
	}

	@Test
	public void responsesDecompressFailOrExceedTheLimit() throws IOException {
		assertEquals("中 GET /api/gz null tok ", get("s", "gz"));
		assertEquals("中 GET /api/df null tok ", get("s", "df"));
		// A 404 body is read through getErrorText, and getContentText throws. A null charset still
		// decodes the GBK reply.
		HttpResponse r = HttpUtil.get("s", "404", null, h(null), 0);
		assertEquals("中 GET /api/404 null tok ", r.getErrorText());
		assertThrows(UnsupportedOperationException.class, r::getContentText);
		boolean[] closed = {false};
		new SizeLimitedInputStream(new ByteArrayInputStream(new byte[0]) {
			public void close() {
				closed[0] = true;
			}
		}).close();
		assertTrue(closed[0]);
		// The 20-byte cap refuses both the plain reply and the gzip one. The property is cleared
		// in finally so later tests are not capped.
		System.setProperty("http_response_max_size", "20");
		try {
			assertThrows(UnsupportedOperationException.class, () -> get("s", "x"));
			assertThrows(UnsupportedOperationException.class, () -> get("s", "gz"));
		} finally {
			System.clearProperty("http_response_max_size");
		}
	}

	@Test
	public void badRequestsAreRefused() {
		// A ".." segment, a text body without Content-Type, and Throw('bad') in a template are
		// each refused, and the message of Throw is kept.
		assertThrows(IllegalArgumentException.class, () -> get("s", "a/../b"));
		assertThrows(IllegalArgumentException.class, () -> HttpUtil.postText("s", "a", "x", h(null), 0));
		assertEquals("bad", assertThrows(IllegalArgumentException.class, () -> get("s", "#{Throw('bad')}")).getMessage());
	}

	@Test
	public void dailyCapStopsTheThirdCall() throws IOException {
		// A copied context with account "capped" runs the counted calls, so other tests' calls do
		// not count toward the cap of 2. The property and context are restored in finally.
		RequestContext ctx = RequestContext.get();
		RequestContext other = ctx.copy();
		other.setAccountId("capped");
		RequestContext.set(other);
		System.setProperty("http_visit_max_count_every_day", "2");
		try {
			get("s", "1");
			get("s", "2");
			assertThrows(RuntimeException.class, () -> get("s", "3"));
		} finally {
			System.clearProperty("http_visit_max_count_every_day");
			RequestContext.set(ctx);
		}
	}

	@Test
	public void maxTpsHoldsABurst() throws IOException {
		// t has max_tps 1, so three calls in a row are expected to take at least one second.
		long t = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			get("t", "b");
		}
		assertTrue(System.currentTimeMillis() - t >= 1000);
	}

	@Test
	public void proxyRouteGoesThroughTheProxy() throws IOException {
		assertEquals("中 GET http://far.test/x/y null tok ", get("p", "y"));
	}

	@Test
	public void savingClearsTheCache() throws IOException {
		// Saving c again with a new URL must make the next call use c2, not a cached c1.
		save(null, "c", base + "/c1", 0);
		assertTrue(get("c", "z").contains(" /c1/z "));
		save(BusinessDataServiceHelper.loadSingleFromCache("third_web_server", new QFilter[]{new QFilter("number", "=", "c")}), "c", base + "/c2", 0);
		assertTrue(get("c", "z").contains(" /c2/z "));
	}
}
