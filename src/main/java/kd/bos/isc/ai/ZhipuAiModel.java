/*
 * Streams a chat completion from a remote model over HTTP and republishes the growing answer under
 * a control id. doChat builds the request body with the shared prepare helper and posts it with
 * the bearer-token headers from buildHeaders. It then reads the server-sent event stream line by
 * line, merging each JSON chunk into one running response.
 */
package kd.bos.isc.ai;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.isc.util.misc.HttpConnectionDecorator;
import kd.bos.isc.util.misc.Json;
import kd.bos.isc.util.misc.NetUtil;
import kd.bos.isc.util.script.Script;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ZhipuAiModel extends AiModel {

    private static final String URL = System.getProperty("isc.ai.zhipu.url", "https://api.z.ai/api/coding/paas/v4/chat/completions");
    private final String model;
    private final String apiKey;


    public ZhipuAiModel(String model, String apiKey) {
        this.model = model;
        this.apiKey = apiKey;
    }

    public void doChat(String ctrlId, List<String> prompts, List<Map<String, Object>> messages, List<Map<String, Object>> tools) throws IOException {
        Map<String, Object> data = DeepseekAiUtil.prepareData(model, prompts, messages, tools);
        NetUtil.ConnectionDecorator headers = buildHeaders();
        String body = Json.toString(data, true);
        // Each data line is parsed as JSON, merged into response, and the result so far is
        // published with false. The closing publish with true runs whether [DONE] arrives or the
        // stream simply ends. Lines without the data prefix, such as blank separators, are
        // ignored.
        try (BufferedReader reader = new BufferedReader(NetUtil.httpAccess(URL, body, "utf-8", headers, "POST", 600000))) {
            Map<String, Object> response = new LinkedHashMap<String, Object>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.startsWith("data: ")) {
                    continue;
                }
                String text = line.substring("data: ".length()).trim();
                if ("[DONE]".equals(text)) {
                    break;
                }
                Map<String, Object> chunk = (Map<String, Object>) Script.parseJson(text);
                DeepseekAiUtil.merge(chunk, response);
                AiUtil.put(ctrlId, DeepseekAiUtil.parseResult(response), false);
            }
            AiUtil.put(ctrlId, DeepseekAiUtil.parseResult(response), true);
        }
    }

    public String getName() {
        return "zhipu";
    }

    /**
     * Accept asks for an event stream, which the data-line loop in doChat expects. The first map
     * given to the decorator is empty.
     */
    private NetUtil.ConnectionDecorator buildHeaders() {
        Map<String, Object> headers = new LinkedHashMap<String, Object>();
        headers.put("Authorization", "Bearer " + this.apiKey);
        headers.put("Content-Type", "application/json; charset=UTF-8");
        headers.put("Accept", "text/event-stream");
        return new HttpConnectionDecorator(new LinkedHashMap<String, Object>(), headers);
    }

    private static final Log log = LogFactory.getLog(ZhipuAiModel.class);
}
