/*
 * Talks to a local chat-model server over HTTP to write in-character replies, and checks a
 * configured address and model. Both entry points first check that the address is local, then hand
 * a job to one shared single-thread worker. That job lists the installed models and picks one. For
 * a reply, it then sends the conversation to the chat endpoint and cleans up the returned text. A
 * full queue makes request return false and probe report busy straight away.
 */
package com.telmelio.telmelio.common.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telmelio.telmelio.common.config.MailAiConfig;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/// Client of a local Ollama server: loopback only, no redirects, never pulls a model.
/// Work runs on one daemon thread, so callbacks never come on the caller's thread.
public final class MailAi {
    private MailAi() {}

    /** A translatable status line with one %s, filled with the detail. */
    public record Status(String key, String detail) {}

    /**
     * Replies longer than this are cut to this many characters.
     */
    private static final int MAX_CHARS = 280;
    /**
     * A 3xx reply is not followed; since it is not 200, it becomes an error. No system proxy is
     * used for loopback traffic.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER)
            .proxy(HttpClient.Builder.NO_PROXY).connectTimeout(Duration.ofSeconds(3)).build();
    /**
     * At most one job runs and sixteen wait, so an eighteenth pending submission is rejected. The
     * thread is a daemon, so it does not keep the JVM alive at exit.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16), r -> { var t = new Thread(r, "telmelio-mail-ai"); t.setDaemon(true); return t; });

    /** Queues one reply; false outside OLLAMA mode, when the address is not local or the queue is full. onAnswer always follows, null = silence. */
    public static boolean request(String instructions, List<String> history, String language, Consumer<Status> onStatus, Consumer<String> onAnswer) {
        var settings = MailAiConfig.settings();
        var base = base(settings.address());
        // The address and mode checks run before submit, so a false return means no job was queued
        // and neither callback will run.
        return base != null && settings.mode() == MailAiConfig.Mode.OLLAMA && submit(() -> {
            String answer = null;
            try {
                // The model list is fetched on every request, so installing or removing a model
                // takes effect on the next reply.
                var model = pick(installed(base), settings.model());
                if (model == null) onStatus.accept(new Status("Ollama: no chat model installed%s", ""));
                else {
                    onStatus.accept(new Status("AI is writing: %s", model));
                    answer = answer(base, model, instructions, history, NpcDialogue.locale(language));
                    onStatus.accept(new Status(answer == null ? "AI kept silent: %s" : "AI reply: %s", model));
                }
            } catch (Exception e) {
                // Any failure, including a reply missing an expected field, becomes a status here
                // while the answer stays null.
                onStatus.accept(failure(e));
            }
            onAnswer.accept(answer);
        });
    }

    public static void probe(String address, String model, Consumer<Status> onResult) {
        var base = base(address);
        // This error is reported on the calling thread before anything is queued, as is the busy
        // case below.
        if (base == null) { onResult.accept(new Status("Ollama address must be on this computer: %s", address)); return; }
        if (!submit(() -> {
            try {
                var picked = pick(installed(base), model);
                var name = model == null ? "" : model.strip();
                // For example, wanting "chat" with "chat:latest" installed counts as ready.
                // Wanting "chat" with only "x:7b" installed reports that x:7b is used instead.
                boolean other = picked != null && !name.isEmpty() && !name.equalsIgnoreCase("auto") && !picked.equals(name) && !picked.equals(name + ":latest");
                onResult.accept(picked == null ? new Status("Ollama: no chat model installed%s", "")
                        : new Status(other ? "Ollama: model not installed, using %s" : "Ollama: model ready: %s", picked));
            } catch (Exception e) {
                onResult.accept(failure(e));
            }
        })) onResult.accept(new Status("Ollama unavailable: %s", "busy"));
    }

