/*
 * Base form plugin that runs an AI chat custom control on a form and links that control to the
 * server side. beforeBindData sends the control its start-up payload, including the
 * privacy-agreement state. After that, customEvent routes front-end events into four groups:
 * showing or hiding the chat, sending questions and fetching replies, the privacy agreement
 * dialog, and the function calls the model asks for. Function-call handlers read or change the
 * page, open forms, run operations, and return metadata, skills or downloads. Every handler
 * answers through setFunctionCallResponse, keyed by the caller's function_call_id, and failures
 * are sent back the same way. Subclasses supply the prompts, skills, texts, model provider and
 * MetaExt.
 */
package kd.bos.isc.ai;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Json;
import kd.bos.isc.util.misc.Json2;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.isc.util.script.Script;
import kd.bos.isv.ISVService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * AI 助理插件抽象类
 */
public abstract class AbstractAiChatFormPlugin extends AbstractFormPlugin {
    private static final Logger log = Logger.getLogger(AbstractAiChatFormPlugin.class.getName());

    /**
     * Used both as the operation key checked in beforeDoOperation and afterDoOperation and as a
     * custom event name in customEvent.
     */
    public static final String SHOW_AI_CHAT = "show_ai_chat";
    /**
     * Optional container key; when no control with this key exists, the chat is treated as not
     * embedded and collapse calls are skipped.
     */
    public static final String AI_CHAT_CONTAINER = "ai_chat_container";
    /**
     * Key of the CustomControl that receives every payload sent by this class.
     */
    public static final String AI_CHAT_CTRL = "ai_chat";

    /**
     * Supplies the metadata and permission helper used for button checks, entity lists, schemas
     * and operation invocation.
     */
    protected abstract MetaExt getMetaExt();

    /**
     * AI场景
     */
    protected String getScenario() {
        // Returns null by default; the value goes into the init payload, the Markdown export
        // header and the default talk filename, so a subclass without a scenario gets the text
        // "null" in the latter two.
        return null;
    }

    /**
     * 系统提示词
     */
    protected abstract String getSystemPrompt();

    /**
     * 扩展技能
     */
    protected abstract String getSkills();

    /**
     * Called with the "name" argument of a get_skill_detail call; whatever it returns, including
     * null, becomes the function-call content.
     */
    protected abstract String getSkill(String skillId);

    /**
     * No-op hook, called by downloadSkill before the file is offered for download.
     */
    protected void saveSkill(String filename, String summary, String content) {
    }

    /**
     * 欢迎信息
     */
    protected abstract String getWelcome();

    /**
     * 快捷按钮
     */
    protected Map<String, String> getButtons() {
        // Added under "buttons" to the schema returned by get_page_schema.
        return Collections.emptyMap();
    }

    /**
     * 未授权消息
     */
    protected abstract String getNoLicenseMessage();

    /**
     * 默认问题
     */
    protected abstract String getFirstQuestion();

    /**
     * 模型提供方
     */
    protected abstract String getModelProvider();

    /**
     * 未配置模型
     */
    protected abstract void onModelNotConfigured();

