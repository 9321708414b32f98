/*
 * Does the platform's part for the AI assistant: boots the stand-in host and the model API
 * stand-in, opens a form whose plug-in extends AbstractAiChatFormPlugin, prints the init payload,
 * sends a question and prints the streamed answer, then runs a query through invoke_operation.
 */
package kd.bos.isc.example;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.isc.ai.AbstractAiChatFormPlugin;
import kd.bos.isc.ai.AiModel;
import kd.bos.isc.ai.MetaExt;
import kd.bos.isc.util.misc.Json;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;
import kd.bos.stub.ModelApiServer;

public class AiChatExample {

	public static void main(String[] args) throws Exception {
		// The question is every argument joined with single spaces, or a fixed greeting when no
		// arguments are given.
		String question = args.length > 0 ? String.join(" ", args) : "你好，请介绍一下你自己";
		ModelApiServer.start();
		Host.boot();
		IFormView view = Forms.open("isc_ai_example");
		CustomControl chat = view.getControl("ai_chat");
		// The init payload is the last entry the control was sent after the form opened, and its
		// ctrl_id ties the later events to this chat.
		Map<String, Object> init = last(chat);
		System.out.println("init: " + Json.toString(init));

		String ctrlId = (String) init.get("ctrl_id");
		Map<String, Object> message = new java.util.LinkedHashMap<>();
		message.put("role", "user");
		message.put("content", question);
		Map<String, Object> send = new java.util.LinkedHashMap<>();
		// The provider "zhipu" matches what ChatPlugin.getModelProvider returns.
		send.put("model_provide", "zhipu");
		send.put("ctrl_id", ctrlId);
		// The conversation sent is a one-element list that holds only the user message, with no
		// earlier turns.
		send.put("messages", Collections.singletonList(message));
		Forms.customEvent(view, "ai_chat", "send_question", Json.toString(send));
		// Polls at most 300 times, sleeping 100 ms between polls, so it waits roughly 30 seconds
		// plus the event time. Each poll prints the content so far, and the error when there is
		// one.
		for (int i = 0; i < 300; i++) {
			Forms.customEvent(view, "ai_chat", "get_response", ctrlId);
			Map<String, Object> response = last(chat);
			System.out.println("response: " + response.get("content") + (response.get("error") != null ? " error: " + response.get("error") : ""));
			// Boolean.TRUE.equals treats a missing or null done as not done.
			if (Boolean.TRUE.equals(response.get("done"))) {
				break;
			}
			Thread.sleep(100);
		}

		// Creates the record "demo" first, so the query that follows, which filters on number =
		// "demo" (page 0, 10 rows), has a row to return.
		invoke(view, chat, "create", "{\"number\":\"demo\",\"name\":\"示例服务\",\"url\":\"http://localhost/demo\"}");
		invoke(view, chat, "query", "{\"page\":0,\"page_size\":10,\"filter\":\"number = ?\",\"params\":[\"demo\"],\"fields\":[\"number\",\"name\",\"url\"]}");
		System.exit(0);
	}

	/**
	 * The input text is spliced into the JSON unquoted, so it must itself be a JSON object. For
	 * example, operation "query" gives function_call_id "call_query" with entity third_web_server.
	 */
	private static void invoke(IFormView view, CustomControl chat, String operation, String input) {
		String call = "{\"function_call_id\":\"call_" + operation + "\",\"args\":{\"entity\":\"third_web_server\",\"operation\":\""
				+ operation + "\",\"input\":" + input + "}}";
		Forms.customEvent(view, "ai_chat", "invoke_operation", call);
		System.out.println("invoke_operation " + operation + ": " + last(chat).get("content"));
	}

	/**
	 * At least one payload must have been sent to the control; with an empty list, get(-1) throws.
	 */
	private static Map<String, Object> last(CustomControl chat) {
		List<Object> sent = chat.getSent();
		return (Map<String, Object>) sent.get(sent.size() - 1);
	}

	/**
	 * The plug-in behind the example form answers each hook of the abstract base with fixed texts.
	 */
	public static class ChatPlugin extends AbstractAiChatFormPlugin {
		/**
		 * Exposes a single entity, third_web_server, and its permission checks are empty, so none
		 * of them throws.
		 */
		private final MetaExt ext = new MetaExt() {
			public Map<String, String> getEntityList() {
				return Collections.singletonMap("third_web_server", "第三方服务");
			}

			public void checkPermission(String entity, String operation) {
			}

			public void checkButtonPermission(String button) {
			}

			// A null model makes AiUtil.sendQuestion fall back to ZhipuAiStreamProxy.doChat.
			public AiModel getAiModel(String model) {
				return null;
			}
		};

		protected MetaExt getMetaExt() {
			return ext;
		}

		protected String getSystemPrompt() {
			return "你是第三方服务配置的助手。";
		}

		protected String getSkills() {
			return "";
		}

		protected String getSkill(String skillId) {
			return "";
		}

		protected String getWelcome() {
			return "你好，我可以帮你查看第三方服务。";
		}

		protected String getNoLicenseMessage() {
			return "未获得许可。";
		}

		protected String getFirstQuestion() {
			return "有哪些第三方服务？";
		}

		protected String getModelProvider() {
			return "zhipu";
		}

		protected void onModelNotConfigured() {
			getView().showTipNotification("未配置模型。");
		}
	}
}