    /** Only http on 127.x.x.x, [::1] or localhost; no name is looked up to decide. */
    private static URI base(String address) {
        try {
            // A null address is treated like an empty one; that has no host, so it fails the
            // check.
            var uri = new URI(address == null ? "" : address.strip());
            var host = uri.getHost();
            boolean local = host != null && (host.equalsIgnoreCase("localhost") || host.equals("[::1]")
                    || host.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"));
            return local && "http".equalsIgnoreCase(uri.getScheme()) && uri.getUserInfo() == null ? uri : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean submit(Runnable job) {
        // A rejected job is reported as false instead of throwing to the caller.
        try { WORKER.execute(job); return true; } catch (RejectedExecutionException e) { return false; }
    }

    private static Status failure(Exception e) {
        // For example, a refused connection reads "no server at this address", and a non-200 reply
        // shows its "HTTP 404" message.
        String why = e instanceof ConnectException ? "no server at this address"
                : e instanceof HttpTimeoutException ? "no answer in time"
                : e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        return new Status("Ollama unavailable: %s", why);
    }

    private static List<String> installed(URI base) throws IOException, InterruptedException {
        List<String> out = new ArrayList<>();
        // Reads each "name" in the "models" array, with a five-second timeout.
        for (JsonElement m : call(base, "/api/tags", null, 5).getAsJsonArray("models"))
            out.add(m.getAsJsonObject().get("name").getAsString());
        return out;
    }

    /** The configured name if installed (a bare name means its ":latest"), else the first non-embedding model. */
    private static String pick(List<String> models, String wanted) {
        var name = wanted == null ? "" : wanted.strip();
        // An empty name or "auto" skips straight to the first suitable installed model.
        if (!name.isEmpty() && !name.equalsIgnoreCase("auto")) {
            if (models.contains(name)) return name;
            if (models.contains(name + ":latest")) return name + ":latest";
        }
        // For example, ["x-embed-text", "y:7b"] gives "y:7b", and a list holding only embedding
        // models gives null.
        for (var m : models) if (!m.contains("embed")) return m;
        return null;
    }

    private static String answer(URI base, String model, String instructions, List<String> history, String lang) throws IOException, InterruptedException {
        var messages = new JsonArray();
        // The language prompt comes first, then the caller's instructions, all in one system
        // message.
        messages.add(message("system", NpcDialogue.prompt(lang) + "\n\n" + instructions));
        // A line starting with ">" is the player's; any other first character marks the speaker's
        // own line. The first character is always dropped, so an empty line throws and ends as a
        // failure status.
        for (var line : history) messages.add(message(line.startsWith(">") ? "user" : "assistant", line.substring(1)));
        // When the history is empty or ends with the speaker's own line, a nudge is added so the
        // model has a user turn to answer.
        if (history.isEmpty() || !history.get(history.size() - 1).startsWith(">"))
            messages.add(message("user", "(No new player message. Write your next line now.)"));
        var text = chat(base, model, messages);
        if (text != null && !NpcDialogue.matches(text, lang)) {
            // One retry in the right language; a second miss stays silent.
            var last = NpcDialogue.lastPlayer(history);
            messages.add(message("assistant", text));
            // The rejected text stays in the conversation as an assistant turn, and the nudge
            // repeats the last player line when there is one.
            messages.add(message("user", "(Write that again ONLY in " + NpcDialogue.name(lang) + (last.isEmpty() ? ".)" : ", answering: " + last + ")")));
            text = chat(base, model, messages);
            if (text != null && !NpcDialogue.matches(text, lang)) text = null;
        }
        // An answer that drops the character becomes the plain in-role line of a conversation.
        if (text != null && NpcDialogue.brokenAssistant(text)) text = history.isEmpty() ? null : NpcDialogue.roleFallback(lang);
        // With an empty history the replacement is null, so an opening line that breaks character
        // becomes silence.
        return text;
    }

    private static String chat(URI base, String model, JsonArray messages) throws IOException, InterruptedException {
        var body = new JsonObject();
        body.addProperty("model", model);
        body.add("messages", messages);
        // Without streaming, the server sends one JSON object whose message.content holds the
        // whole reply.
        body.addProperty("stream", false);
        var options = new JsonObject();
        // Caps the reply at 160 generated tokens.
        options.addProperty("num_predict", 160);
        body.add("options", options);
        // The chat gets ninety seconds. Think blocks are removed even across lines, then
        // whitespace is collapsed: "<think>a</think>\n Hi  there" becomes "Hi there".
        var text = call(base, "/api/chat", body, 90).getAsJsonObject("message").get("content").getAsString()
                .replaceAll("(?s)<think>.*?</think>", "").strip().replaceAll("\\s+", " ");
        // One surrounding pair of quotes is removed; a lone quote character is kept because the
        // length must exceed one.
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) text = text.substring(1, text.length() - 1).strip();
        if (text.length() > MAX_CHARS) text = text.substring(0, MAX_CHARS);
        // An empty result becomes null, which callers treat as silence.
        return text.isEmpty() ? null : text;
    }

    private static JsonObject message(String role, String content) {
        var o = new JsonObject();
        o.addProperty("role", role);
        o.addProperty("content", content);
        return o;
    }

    private static JsonObject call(URI base, String path, JsonObject body, int seconds) throws IOException, InterruptedException {
        var request = HttpRequest.newBuilder(base.resolve(path)).timeout(Duration.ofSeconds(seconds));
        // Without a body the builder's default GET is sent.
        if (body != null) request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        var response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // A non-200 status becomes an IOException whose message is shown as the failure detail.
        if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
        // A body that is not a JSON object throws here and ends up as a failure status.
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
