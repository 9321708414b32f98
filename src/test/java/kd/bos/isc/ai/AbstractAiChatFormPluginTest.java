/*
 * Tests AbstractAiChatFormPlugin through the Host and Forms stubs. A Chat subclass returns fixed
 * values, and a MetaExt registers a third_web_server handler with an extra ping operation and
 * refuses "delete". Each test opens the form and fires custom events on the ai_chat control as the
 * chat front end would. It then checks the replies the control recorded, the forms shown, saved
 * data and the shared log. Host.boot runs once; provider and log are static and reset before every
 * test.
 */
package kd.bos.isc.ai;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.isc.util.misc.Json;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.Forms;
import kd.bos.stub.Host;

public class AbstractAiChatFormPluginTest {
	/**
	 * TWS is the opening of an invoke_operation args object aimed at third_web_server; the caller
	 * appends the quoted operation name.
	 */
	static final String FORM = "isc_ai_chat_test", TWS = "'entity':'third_web_server','operation':";
	static String provider;
	/**
	 * Records plugin hooks in call order; several tests compare the whole list, so order matters.
	 */
	static final List<String> log = new ArrayList<>();

	/**
	 * Fixed hook answers let tests match exact payloads, for example welcome "hi" and question
	 * "q1" in the init message.
	 */
	public static class Chat extends AbstractAiChatFormPlugin {
		protected MetaExt getMetaExt() { return EXT; }
		protected String getScenario() { return "test"; }
		protected String getSystemPrompt() { return "sys"; }
		protected String getSkills() { return "[s1]"; }
		protected String getSkill(String id) { return "skill " + id; }
		protected void saveSkill(String file, String summary, String content) { log.add("saved " + file); }
		protected String getWelcome() { return "hi"; }
		protected Map<String, String> getButtons() { return Collections.singletonMap("save", "保存"); }
		protected String getNoLicenseMessage() { return "nolic"; }
		protected String getFirstQuestion() { return "q1"; }
		protected String getModelProvider() { return provider; }
		protected void onModelNotConfigured() { log.add("not configured"); }
		/**
		 * Logs the operation key before delegating, so the log shows it after any permission
		 * check.
		 */
		public void afterDoOperation(AfterDoOperationEventArgs e) {
			log.add("after " + e.getOperateKey());
			super.afterDoOperation(e);
		}
	}

	/**
	 * The instance initializer registers the handler when EXT is created.
	 */
	static final MetaExt EXT = new MetaExt() {
		{
			register(new ExtHandler() {
				public String entity() { return "third_web_server"; }
				public List<Map<String, Object>> getOtherOperations(MainEntityType entity) {
					return Collections.singletonList(Collections.<String, Object>singletonMap("name", "ping"));
				}
				// Only "ping" answers, with "pong " plus the input; any other operation returns
				// null from this handler.
				public Object invoke(String operation, Object input) { return "ping".equals(operation) ? "pong " + input : null; }
			});
		}
		public Map<String, String> getEntityList() { return Collections.singletonMap("third_web_server", "第三方服务"); }
		// Only "delete" is refused. The button check logs before refusing, so a refused button
		// still appears as "check delete".
		public void checkPermission(String entity, String operation) { deny(operation); }
		public void checkButtonPermission(String button) {
			log.add("check " + button);
			deny(button);
		}
		public AiModel getAiModel(String model) { return null; }
	};

	static void deny(String op) {
		if ("delete".equals(op)) throw new SecurityException("no right to " + op);
	}

	@BeforeAll
	static void boot() { Host.boot(); }

	@BeforeEach
	void reset() {
		provider = "zhipu";
		log.clear();
	}

	static List<Object> sent(IFormView v) { return v.<CustomControl>getControl("ai_chat").getSent(); }

	/**
	 * The newest message the stub control recorded.
	 */
	static Map<String, Object> last(IFormView v) { return (Map<String, Object>) sent(v).get(sent(v).size() - 1); }

	/**
	 * Lets JSON be written with single quotes; every apostrophe is replaced, so test data cannot
	 * contain one.
	 */
	static String j(String s) { return s.replace('\'', '"'); }

	/** Fires a function call as the chat control does; answers the content sent back under its id. */
	static String call(IFormView v, String event, String args) {
		Forms.customEvent(v, "ai_chat", event, j("{'function_call_id':'" + event + "','args':" + args + "}"));
		// The event name doubles as function_call_id, so the reply must carry the same id back.
		assertEquals(event, last(v).get("function_call_id"));
		return (String) last(v).get("content");
	}

	static <T> T json(String s) { return (T) Json.toObject(s); }