    /**
     * Builds the "init" payload for the chat control before data binding, so the control starts
     * with its ids, texts and agreement state.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Reflection probe for the platform privacy service; it returns null when that helper
        // cannot be loaded or invoked, and the else branch then falls back to the GAI privacy
        // service.
        Map<String, Object> map = checkUserAgree();
        boolean needSign;
        // The local ends up true when signing is still needed in both branches: needToSign in the
        // first, and "not agreed" in the second. The payload then sends its negation, so for
        // example needToSign = true sends isagree = false.
        if (map != null) {
            needSign = Boolean.TRUE.equals(map.get("needToSign"));
        } else {
            Object result = DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService", "isUserAgree");
            needSign = !Boolean.TRUE.equals(result);
        }


        Map<String, Object> data = new LinkedHashMap<>();      // 设置数据
        data.put("command", "init");
        // A fresh millisecond-based id on each bind, so repeated binds give the control different
        // ids.
        data.put("ctrl_id", "ISC_AI_CHAT_" + System.currentTimeMillis());
        data.put("scenario", getScenario());
        data.put("welcome", getWelcome());
        data.put("question", getFirstQuestion());
        data.put("isv", ISVService.getISVInfo().getName());
        data.put("isagree", !needSign);
        data.put("no_license_message", getNoLicenseMessage());
        data.put("model_provide", getModelProvider());
        // Tells the front end whether the chat sits in the optional container rather than standing
        // alone.
        data.put("is_embedded", getControl(AI_CHAT_CONTAINER) != null);
        CustomControl ctrl = getControl(AI_CHAT_CTRL);
        ctrl.setData(data);
    }

    /**
     * Loads the helper by name through reflection, so this class does not need it at compile time.
     * Any exception, including a missing class, a missing method or a bad cast, becomes a null
     * return, which callers treat as "use the fallback path".
     */
    protected Map<String, Object> checkUserAgree() {
        try {
            Class<?> clazz = Class.forName("kd.bos.servicehelper.portal.PrivacyStatementServiceHelper");
            Method method = clazz.getMethod("checkNeedSignPrivacy", String[].class);
            String[] privacyTypes = {"3"};
            // The array is cast to Object so that invoke passes it as the single String[] argument
            // rather than spreading it as varargs.
            return (Map<String, Object>) method.invoke(null, (Object) privacyTypes);

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the privacy agreement as a modal dialog; its close is handled by closedCallBack under
     * the action id "privacySign".
     */
    protected void showPrivacyAgreement() {
        // Records in the page cache that the agreement was shown.
        getView().getPageCache().put("showAgreement", "true");
        Map<String, Object> map = checkUserAgree();
        FormShowParameter fsp = new FormShowParameter();
        // The form returned by the platform service is used only when it reports that signing is
        // needed, together with its privacy types and ids; in every other case, including a null
        // probe, the fixed gai_privacy_agreement form is shown.
        if (map != null) {
            boolean needSign = Boolean.TRUE.equals(map.get("needToSign"));
            if (needSign) {
                fsp.setFormId(String.valueOf(map.get("formId")));
                List<String> privacyTypeList = (List<String>) map.get("privacyTypeList");
                fsp.setCustomParam("privacyTypes", privacyTypeList);
                List<Long> privacyIds = (List<Long>) map.get("privacyIdList");
                fsp.setCustomParam("privacyIds", privacyIds);
            } else {
                fsp.setFormId("gai_privacy_agreement");
            }
        } else {
            fsp.setFormId("gai_privacy_agreement");
        }
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("agreementType", "userAgreement");
        CloseCallBack closeCallBack = new CloseCallBack(this, "privacySign");
        fsp.setCloseCallBack(closeCallBack);
        getView().showForm(fsp);
    }

    /**
     * Reacts only to the privacy dialog; every other callback is left to the superclass.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("privacySign".equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> dataMap = (Map<String, Object>) returnData;
                // Success must be the string "true", not a Boolean. When it is, the control gets a
                // partial payload with just isagree = true and no command field.
                if ("true".equals(dataMap.get("success"))) {
                    Map<String, Object> data = new LinkedHashMap<>(); // 设置数据
                    CustomControl ctrl = getControl(AI_CHAT_CTRL);
                    data.put("isagree", true);
                    ctrl.setData(data);
                }
            }
        }
    }

    /**
     * 隐藏 AI 助手
     */
    protected final void hideAiAssistant() {
        Container container = getControl(AI_CHAT_CONTAINER);
        if (container != null) {
            container.setCollapse(true);
        }
    }


    /**
     * 显示 AI 助手
     */
    protected final void showAiAssistant() {
        getView().setVisible(true, AI_CHAT_CTRL);
        Container container = getControl(AI_CHAT_CONTAINER);
        if (container != null) {
            container.setCollapse(false);
        }
    }

    /**
     * Cancels the show_ai_chat operation when no model provider is configured, after letting the
     * subclass react through onModelNotConfigured; afterDoOperation then shows the chat only for
     * operations that went through.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        if (SHOW_AI_CHAT.equals(operationKey)) {
            String modelProvider = getModelProvider();
            if (StringUtil.isEmpty(modelProvider)) {
                onModelNotConfigured();
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (SHOW_AI_CHAT.equals(e.getOperateKey())) {
            showAiAssistant();
        }
    }

    /**
     * Front-end event dispatcher. The first chain handles UI events with no error capture, so
     * exceptions there propagate. The second chain handles model function calls, and any exception
     * there is returned to the model as that call's result. Event names are distinct, so at most
     * one branch of the two chains runs.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        if (SHOW_AI_CHAT.equals(e.getEventName())) {
            showAiAssistant();
        } else if ("send_question".equals(e.getEventName())) {
            // The event args are JSON with model_provide, ctrl_id, messages and tools, and
            // sendQuestion reads them.
            sendQuestion((Map<String, Object>) Script.parseJson(e.getEventArgs()));
        } else if ("get_response".equals(e.getEventName())) {
            // The raw event-args string is passed on unparsed and used as the key for fetching the
            // reply.
            getResponse(e.getEventArgs());
        } else if ("open_agreement".equals(e.getEventName())) {
            showPrivacyAgreement();
        } else if ("close_chat".equals(e.getEventName())) {
            hideAiAssistant();
        }

        // 函数调用：出错时将异常作为该调用的返回结果
        try {
            if ("get_page_data".equals(e.getEventName())) {
                getPageData(new EventArgs(e));
            } else if ("get_page_schema".equals(e.getEventName())) {
                getPageSchema(new EventArgs(e));
            } else if ("patch_page_data".equals(e.getEventName())) {
                patchPageData(new EventArgs(e));
            } else if ("get_page_status".equals(e.getEventName())) {
                // getPageStatus, openEntityFormPage and downloadTalk take the raw event and parse
                // it themselves; downloadTalk reads top-level messages and filename rather than
                // the nested args map.
                getPageStatus(e);
            } else if ("open_page".equals(e.getEventName())) {
                openEntityFormPage(e);
            } else if ("click_button".equals(e.getEventName())) {
                clickButton(new EventArgs(e));
            } else if ("get_entities".equals(e.getEventName())) {
                getEntityList(new EventArgs(e));
            } else if ("get_operations".equals(e.getEventName())) {
                getEntityOperation(new EventArgs(e));
            } else if ("invoke_operation".equals(e.getEventName())) {
                invokeOperation(new EventArgs(e));

            } else if ("save_skill".equals(e.getEventName())) {
                downloadSkill(new EventArgs(e));

            } else if ("download_talk".equals(e.getEventName())) {
                downloadTalk(e);
            } else if ("get_skill_list".equals(e.getEventName())) {
                getSkillList(new EventArgs(e));
            } else if ("get_skill_detail".equals(e.getEventName())) {
                getSkillDetails(new EventArgs(e));
            } else if ("get_env_info".equals(e.getEventName())) {
                getEnvInfo(new EventArgs(e));
            }

        } catch (Exception err) {
            // The error is serialized to JSON and sent as the content of the failing call, so the
            // model sees the failure instead of waiting for a reply.
            String function_id = null;
            try {
                function_id = new EventArgs(e).getFunctionCallId();
            } catch (Exception ex) {
                // 参数无法解析时，取最后一个带引号的值作为调用 ID
                int i = e.getEventArgs().lastIndexOf('"');
                int j = e.getEventArgs().lastIndexOf('"', i - 1);
                function_id = e.getEventArgs().substring(j + 1, i);
            }
            String error = Json.toString(err, true);
            setFunctionCallResponse(error, function_id);
        }
    }

    /**
     * Returns the subclass's skill catalogue text unchanged as the call result.
     */
    private void getSkillList(EventArgs args) {
        String content = getSkills();
        setFunctionCallResponse(content, args.getFunctionCallId());
    }

    private void getSkillDetails(EventArgs args) {
        String name = D.s(args.get("name"));
        String content = getSkill(name);
        setFunctionCallResponse(content, args.getFunctionCallId());
    }

    /**
     * Collects ISV name and id, the env.type system property and the license mode type into an
     * insertion-ordered map, then returns it as formatted JSON.
     */
    private void getEnvInfo(EventArgs args) {
        Map<String, Object> envInfo = new LinkedHashMap<>();
        envInfo.put("isv", ISVService.getISVInfo().getName());
        envInfo.put("isv_id", ISVService.getISVInfo().getId());
        envInfo.put("env.type", System.getProperty("env.type"));
        envInfo.put("modeType", LicenseServiceHelper.getModeType());

        String content = Json.toString(envInfo, true);
        setFunctionCallResponse(content, args.getFunctionCallId());
    }

    /**
     * Maps the form's open status to "add", "edit" or "view". An EDIT form whose primary key is a
     * Long 0 is reported as "add", because the record has not been saved yet; any other status
     * gives "view".
     */
    private void getPageStatus(CustomEventArgs e) {
        EventArgs args = new EventArgs(e);
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String result = null;
        if (status == OperationStatus.ADDNEW) {
            result = "add";
        } else if (status == OperationStatus.EDIT) {
            Object pkValue = getView().getModel().getDataEntity(true).getPkValue();
            if (pkValue instanceof Long && D.l(pkValue) == 0) {
                result = "add";
            } else {
                result = "edit";
            }
        } else {
            result = "view";
        }
        setFunctionCallResponse(result, args.getFunctionCallId());
    }

    /**
     * Opens the given entity and primary key read-only in a new main tab. A null pkId, or one
     * whose string form is empty, sends back a failure message and opens nothing.
     */
    private void openEntityFormPage(CustomEventArgs e) {
        EventArgs args = new EventArgs(e);
        String entity = args.get("entity");
        Object pkId = args.get("pkId");
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (pkId != null && !"".equals(String.valueOf(pkId))) {
            param.setPkId(pkId);
            param.setStatus(OperationStatus.VIEW);
            getView().showForm(param);
            setFunctionCallResponse("OK", args.getFunctionCallId());
        } else {
            setFunctionCallResponse("打开失败，pkId值不合法", args.getFunctionCallId());
        }
    }

    /**
     * 点击页面按钮
     */
    private void clickButton(EventArgs args) {
        String operation = args.get("operation");
        getMetaExt().checkButtonPermission(operation);
        Object result = getView().invokeOperation(operation);
        setFunctionCallResponse(String.valueOf(result), args.getFunctionCallId());
    }

    /**
     * Passes the skill to the saveSkill hook, then stores the content as UTF-8 in the temp file
     * cache with a lifetime argument of 10 * 60, opens the resulting URL in the browser, and only
     * then replies "OK".
     */
    private void downloadSkill(EventArgs args) throws IOException {
        String content = args.get("content");
        String filename = args.get("filename");
        String summary = args.get("summary");
        saveSkill(filename, summary, content);

        try (InputStream input = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filename, input, 10 * 60);
            getView().openUrl(url);
        }
        setFunctionCallResponse("OK", args.getFunctionCallId());
    }

    /**
     * 下载当前问答流文本，前端传入 messages 格式：[{role, content}...]
     */
    private void downloadTalk(CustomEventArgs args) throws IOException {
        // Without a filename, one is built from the scenario and the current time, such as
        // ai_talk_<scenario>_<millis>.md. After the file is opened, no function-call response is
        // sent on success.
        Map<String, Object> map = (Map<String, Object>) Script.parseJson(args.getEventArgs());
        List<Map<String, Object>> messages = (List<Map<String, Object>>) map.get("messages");
        String filename = D.s(map.get("filename"));
        if (filename == null || filename.isEmpty()) {
            filename = "ai_talk_" + getScenario() + "_" + System.currentTimeMillis() + ".md";
        }
        String content = formatTalk(messages);
        try (InputStream input = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))) {
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(filename, input, 10 * 60);
            getView().openUrl(url);
        }
    }

    /**
     * 将消息列表格式化为 Markdown 文档
     */
    private String formatTalk(List<Map<String, Object>> messages) {
        StringBuilder sb = new StringBuilder(4096);
        sb.append("# ").append(ResManager.loadKDString("AI 对话记录", "AbstractAiChatFormPlugin_2", "bos-isc-service")).append("\n\n");
        sb.append("> ")
                .append(ResManager.loadKDString("场景：", "AbstractAiChatFormPlugin_3", "bos-isc-service"))
                .append(getScenario())
                .append("  \n");
        sb.append("> ")
                .append(ResManager.loadKDString("导出时间：", "AbstractAiChatFormPlugin_4", "bos-isc-service"))
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .append("\n\n");
        sb.append("---\n\n");

        // A null or empty list yields the header plus a single italic placeholder line.
        if (messages == null || messages.isEmpty()) {
            sb.append("_")
                    .append(ResManager.loadKDString("暂无对话内容", "AbstractAiChatFormPlugin_5", "bos-isc-service"))
                    .append("_\n");
            return sb.toString();
        }

        int idx = 0;
        for (Map<String, Object> msg : messages) {
            idx++;
            String role = D.s(msg.get("role"));
            Object reasoning = msg.get("reasoning_content");
            Object contentObj = msg.get("content");
            Object toolCalls = msg.get("tool_calls");

            String title = roleTitle(role);
            // Tool results get the tool name added to the heading when one is present, such as "2.
            // <tool title> - get_page_data".
            if ("tool".equals(role)) {
                String toolName = D.s(msg.get("name"));
                if (toolName != null && !toolName.isEmpty()) {
                    title = title + " - " + toolName;
                }
            }

            sb.append("## ").append(idx).append(". ").append(title).append("\n\n");

            // reasoning_content：助手如存在则折叠
            if (D.s(reasoning) != null) {
                sb.append("<details><summary>")
                        .append(ResManager.loadKDString("推理过程", "AbstractAiChatFormPlugin_6", "bos-isc-service"))
                        .append("</summary>\n\n");
                sb.append(D.s(reasoning)).append("\n\n");
                sb.append("</details>\n\n");
            }

            // content
            if (D.s(contentObj) != null) {
                sb.append(D.s(contentObj)).append("\n\n");
            }

            // tool_calls
            if (toolCalls != null) {
                sb.append("**tool_calls**:\n\n```json\n");
                sb.append(Json.toString(toolCalls, true)).append("\n");
                sb.append("```\n\n");
            }

            sb.append("---\n\n");
        }
        return sb.toString();
    }

    /**
     * Localized heading for the four known roles; any other role string is returned unchanged, and
     * a null role is appended by StringBuilder as "null".
     */
    private static String roleTitle(String role) {
        if ("user".equals(role)) {
            return ResManager.loadKDString("用户", "AbstractAiChatFormPlugin_7", "bos-isc-service");
        }
        if ("assistant".equals(role)) {
            return ResManager.loadKDString("助手", "AbstractAiChatFormPlugin_8", "bos-isc-service");
        }
        if ("system".equals(role)) {
            return ResManager.loadKDString("系统", "AbstractAiChatFormPlugin_9", "bos-isc-service");
        }
        if ("tool".equals(role)) {
            return ResManager.loadKDString("工具结果", "AbstractAiChatFormPlugin_10", "bos-isc-service");
        }
        return role;
    }

    /**
     * 执行操作
     */
    private void invokeOperation(EventArgs args) {
        String entity = args.get("entity");
        Object input = args.get("input");
        String operation = args.get("operation");
        this.checkCurrentPageOperation(entity, operation, input);
        MetaExt ext = getMetaExt();
        Object output = DoOperation.invoke(ext, entity, operation, input);
        String content = Json.toString(output, true);
        setFunctionCallResponse(content, args.getFunctionCallId());
    }

    /**
     * 检查对当前页面实体的操作是否允许
     */
    private void checkCurrentPageOperation(String entity, String operation, Object input) {
        if (entity.equals(this.getView().getEntityId())) {
            if (!"save".equals(operation) && !"create".equals(operation) && !"patch".equals(operation)) {
                this.checkCurrentPageOtherOperation(operation, input);
            } else {
                String dataId = D.s(((Map) input).get("id"));
                String thisId = D.s(this.getModel().getValue("id"));
                if (dataId == null || dataId.equals(thisId)) {
                    throw new RuntimeException("当前页面数据应该调用`patch_page_data`更新，禁止调用`" + operation + "`操作直接更新数据库。");
                }
            }
        }

    }

    /**
     * 检查当前页面实体的其它操作，子类可覆盖以禁止特定操作
     */
    protected void checkCurrentPageOtherOperation(String operation, Object input) throws UnsupportedOperationException {
    }

    /**
     * 获取实体的元数据及操作列表
     */
    private void getEntityOperation(EventArgs args) {
        String name = args.get("entity");
        MetaExt ext = getMetaExt();
        MainEntityType entity = EntityMetadataCache.getDataEntityType(name);
        String content = Json.toString(MetaInfo.get(ext, entity), true);
        setFunctionCallResponse(content, args.getFunctionCallId());
    }

    /**
     * 获取实体列表
     */
    private void getEntityList(EventArgs args) {
        // Unlike the other handlers, this one serializes with Json2 and no pretty-print flag.
        MetaExt ext = getMetaExt();
        String content = Json2.toString(ext.getEntityList());
        setFunctionCallResponse(content, args.getFunctionCallId());
    }

    /**
     * patch_page_data
     */
    private void patchPageData(EventArgs args) {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        if (formParam instanceof BillShowParameter) {
            BillOperationStatus state = ((BillShowParameter) formParam).getBillStatus();
            if (!BillOperationStatus.EDIT.equals(state) && !BillOperationStatus.ADDNEW.equals(state)) {
                throw new UnsupportedOperationException("当前页面不是新增/编辑状态，不允许调用`patch_page_data`。");
            }
        }
        Map<String, Object> delta = args.get("delta");
        DynamicObject obj = getModel().getDataEntity(true);
        DoSave.apply(obj, delta);
        getView().updateView();
        setFunctionCallResponse("OK", args.getFunctionCallId());
    }

    /**
     * get_page_schema
     */
    private void getPageSchema(EventArgs args) {
        // Describes the entity behind the current page and adds the subclass's quick buttons under
        // "buttons" before serializing.
        MainEntityType entity = (MainEntityType) getModel().getDataEntity().getDataEntityType();
        MetaExt ext = getMetaExt();
        Map<String, Object> schema = MetaInfo.get(ext, entity);
        schema.put("buttons", getButtons());
        String content = Json.toString(schema, true);
        setFunctionCallResponse(content, args.getFunctionCallId());
    }

    /**
     * get_page_data
     */
    private void getPageData(EventArgs args) {
        // Converts the current data entity with DoQuery.toMap and returns it as JSON, serialized
        // without the pretty-print flag that most other handlers use.
        DynamicObject obj = getModel().getDataEntity(true);
        Map<String, Object> map = DoQuery.toMap(obj);
        String content = Json.toString(map);
        setFunctionCallResponse(content, args.getFunctionCallId());
    }

    /**
     * 获取回复
     */
    private void getResponse(String ctrl_id) {
        // Adds a timestamp and the set_response command to the map returned by AiUtil.get, then
        // pushes it to the control.
        Map<String, Object> response = AiUtil.get(ctrl_id);
        response.put("ts", System.currentTimeMillis());
        response.put("command", "set_response");
        CustomControl ctrl = getControl(AI_CHAT_CTRL);
        ctrl.setData(response);
    }

    /**
     * 设置 FunctionCall 的 返回结果
     */
    protected void setFunctionCallResponse(String content, String function_call_id) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("command", "set_function_call_response");
        response.put("function_call_id", function_call_id);
        response.put("content", content);
        CustomControl ctrl = getControl(AI_CHAT_CTRL);
        ctrl.setData(response);
    }

    /**
     * 发送问题
     */
    private void sendQuestion(Map<String, Object> data) {
        // The payload supplies the model provider and the ctrl_id itself, rather than using
        // getModelProvider or the id generated at bind time.
        String modelProvide = (String) data.get("model_provide");
        String ctrl_id = (String) data.get("ctrl_id");

        String commonPrompt = ResManager.loadKDString("你是一个诚实可靠的AI助理；不主动创建技能；保持回答简洁；你的推理语言和输出语言都必须是中文。", "AbstractAiChatFormPlugin_1", "bos-isc-service");
        String extPrompt = getSystemPrompt();
        String skills = getSkills();
        // Prompt order is fixed: the shared localized rules first, then the subclass system
        // prompt, then the skill catalogue.
        List<String> prompts = D.asList(commonPrompt, extPrompt, skills);
        List<Map<String, Object>> messages = (List<Map<String, Object>>) data.get("messages");
        List<Map<String, Object>> tools = (List<Map<String, Object>>) data.get("tools");

        AiUtil.sendQuestion(getMetaExt(), getScenario(), modelProvide, ctrl_id, prompts, messages, tools);
    }

    /**
     * 函数参数
     */
    public static class EventArgs {
        private final String function_call_id;
        private final Map<String, Object> function_args;

        public EventArgs(CustomEventArgs e) {
            Map<String, Object> map = (Map<String, Object>) Script.parseJson(e.getEventArgs());
            // When "args" is absent, this stays null and every later get throws
            // NullPointerException, which customEvent reports back as that call's error.
            this.function_args = (Map<String, Object>) map.get("args");
            this.function_call_id = (String) map.get("function_call_id");
        }

        public String getFunctionCallId() {
            return function_call_id;
        }

        public Map<String, Object> getFunctionArguments() {
            return function_args;
        }

        /**
         * Unchecked generic cast: a wrong type only shows up as a ClassCastException where the
         * caller assigns the result.
         */
        public <T> T get(String key) {
            return (T) function_args.get(key);
        }

    }

}
