/*
 * A chat model that streams its answer for a control id into AiUtil.put, ending with done.
 */
package kd.bos.isc.ai;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class AiModel {

    public abstract void doChat(String ctrlId, List<String> prompts, List<Map<String, Object>> messages, List<Map<String, Object>> tools) throws IOException;

    public abstract String getName();
}
