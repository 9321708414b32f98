/*
 * Sends chat-completion requests to a remote streaming AI endpoint and relays the growing answer
 * to the session named by ctrl_id. parseFile builds an image-analysis body from a data URI, and
 * doChat builds a chat body from prompts, history and tools. Both then POST it through
 * NetUtil.httpAccess with the headers from getHeaders and read the reply as server-sent events.
 * Each event's JSON is merged into one accumulating response map, and the parsed result so far is
 * pushed to AiUtil.put with false; when the stream ends, one last push is made with true.
 */
package kd.bos.isc.ai;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.misc.HttpConnectionDecorator;
import kd.bos.isc.util.misc.Json;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.isc.util.script.Script;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ZhipuAiStreamProxy {
    private static final Log log = LogFactory.getLog(AiUtil.class);
    private static final String AI_URL = System.getProperty("isc.ai.zhipu.url", "https://api.z.ai/api/coding/paas/v4/chat/completions");
    /**
     * Only doChat uses this model; the file-parsing body sets its own model name, but both
     * requests go to AI_URL.
     */
    private static final String AI_MODEL = "glm-5.1";

    /**
     * 解析文件为markdown格式
     *
     * @param ctrl_id 会话id
     * @param file_name 文件名
     * @param file_data 图片数据，data uri 格式：data:image/png;base64,xxxx
     * @throws Exception 发生异常
     */

    @SuppressWarnings("unchecked")
    public static void parseFile(String ctrl_id, String file_name, String file_data) throws Exception{
        // The body is built before any connection is opened, so input that is not an image fails
        // with UnsupportedOperationException without a network call.
        String body = prepareBodyForFileParsing(file_data);
        NetUtil.ConnectionDecorator headers = getHeaders();
        // Try-with-resources closes the reader even if parsing or AiUtil.put throws, but in that
        // case the final push with true is never made.
        try (BufferedReader reader = new BufferedReader(NetUtil.httpAccess(AI_URL, body, "utf-8", headers, "POST", 600000))) {
            String line;
            String prefix = "data: ";
            Map<String, Object> response = new LinkedHashMap<>();
            while ((line = reader.readLine()) != null) {
                log.info(line);
                // Lines without the "data: " prefix, such as the blank lines between events, are
                // skipped; every raw line is still logged first.
                if (!line.startsWith(prefix)) {
                    continue;
                }
                line = line.substring(prefix.length()).trim();
                // The "[DONE]" sentinel is not JSON, so the loop breaks before it reaches
                // Script.parseJson.
                if ("[DONE]".equals(line)) {
                    break;
                }
                Map<String, Object> chunk = (Map<String, Object>) Script.parseJson(line);
                // response collects every chunk, so each push carries all the content received so
                // far, not just the newest delta.
                DeepseekAiUtil.merge(chunk, response);
                AiUtil.put(ctrl_id, DeepseekAiUtil.parseResult(response), false);
            }
            // This runs whether the loop ended on "[DONE]" or because the stream ran out.
            AiUtil.put(ctrl_id, DeepseekAiUtil.parseResult(response), true);
        }
    }

    private static String prepareBodyForFileParsing(String file_data){
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("model", "glm-4.6v");
        data.put("stream", true);
        List<Object> messages = new ArrayList<>();
        data.put("messages", messages);

        Map<String, Object> message = new LinkedHashMap<>();
        messages.add(message);
        message.put("role", "user");

        List<Object> content = new ArrayList<>();
        message.put("content", content);

        Map<String, Object> text = new LinkedHashMap<>();
        content.add(text);
        text.put("type", "text");
        String wholeContent = ResManager.loadKDString("请仔细分析文件，提取文件的完整内容，使用markdown格式表示。", "ZhipuAiStreamProxy_0", "bos-isc-service");
        text.put("text", wholeContent);

        Map<String, Object> image = new LinkedHashMap<String, Object>();
        content.add(image);
        // Only data URIs whose media type starts with image/ are accepted;
        // "data:image/png;base64,..." goes into image_url.url unchanged, while anything else,
        // including bare base64, throws.
        if (file_data.startsWith("data:image/")){
            Map<String, Object> imageUrl = new LinkedHashMap<String, Object>();
            imageUrl.put("url", file_data);
            image.put("type", "image_url");
            image.put("image_url", imageUrl);
        }
        else {
            throw new UnsupportedOperationException(ResManager.loadKDString("请将文件内容截图，转成图片上传识别。", "ZhipuAiStreamProxy_1", "bos-isc-service"));
        }

        return Json.toString(data, true);
    }

    // ==================== 内部方法

    @SuppressWarnings("unchecked")
    static void doChat(String ctrl_id, List<String> prompts, List<Map<String, Object>> messages, List<Map<String, Object>> tools) throws IOException {
        Map<String, Object> data = DeepseekAiUtil.prepareData(AI_MODEL,prompts, messages, tools);

        NetUtil.ConnectionDecorator headers = getHeaders();
        String body = Json.toString(data, true);
        // Same streaming loop as parseFile: skip lines without the prefix, stop at "[DONE]", merge
        // each chunk into response, push the partial result, then push once more with true.
        try (BufferedReader reader = new BufferedReader(NetUtil.httpAccess(AI_URL, body, "utf-8", headers, "POST", 600000))) {
            String line;
            String prefix = "data: ";
            Map<String, Object> response = new LinkedHashMap<>();
            while ((line = reader.readLine()) != null) {
                log.info(line);
                if (!line.startsWith(prefix)) {
                    continue;
                }
                line = line.substring(prefix.length()).trim();
                if ("[DONE]".equals(line)) {
                    break;
                }
                Map<String, Object> chunk = (Map<String, Object>) Script.parseJson(line);
                DeepseekAiUtil.merge(chunk, response);
                AiUtil.put(ctrl_id, DeepseekAiUtil.parseResult(response), false);
            }
            AiUtil.put(ctrl_id, DeepseekAiUtil.parseResult(response), true);
        }
    }

    private static NetUtil.ConnectionDecorator getHeaders() {
        String apiKey = AiUtil.getZhipuApiKey();
        Map<String, Object> headers =new LinkedHashMap<>();
        // The key is sent as a bearer token, and Accept text/event-stream asks the server for the
        // streamed "data: " lines that both loops parse.
        headers.put("Authorization", "Bearer " + apiKey);
        headers.put("Content-Type", "application/json; charset=UTF-8");
        headers.put("Accept", "text/event-stream");
        return new HttpConnectionDecorator(new LinkedHashMap<>(), headers);
    }


}