	/**
	 * Reads the newest recorded URL as a file URI, in UTF-8.
	 */
	static String lastFile(IFormView v) throws Exception {
		List<String> urls = Forms.record(v).urls;
		return new String(Files.readAllBytes(Paths.get(new URI(urls.get(urls.size() - 1)))), "UTF-8");
	}

	static IFormView openBill(Object id, OperationStatus status) {
		BillShowParameter p = new BillShowParameter();
		p.setFormId(FORM);
		p.setPkId(id);
		p.setStatus(status);
		return Forms.open(p);
	}

	@Test
	public void initPayloadFollowsPrivacyService() {
		// Both privacy answers are checked. ctrl_id is removed before comparing because only its
		// prefix is fixed. The comparison is on JSON text, so key order matters.
		for (boolean agree : new boolean[]{false, true}) {
			DispatchServiceHelper.setUserAgree(agree);
			Map<String, Object> init = (Map<String, Object>) sent(Forms.open(FORM)).get(0);
			assertTrue(((String) init.remove("ctrl_id")).startsWith("ISC_AI_CHAT_"));
			assertEquals(j("{'command':'init','scenario':'test','welcome':'hi','question':'q1','isv':'isc','isagree':" + agree
					+ ",'no_license_message':'nolic','model_provide':'zhipu','is_embedded':true}"), Json.toString(init));
		}
	}

	@Test
	public void agreementDialogSendsAgreeOnSuccess() {
		DispatchServiceHelper.setUserAgree(false);
		IFormView v = Forms.open(FORM);
		Forms.customEvent(v, "ai_chat", "open_agreement", "");
		FormShowParameter p = Forms.record(v).shown.get(0);
		assertEquals("gai_privacy_agreement", p.getFormId());
		assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
		IFormView dialog = Forms.lastChild(v);
		// A "false" result sends nothing: the count stays at 1, the init message. Only "true"
		// sends {"isagree":true}.
		dialog.returnDataToParent(Collections.singletonMap("success", "false"));
		Forms.close(dialog);
		assertEquals(1, sent(v).size());
		dialog.returnDataToParent(Collections.singletonMap("success", "true"));
		Forms.close(dialog);
		assertEquals(Collections.singletonMap("isagree", true), last(v));
	}

	@Test
	public void showAndHideChat() {
		// With no provider, show_ai_chat only calls onModelNotConfigured and never sets ai_chat's
		// visibility.
		provider = null;
		IFormView v = Forms.open(FORM);
		assertNull(v.invokeOperation("show_ai_chat"));
		assertEquals(Arrays.asList("not configured"), log);
		assertNull(Forms.record(v).visible.get("ai_chat"));
		provider = "zhipu";
		Container box = v.getControl("ai_chat_container");
		// close_chat collapses the container; both the operation and the custom event show_ai_chat
		// expand it again.
		Forms.customEvent(v, "ai_chat", "close_chat", "");
		assertTrue(box.isCollapsed());
		v.invokeOperation("show_ai_chat");
		assertTrue(Forms.record(v).visible.get("ai_chat"));
		assertFalse(box.isCollapsed());
		Forms.customEvent(v, "ai_chat", "close_chat", "");
		Forms.customEvent(v, "ai_chat", "show_ai_chat", "");
		assertFalse(box.isCollapsed());
	}

	@Test
	public void pageSchemaFromFormFile() {
		Map<String, Object> schema = json(call(Forms.open(FORM), "get_page_schema", "{}"));
		assertEquals("助理测试单", schema.get("title"));
		assertEquals(Collections.singletonMap("save", "保存"), schema.get("buttons"));
		Map<String, Map<String, Object>> props = new HashMap<>();
		// Schema properties arrive as a list; indexing them by name lets each field be checked.
		// The "secret" field must be absent.
		for (Map<String, Object> p : (List<Map<String, Object>>) ((Map) schema.get(FORM + "_schema")).get("object_properties")) {
			props.put((String) p.get("name"), p);
		}
		assertEquals("单号", props.get("billno").get("title"));
		assertEquals("唯一编号", props.get("billno").get("tips"));
		assertEquals("bos_user", props.get("creator").get("ref_entity"));
		assertEquals("array", props.get("lines").get("type"));
		assertFalse(props.containsKey("secret"));
		assertTrue(props.get("id").containsKey("primary_key"));
		assertEquals(Arrays.asList("query", "get_details", "create", "patch"), names(schema.get("operations")));
	}

	static List<Object> names(Object list) {
		List<Object> names = new ArrayList<>();
		for (Map<?, ?> m : (List<Map<?, ?>>) list) names.add(m.get("name"));
		return names;
	}

