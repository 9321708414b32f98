/*
 * Starts a local model API stub, boots the host and asks questions on form t9_ai_chat through the
 * Chat plug-in below. That plug-in's MetaExt builds a ZhipuAiModel for zhipu, a KDMaasAiModel
 * aimed at the stub for kdmaas, and null for anything else. For that null case the test expects
 * the outcome to follow the isc.ai.zhipu.apikey property. DeepseekAiUtil.merge and
 * ZhipuAiStreamProxy.parseFile are also checked on their own.
 */
package kd.bos.isc.ai.app;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.isc.ai.AbstractAiChatFormPlugin;
import kd.bos.isc.ai.AiModel;
import kd.bos.isc.ai.AiUtil;
import kd.bos.isc.ai.DeepseekAiUtil;
import kd.bos.isc.ai.KDMaasAiModel;
import kd.bos.isc.ai.MetaExt;
import kd.bos.isc.ai.ZhipuAiModel;
import kd.bos.isc.ai.ZhipuAiStreamProxy;
import kd.bos.isc.util.misc.Cipher;
import kd.bos.isc.util.misc.Json;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;
import kd.bos.stub.ModelApiServer;

/** Asks through a chat plug-in outside kd.bos.isc.ai, whose MetaExt creates the models as an app's does. */
public class AiModelTest {
	/**
	 * URL of the stub, set before any test and read by the KDMaasAiModel that Chat builds.
	 */
	static String base;

	@BeforeAll
	static void start() {
		base = ModelApiServer.start();
		Host.boot();
	}

	/** Asks on the chat form, then polls get_response until done; returns the replies seen. */
	@SuppressWarnings("unchecked")
	static List<Object> ask(String provider, String ctrl, String question) throws Exception {
		// Each ask opens a new view. sent holds every message the control has sent, partial
		// replies included, so callers can see how the answer grew.
		IFormView view = Forms.open("t9_ai_chat");
		Forms.customEvent(view, "ai_chat", "send_question", "{\"model_provide\":\"" + provider + "\",\"ctrl_id\":\"" + ctrl
				+ "\",\"messages\":[{\"role\":\"user\",\"content\":\"" + question + "\"}]}");
		List<Object> sent = ((CustomControl) view.getControl("ai_chat")).getSent();
		// Polls every 20 ms for up to 10 seconds. The check runs before the first sleep, because
		// the sleep sits in the update clause.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			Forms.customEvent(view, "ai_chat", "get_response", ctrl);
			if (Boolean.TRUE.equals(last(sent).get("done"))) {
				return sent;
			}
		}
		throw new AssertionError("no answer");
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> last(List<Object> sent) {
		// Throws if nothing has been sent yet.
		return (Map<String, Object>) sent.get(sent.size() - 1);
	}

	/** The answer grows over the polls, then completes with done. */
	static void assertStreamed(List<Object> sent, String answer) {
		assertEquals("set_response", last(sent).get("command"));
		assertEquals(answer, last(sent).get("content"));
		assertTrue(sent.stream().anyMatch(o -> {
			Object c = ((Map<?, ?>) o).get("content");
			return c != null && !c.equals(answer) && answer.startsWith((String) c) && !"".equals(c);
		}));
	}

	@Test
	public void zhipuModelStreamsAnswer() throws Exception {
		assertStreamed(ask("zhipu", "z1", "hello streaming world"), "hello streaming world");
	}

	@Test
	public void defaultProxyUsesKeySettingAndFailureIsFinalResponse() throws Exception {
		// With the key property cleared, provider m gets null from getAiModel. The test expects
		// the failure to come back as the final reply, with 401 in its error.
		System.clearProperty("isc.ai.zhipu.apikey");
		Map<String, Object> r = last(ask("m", "d1", "hi"));
		assertTrue(((String) r.get("error")).contains("401"), "" + r);
		System.setProperty("isc.ai.zhipu.apikey", "k2");
		assertStreamed(ask("m", "d2", "default path answer"), "default path answer");
	}

