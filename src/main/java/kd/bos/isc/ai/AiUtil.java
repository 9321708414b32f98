/*
 * Runs a chat question off the request thread and keeps the latest answer per ctrl_id in the
 * distributed cache (as JSON text with a done flag), where get_response reads it.
 */
package kd.bos.isc.ai;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.isc.util.misc.Json;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AiUtil {
    private static final Log log = LogFactory.getLog(AiUtil.class);
    /**
     * Passed as the timeout of every put, so each update of an answer renews its lifetime.
     */
    private static final int TIMEOUT = 3600;

    public static void sendQuestion(MetaExt ext, String scenario, String provider, String ctrlId, List<String> prompts,
                                    List<Map<String, Object>> messages, List<Map<String, Object>> tools) {
        // Storing an empty answer with done false first means a get_response that comes before the
        // worker writes anything sees "not done". Without it, the reader could get an older answer
        // or a map with no done key.
        put(ctrlId, new LinkedHashMap<String, Object>(), false);
        // The worker restores a copy of the context taken on the calling thread.
        RequestContext ctx = RequestContext.get().copy();
        Thread worker = new Thread(() -> {
            RequestContextCreator.restoreForMQ(ctx);
            try {
                AiModel model = ext.getAiModel(provider);
                if (model == null) {
                    ZhipuAiStreamProxy.doChat(ctrlId, prompts, messages, tools);
                } else {
                    model.doChat(ctrlId, prompts, messages, tools);
                }
            } catch (Throwable e) {
                log.warn("isc_ai_chat_failed. scenario=" + scenario + ", ctrl_id=" + ctrlId, e);
                Map<String, Object> result = new LinkedHashMap<String, Object>();
                result.put("error", StringUtil.getCascadeMessage(e));
                put(ctrlId, result, true);
            }
        }, "isc-ai-chat-" + ctrlId);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Copies the response before adding done, so the caller's map is left unchanged.
     */
    public static void put(String ctrlId, Map<String, Object> response, boolean done) {
        Map<String, Object> value = new LinkedHashMap<String, Object>(response);
        value.put("done", done);
        cache().put(ctrlId, Json.toString(value), TIMEOUT);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> get(String ctrlId) {
        String json = (String) cache().get(ctrlId);
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        if (json != null) {
            response.putAll((Map<String, Object>) Json.toObject(json));
        }
        return response;
    }

    public static String getZhipuApiKey() {
        return System.getProperty("isc.ai.zhipu.apikey");
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("iscb.ai_chat");
    }
}