	@Test
	public void patchPageDataAndStatus() {
		IFormView v = Forms.open(FORM);
		assertEquals("add", call(v, "get_page_status", "{}"));
		// The delta's creator id 1 resolves to the user numbered administrator, and lines becomes
		// entry rows.
		assertEquals("OK", call(v, "patch_page_data", "{'delta':{'billno':'B1','creator':1,'lines':[{'qty':2}]}}"));
		Map<String, Object> data = json(call(v, "get_page_data", "{}"));
		assertEquals("B1", data.get("billno"));
		assertEquals("administrator", ((Map) data.get("creator")).get("number"));
		assertEquals(2, ((Map) ((List) data.get("lines")).get(0)).get("qty"));
		v.invokeOperation("save");
		Object id = v.getModel().getValue("id");
		// After saving, the bill reopens in EDIT and VIEW. In VIEW, patch_page_data is refused and
		// billno keeps "B1".
		assertEquals("edit", call(openBill(id, OperationStatus.EDIT), "get_page_status", "{}"));
		IFormView view = openBill(id, OperationStatus.VIEW);
		assertEquals("view", call(view, "get_page_status", "{}"));
		assertTrue(call(view, "patch_page_data", "{'delta':{'billno':'B2'}}").contains("不允许调用`patch_page_data`"));
		assertEquals("B1", view.getModel().getValue("billno"));
	}

	@Test
	public void clickButtonAndOpenPage() {
		IFormView v = Forms.open(FORM);
		v.getModel().setValue("billno", "C1");
		// The refused delete and the allowed save both pass through checkButtonPermission, giving
		// the log order asserted below.
		assertTrue(call(v, "click_button", "{'operation':'delete'}").contains("no right to delete"));
		call(v, "click_button", "{'operation':'save'}");
		assertEquals(Arrays.asList("check delete", "check save", "after save"), log);
		Object id = v.getModel().getValue("id");
		assertEquals("C1", BusinessDataServiceHelper.loadSingle(id, FORM).getString("billno"));
		// An empty pkId is refused with a message. A valid id opens one bill in a new main tab, in
		// VIEW status.
		assertEquals("打开失败，pkId值不合法", call(v, "open_page", "{'entity':'" + FORM + "','pkId':''}"));
		assertEquals("OK", call(v, "open_page", "{'entity':'" + FORM + "','pkId':" + id + "}"));
		BillShowParameter p = (BillShowParameter) Forms.record(v).shown.get(0);
		assertEquals(Arrays.asList(ShowType.MainNewTabPage, OperationStatus.VIEW, 1),
				Arrays.asList(p.getOpenStyle().getShowType(), p.getStatus(), Forms.record(v).shown.size()));
		assertEquals("C1", Forms.lastChild(v).getModel().getValue("billno"));
	}

	@Test
	public void entitiesAndOperations() {
		IFormView v = Forms.open(FORM);
		assertEquals(EXT.getEntityList(), json(call(v, "get_entities", "{}")));
		Map<String, Object> meta = json(call(v, "get_operations", "{'entity':'third_web_server'}"));
		assertEquals("第三方服务", meta.get("title"));
		// The four standard operations come first, then ping from the handler's
		// getOtherOperations.
		assertEquals(Arrays.asList("query", "get_details", "create", "patch", "ping"), names(meta.get("operations")));
	}

	@Test
	public void invokeOperationOnAnotherEntity() {
		IFormView v = Forms.open(FORM);
		// AI2 is created first so the later query has two matches; the second create answers with
		// a list of ids.
		call(v, "invoke_operation", "{" + TWS + "'create','input':{'number':'AI2','name':'b','url':'http://h'}}");
		List<Object> ids = json(call(v, "invoke_operation",
				"{" + TWS + "'create','input':{'number':'AI1','name':'a','url':'http://h','params':[{'param_name':'p'},{'param_name':'q'}]}}"));
		Object id = ids.get(0);
		// __index addresses existing rows by position: row 0 gets a value, row 1 is deleted, and
		// the row without an index is appended. That yields [[p,v],[r,null]].
		call(v, "invoke_operation", "{" + TWS + "'patch','input':{'id':" + id + ",'name':'a2','params':"
				+ "[{'__index':0,'__update':true,'param_value':'v'},{'__index':1,'__delete':true},{'param_name':'r'}]}}");
		Map<String, Object> details = json(call(v, "invoke_operation", "{" + TWS + "'get_details','input':{'id':'" + id + "'}}"));
		assertEquals("a2", details.get("name"));
		assertEquals(j("[['p','v'],['r',null]]"), Json.toString(pairs(details.get("params"))));
		// Both records match the filter. "number desc" with page 1 of size 1 returns only AI1,
		// with count 2 and its params reduced to param_name.
		Map<String, Object> page = json(call(v, "invoke_operation", "{" + TWS + "'query','input':{'filter':'number like ? AND (url = ? OR url is null)',"
				+ "'params':['AI%','http://h'],'fields':['number','params.param_name'],'order_by':['number desc'],'page':1,'page_size':1}}"));
		assertEquals(j("{'count':2,'page_size':1,'list':[{'number':'AI1','params':[{'param_name':'p'},{'param_name':'r'}],'id':" + id + "}]}"),
				Json.toString(page));
		assertEquals("pong x", json(call(v, "invoke_operation", "{" + TWS + "'ping','input':'x'}")));
		// A name that is neither standard nor from the handler is reported as unsupported.
		assertEquals("Unsupported - third_web_server.zap", json(call(v, "invoke_operation", "{" + TWS + "'zap','input':{}}")));
	}

