// Stand-in for a local Ollama server: /api/tags and /api/chat on a loopback port; it runs no model and echoes the player.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class OllamaStandin {
    private final HttpServer server;

    /** Port 0 picks a free one; models are the names /api/tags lists. */
    public OllamaStandin(int port, List<String> models) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/tags", ex -> {
            var list = new JsonArray();
            for (var name : models) {
                // Each entry carries only name and model, whereas Ollama's list also gives fields
                // such as size, digest and modified time.
                var m = new JsonObject();
                m.addProperty("name", name);
                m.addProperty("model", name);
                list.add(m);
            }
            var out = new JsonObject();
            out.add("models", list);
            reply(ex, 200, out);
        });
        server.createContext("/api/chat", ex -> {
            var in = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            var model = in.get("model").getAsString();
            var out = new JsonObject();
            if (!models.contains(model)) { out.addProperty("error", "model \"" + model + "\" not found"); reply(ex, 404, out); return; }
            // The reply is the newest user message, said back.
            var said = "";
            for (var m : in.getAsJsonArray("messages"))
                if (m.getAsJsonObject().get("role").getAsString().equals("user")) said = m.getAsJsonObject().get("content").getAsString();
            var message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("content", said);
            out.addProperty("model", model);
            out.add("message", message);
            // The request's stream flag is ignored and one JSON object with done set to true is
            // always sent, whereas Ollama streams newline-delimited chunks unless the request sets
            // stream to false.
            out.addProperty("done", true);
            reply(ex, 200, out);
        });
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private static void reply(HttpExchange ex, int code, JsonObject body) throws IOException {
        var bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (var out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Args: port (default 11434), then the installed model names (default one). */
    public static void main(String[] args) throws IOException {
        var models = args.length > 1 ? List.of(args).subList(1, args.length) : List.of("standin-chat:latest");
        var s = new OllamaStandin(args.length > 0 ? Integer.parseInt(args[0]) : 11434, models);
        System.out.println("Ollama stand-in on http://127.0.0.1:" + s.port() + " with " + models);
    }
}
