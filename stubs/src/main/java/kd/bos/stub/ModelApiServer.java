// Stand-in for the remote model API: a loopback server streaming chat completions computed from the request.
package kd.bos.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers POST .../chat/completions with a server-sent event stream (chat.completion.chunk lines,
 * then [DONE]) that echoes the last user message back in several chunks. A request without a
 * bearer key gets 401.
 */
public class ModelApiServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static String baseUrl;

    /**
     * Starts the server once per JVM and returns its base URL (http://host:port); sets the setting
     * isc.ai.zhipu.url to base URL + /api/paas/v4/chat/completions. KDMaaS takes the base URL.
     */
    public static synchronized String start() {
        if (baseUrl == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/", ModelApiServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "model-api");
                    t.setDaemon(true);
                    return t;
                }));
                // Started from a daemon thread, so the server's own thread is a daemon too.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                baseUrl = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("isc.ai.zhipu.url", baseUrl + "/api/paas/v4/chat/completions");
        }
        return baseUrl;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/chat/completions")) {
                reply(ex, 404, "no such API: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            } else if (auth == null || !auth.startsWith("Bearer ") || auth.trim().length() <= 6 || auth.equals("Bearer null")) {
                reply(ex, 401, "missing API key");
            } else {
                JsonNode request = MAPPER.readTree(ex.getRequestBody());
                // Only model and messages are read, so the stream flag is ignored and every answer
                // is streamed; the real API returns one JSON object unless stream is true.
                stream(ex, request.path("model").asText(), answer(request.path("messages")));
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String message) throws IOException {
        ObjectNode body = MAPPER.createObjectNode();
        body.putObject("error").put("message", message);
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** The text of the last user message; of a list of parts, its text parts and a line naming each image. */
    private static String answer(JsonNode messages) {
        JsonNode content = null;
        for (JsonNode message : messages) {
            if ("user".equals(message.path("role").asText())) {
                content = message.path("content");
            }
        }
        if (content == null || !content.isArray()) {
            return content == null ? "" : content.asText();
        }
        StringBuilder sb = new StringBuilder();
        for (JsonNode part : content) {
            String type = part.path("type").asText();
            if ("text".equals(type)) {
                sb.append(part.path("text").asText()).append("\n\n");
            } else if ("image_url".equals(type)) {
                sb.append(describeImage(part.path("image_url").path("url").asText())).append("\n\n");
            }
        }
        return sb.toString().trim();
    }

    private static String describeImage(String url) {
        int comma = url.indexOf(',');
        if (!url.startsWith("data:") || comma < 0) {
            return "Image: " + url;
        }
        String header = url.substring("data:".length(), comma);
        String media = header.contains(";") ? header.substring(0, header.indexOf(';')) : header;
        String data = url.substring(comma + 1);
        String size = header.endsWith(";base64") ? Base64.getMimeDecoder().decode(data).length + " bytes" : data.length() + " characters";
        return "Image: " + media + ", " + size;
    }

    private static void stream(HttpExchange ex, String model, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        String id = "chatcmpl-" + System.nanoTime();
        // The text is cut into at most four equal slices instead of model tokens: for 10
        // characters, size is (10 + 3) / 4 = 3, giving slices of 3, 3, 3 and 1 character.
        int size = Math.max(1, (text.length() + 3) / 4);
        for (int i = 0; i < text.length(); i += size) {
            ObjectNode delta = MAPPER.createObjectNode();
            if (i == 0) {
                delta.put("role", "assistant");
            }
            delta.put("content", text.substring(i, Math.min(text.length(), i + size)));
            send(out, chunk(id, model, delta, null));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        send(out, chunk(id, model, MAPPER.createObjectNode(), "stop"));
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String chunk(String id, String model, ObjectNode delta, String finishReason) throws IOException {
        ObjectNode chunk = MAPPER.createObjectNode();
        chunk.put("id", id);
        chunk.put("object", "chat.completion.chunk");
        chunk.put("created", System.currentTimeMillis() / 1000);
        chunk.put("model", model);
        ObjectNode choice = chunk.putArray("choices").addObject();
        choice.put("index", 0);
        choice.set("delta", delta);
        choice.put("finish_reason", finishReason);
        return MAPPER.writeValueAsString(chunk);
    }

    private static void send(OutputStream out, String json) throws IOException {
        out.write(("data: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