	static List<Object> pairs(Object entries) {
		List<Object> out = new ArrayList<>();
		for (Map<?, ?> m : (List<Map<?, ?>>) entries) out.add(Arrays.asList(m.get("param_name"), m.get("param_value")));
		return out;
	}

	@Test
	public void invokeOperationRefusals() {
		IFormView v = Forms.open(FORM);
		v.invokeOperation("save");
		Object id = v.getModel().getValue("id");
		// On the form's own entity, save, create and patch are refused with or without an id.
		for (String op : new String[]{"save", "create", "patch"}) {
			for (String input : new String[]{"{}", "{'id':" + id + "}"}) {
				assertTrue(call(v, "invoke_operation", "{'entity':'" + FORM + "','operation':'" + op + "','input':" + input + "}")
						.contains("禁止调用`" + op + "`操作"));
			}
		}
		// On another entity the refusal comes from EXT.checkPermission.
		assertTrue(call(v, "invoke_operation", "{" + TWS + "'delete','input':1}").contains("no right to delete"));
	}

	@Test
	public void skillsAndEnvInfo() throws Exception {
		IFormView v = Forms.open(FORM);
		assertEquals("[s1]", call(v, "get_skill_list", "{}"));
		assertEquals("skill s1", call(v, "get_skill_detail", "{'name':'s1'}"));
		// save_skill calls saveSkill, which is logged, and also records a file whose text is the
		// skill content.
		assertEquals("OK", call(v, "save_skill", "{'filename':'s1.md','summary':'s','content':'技能内容'}"));
		assertEquals(Arrays.asList("saved s1.md"), log);
		assertEquals("技能内容", lastFile(v));
		assertEquals(j("{'isv':'isc','isv_id':'isc','env.type':null,'modeType':'unlicensed'}"),
				Json.toString(json(call(v, "get_env_info", "{}"))));
	}

	@Test
	public void downloadTalkAsMarkdown() throws Exception {
		IFormView v = Forms.open(FORM);
		// The markdown numbers each message and folds reasoning into a summary. Tool calls appear
		// as indented JSON, and the tool name goes into its result heading. Empty content must not
		// print as "null".
		Forms.customEvent(v, "ai_chat", "download_talk", j("{'filename':'t.md','messages':[{'role':'user','content':'Q'},"
				+ "{'role':'assistant','content':'','reasoning_content':'R','tool_calls':[{'id':'t1'}]},{'role':'tool','name':'get_page_data','content':'D'}]}"));
		String md = lastFile(v);
		assertTrue(Forms.record(v).urls.get(0).endsWith("/t.md"));
		for (String part : new String[]{"## 1. 用户\n\nQ\n", "<summary>推理过程</summary>\n\nR\n", "\"id\" : \"t1\"", "## 3. 工具结果 - get_page_data\n\nD\n"}) {
			assertTrue(md.contains(part), part);
		}
		assertFalse(md.contains("null"));
		// With no filename a numbered name is generated. An empty list writes a placeholder, and
		// no reply is sent to the control.
		Forms.customEvent(v, "ai_chat", "download_talk", j("{'messages':[]}"));
		assertTrue(Forms.record(v).urls.get(1).matches(".*/ai_talk_test_\\d+\\.md"));
		assertTrue(lastFile(v).endsWith("---\n\n_暂无对话内容_\n"));
		assertEquals(1, sent(v).size());
	}

	@Test
	public void failedCallAnswersItsIdWithError() {
		IFormView v = Forms.open(FORM);
		// open_page without args fails. The reply still carries the id, and its content is JSON
		// with a stackTrace.
		Forms.customEvent(v, "ai_chat", "open_page", j("{'function_call_id':'c1'}"));
		assertEquals("c1", last(v).get("function_call_id"));
		assertTrue(((Map) json((String) last(v).get("content"))).containsKey("stackTrace"));
		// The event text is not valid JSON, yet the reply still names c2.
		Forms.customEvent(v, "ai_chat", "get_page_data", j("{'args':{,'function_call_id':'c2'}"));
		assertEquals("c2", last(v).get("function_call_id"));
	}
}
