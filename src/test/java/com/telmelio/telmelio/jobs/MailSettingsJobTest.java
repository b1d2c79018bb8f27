package com.telmelio.telmelio.jobs;

import static com.telmelio.telmelio.Play.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.telmelio.telmelio.common.config.MailAiConfig;

import standin.OllamaStandin;

/** Job 26: the mod's config screen, reached from the title screen's Mods button, probes a local Ollama and saves. */
class MailSettingsJobTest {
    /** The probe answers from its own thread: a few real moments of play until the status changes. */
    private static void waitWhile(String status) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s.
        for (int i = 0; i < 500 && screen().contains(status); i++) { Thread.sleep(10); tick(1); }
    }

    private static void address(String tail, int erase) {
        click("[http://");
        key(77, 0);
        for (int i = 0; i < erase; i++) key(42, 0);
        type(tail);
    }

    @Test
    void ollamaModeIsProbedAndSavedFromTheModsScreen() throws Exception {
        OllamaStandin ollama = new OllamaStandin(0, List.of("standin-chat:latest"));
        boot("telmelio.seed=2");
        key(41, 0);
        click("Disconnect");
        tick(110);
        click("I understand");
        click("Mods");
        address("ollama.invalid:11434", 15); // not on this computer: refused without asking anyone
        click("Check Ollama");
        assertTrue(screen().contains("Ollama address must be on this computer:"), screen());
        // The 20 presses clear ollama.invalid:11434, which is exactly 20 characters long.
        address("127.0.0.1:" + ollama.port(), 20);
        click("Mail: ordinary dialogues");
        waitWhile("detecting");
        assertTrue(screen().contains("Ollama: model ready: standin-chat:latest"), screen());
        click("Save");
        assertTrue(screen().contains("Mods"), screen());
        // The mode and address are the ones entered; the model stays auto because none was picked.
        assertEquals(new MailAiConfig.Settings(MailAiConfig.Mode.OLLAMA, "http://127.0.0.1:" + ollama.port(), "auto"), MailAiConfig.settings());
        // The choice must also reach the config file on disk under the run directory.
        assertTrue(Files.readString(Path.of(System.getProperty("telmelio.run"), "config/telmelio-common.toml")).contains("mode = \"OLLAMA\""));
        ollama.stop();
    }
}
