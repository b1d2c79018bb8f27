/*
 * Runs MailAi against a local Ollama-style HTTP server, OllamaStandin, that lists one embedding
 * model and one chat model. The probe has to pick the chat model; a request has to hand its answer
 * to the answer callback and end with an "AI reply" status; and a refused connection has to report
 * "Ollama unavailable" and still call back with no answer. MailAiConfig is registered once and set
 * to OLLAMA mode; the address is set per request and restored with the mode afterwards. Callbacks
 * arrive on other threads, so each test collects them in blocking queues and waits up to ten
 * seconds.
 */
package com.telmelio.telmelio.common.data;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmelio.telmelio.common.config.MailAiConfig;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.OllamaStandin;

class MailAiTest {
    private static OllamaStandin ollama;
    private final LinkedBlockingQueue<MailAi.Status> status = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Optional<String>> answers = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws IOException {
        ollama = new OllamaStandin(0, List.of("nomic-embed-text:latest", "standin-chat:latest"));
        // The spec is registered before MODE is set, which the values need before they can be
        // written.
        new ModContainer("telmelio").registerConfig(ModConfig.Type.COMMON, MailAiConfig.SPEC);
        MailAiConfig.MODE.set(MailAiConfig.Mode.OLLAMA);
    }

    @AfterAll
    static void stop() {
        ollama.stop();
        MailAiConfig.ADDRESS.set(MailAiConfig.ADDRESS.getDefault());
        MailAiConfig.MODE.set(MailAiConfig.MODE.getDefault());
    }

    private boolean ask(String address) {
        MailAiConfig.ADDRESS.set(address);
        // Answers are wrapped in Optional because LinkedBlockingQueue rejects null, which is what
        // a failed request passes.
        return MailAi.request("facts", List.of("<Lend me 50 coins?", ">why should I?"), "en", status::add, a -> answers.add(Optional.ofNullable(a)));
    }

    @Test
    void probeSkipsEmbeddingModelsAndReportsTheInstalledOne() throws InterruptedException {
        MailAi.probe("http://127.0.0.1:" + ollama.port(), "auto", status::add);
        // "auto" must skip nomic-embed-text and report standin-chat as the ready model.
        assertEquals(new MailAi.Status("Ollama: model ready: %s", "standin-chat:latest"), status.poll(10, SECONDS));
    }

    @Test
    void requestDeliversTheAnswer() throws InterruptedException {
        assertTrue(ask("http://localhost:" + ollama.port()));
        assertEquals(Optional.of("why should I?"), answers.poll(10, SECONDS));
        // The last status received names the model that produced the reply.
        assertEquals(new MailAi.Status("AI reply: %s", "standin-chat:latest"), List.copyOf(status).get(status.size() - 1));
    }

    @Test
    void refusedConnectionReportsFailureAndStillAnswers() throws Exception {
        // The server is started and stopped only to get a port that nothing listens on any more.
        var gone = new OllamaStandin(0, List.of());
        int port = gone.port();
        gone.stop();
        assertTrue(ask("http://127.0.0.1:" + port));
        // A failed request still calls the answer callback, with null.
        assertEquals(Optional.empty(), answers.poll(10, SECONDS));
        assertEquals("Ollama unavailable: %s", status.poll().key());
    }
}