	@Test
	public void kdmaasNeedsApiKeyThenStreams() throws Exception {
		// Without a cached key the error names apiKey. The key is then stored encrypted under
		// "kdmaas_apikey_" plus the control id, here k2, as JSON with apiKey and sessionId.
		assertTrue(((String) last(ask("kdmaas", "k1", "x")).get("error")).contains("apiKey"));
		Map<String, Object> key = new LinkedHashMap<String, Object>();
		key.put("apiKey", "cached");
		key.put("sessionId", "s");
		CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("iscb.ai_kdmaas")
				.put("kdmaas_apikey_k2", Cipher.encrypt(Json.toString(key)), 60);
		List<Object> sent = ask("kdmaas", "k2", "maas answer");
		assertStreamed(sent, "maas answer");
		assertTrue(((String) last(sent).get("elapsed")).endsWith("ms."));
	}

	@Test
	public void parseFileReadsImageOnly() throws Exception {
		System.setProperty("isc.ai.zhipu.apikey", "k3");
		// The result is stored under id p1 and read back through AiUtil.get. Its content gives the
		// media type and the byte count.
		ZhipuAiStreamProxy.parseFile("p1", "a.png", "data:image/png;base64,iVBORw0KGgo=");
		Map<String, Object> r = AiUtil.get("p1");
		assertEquals(true, r.get("done"));
		assertTrue(((String) r.get("content")).contains("image/png, 8 bytes"));
		// A non-image type throws, and nothing is stored under p2.
		assertThrows(UnsupportedOperationException.class, () -> ZhipuAiStreamProxy.parseFile("p2", "a.txt", "data:text/plain;base64,eA=="));
		assertTrue(AiUtil.get("p2").isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void mergeJoinsContentAndToolArgumentsByIndex() {
		// Chunks are joined per index. Content "He" and "llo" give "Hello". Tool call 0's
		// arguments {"a" and :1} give {"a":1}, and the null name in the later chunk leaves f in
		// place. Index 1 first appears in the second chunk, yet it is listed after index 0.
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		DeepseekAiUtil.merge((Map<String, Object>) Json.toObject("{\"choices\":[{\"index\":0,\"delta\":{\"content\":\"He\","
				+ "\"tool_calls\":[{\"index\":0,\"function\":{\"name\":\"f\",\"arguments\":\"{\\\"a\\\"\"}}]}}]}"), r);
		DeepseekAiUtil.merge((Map<String, Object>) Json.toObject("{\"choices\":[{\"index\":0,\"delta\":{\"content\":\"llo\","
				+ "\"tool_calls\":[{\"index\":1,\"function\":{\"name\":\"g\",\"arguments\":\"{}\"}},"
				+ "{\"index\":0,\"function\":{\"name\":null,\"arguments\":\":1}\"}}]},\"finish_reason\":\"tool_calls\"}]}"), r);
		Map<String, Object> m = DeepseekAiUtil.parseResult(r);
		assertEquals("Hello", m.get("content"));
		assertEquals("tool_calls", m.get("finish_reason"));
		assertEquals("[{index=0, function={name=f, arguments={\"a\":1}}}, {index=1, function={name=g, arguments={}}}]",
				m.get("tool_calls").toString());
	}

	/**
	 * Only getAiModel picks a model. The other hooks return fixed values or nothing.
	 */
	public static class Chat extends AbstractAiChatFormPlugin {
		protected MetaExt getMetaExt() {
			return new MetaExt() {
				public Map<String, String> getEntityList() {
					return null;
				}

				public void checkPermission(String entity, String operation) {
				}

				public void checkButtonPermission(String button) {
				}

				public AiModel getAiModel(String provider) {
					if ("zhipu".equals(provider)) {
						return new ZhipuAiModel("glm", "k1");
					}
					return "kdmaas".equals(provider) ? new KDMaasAiModel("m", new HashMap<String, String>(), "agent", base) : null;
				}
			};
		}

		protected String getSystemPrompt() {
			return "sys";
		}

		protected String getSkills() {
			return null;
		}

		protected String getSkill(String id) {
			return null;
		}

		protected String getWelcome() {
			return null;
		}

		protected String getNoLicenseMessage() {
			return null;
		}

		protected String getFirstQuestion() {
			return null;
		}

		protected String getModelProvider() {
			return "m";
		}

		protected void onModelNotConfigured() {
		}
	}
}
