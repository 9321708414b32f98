/*
 * OpenAI-style streaming chat helpers: the request body, the folding of streamed chunks into one
 * response, and the answer map the chat control shows.
 */
package kd.bos.isc.ai;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.isc.util.dt.D;

public class DeepseekAiUtil {
    /**
     * Only strings under these keys are concatenated across chunks; strings under any other key
     * replace the old value.
     */
    private static final Set<String> APPENDED = new HashSet<String>(Arrays.asList("content", "reasoning_content", "arguments"));

    /**
     * Each prompt for which D.s gives a non-null value becomes a system message, in order, ahead
     * of the given messages. For example, prompts ["A"] with one user message produce [system "A",
     * user]. Tools are added only when non-empty.
     */
    public static Map<String, Object> prepareData(String model, List<String> prompts, List<Map<String, Object>> messages, List<Map<String, Object>> tools) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("model", model);
        data.put("stream", true);
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
        if (prompts != null) {
            for (String prompt : prompts) {
                if (D.s(prompt) != null) {
                    Map<String, Object> system = new LinkedHashMap<String, Object>();
                    system.put("role", "system");
                    system.put("content", prompt);
                    all.add(system);
                }
            }
        }
        if (messages != null) {
            all.addAll(messages);
        }
        data.put("messages", all);
        if (tools != null && !tools.isEmpty()) {
            data.put("tools", tools);
        }
        return data;
    }

    /**
     * Folds source into target in place: maps recurse, lists merge element by element (by their
     * index where they have one), streamed text is appended, other values replace, nulls are skipped.
     */
    @SuppressWarnings("unchecked")
    public static void merge(Map<String, Object> source, Map<String, Object> target) {
        // For example, target {content:"Hel"} merged with source {content:"lo", role:"assistant"}
        // gives {content:"Hello", role:"assistant"}. A null in a chunk never erases an existing
        // value.
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Object old = target.get(key);
            if (value == null) {
                continue;
            } else if (old instanceof Map && value instanceof Map) {
                // The argument order is swapped on purpose: the incoming value is the source and
                // the existing value is the target.
                merge((Map<String, Object>) value, (Map<String, Object>) old);
            } else if (old instanceof List && value instanceof List) {
                mergeList((List<Object>) value, (List<Object>) old);
            } else if (old instanceof String && value instanceof String && APPENDED.contains(key)) {
                target.put(key, old + (String) value);
            } else {
                target.put(key, value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void mergeList(List<Object> source, List<Object> target) {
        for (int i = 0; i < source.size(); i++) {
            Object item = source.get(i);
            // A map item that carries an "index" (as streamed tool_calls do) matches the target
            // item with the same index; otherwise it matches by position. For example, [{index:0,
            // arguments:"{\"a"}] merged with [{index:0, arguments:"\":1}"}] joins the arguments
            // into one string.
            Object index = item instanceof Map ? ((Map<String, Object>) item).get("index") : null;
            int at = index == null ? i : indexOf(target, index);
            if (item == null) {
                continue;
            } else if (at < 0 || at >= target.size()) {
                target.add(item);
            } else if (item instanceof Map && target.get(at) instanceof Map) {
                merge((Map<String, Object>) item, (Map<String, Object>) target.get(at));
            } else {
                target.set(at, item);
            }
        }
    }

    private static int indexOf(List<Object> list, Object index) {
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            // Comparing as text lets an Integer 0 and a Long 0 match.
            if (item instanceof Map && String.valueOf(index).equals(String.valueOf(((Map<?, ?>) item).get("index")))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first choice's message so far (role, content, reasoning_content, tool_calls) with its
     * finish_reason, and the usage when the stream reported it.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseResult(Map<String, Object> response) {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        List<Object> choices = (List<Object>) response.get("choices");
        if (choices != null && !choices.isEmpty() && choices.get(0) instanceof Map) {
            Map<String, Object> choice = (Map<String, Object>) choices.get(0);
            // A streamed chunk carries delta, while a complete response carries message.
            Object message = choice.containsKey("delta") ? choice.get("delta") : choice.get("message");
            if (message instanceof Map) {
                result.putAll((Map<String, Object>) message);
            }
            // finish_reason is always put, even as null, whenever there is a first choice; without
            // choices the result holds at most the usage.
            result.put("finish_reason", choice.get("finish_reason"));
        }
        if (response.get("usage") != null) {
            result.put("usage", response.get("usage"));
        }
        return result;
    }
}
