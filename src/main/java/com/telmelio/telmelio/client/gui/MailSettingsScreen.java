/*
 * Edits the mail AI mode, the Ollama address and model, and the AI label style. `init` reads the
 * current settings and decides `editable` (true with no connection or with a singleplayer server);
 * otherwise the AI widgets are inactive and only the label style can be saved. Edits live in
 * fields and widgets until Save writes them, and Cancel discards them. `probeId` is a generation
 * counter: each probe captures its value, and edits, mode switches, reinit and close bump it so
 * late results are dropped.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.common.config.MailAiConfig;
import com.telmelio.telmelio.common.data.MailAi;
import com.telmelio.telmelio.common.value.Tr;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Telmelio settings; AI configuration is server-owned in multiplayer and local in singleplayer. */
public final class MailSettingsScreen extends Screen {
    private static Component t(String key) {
        return Component.literal(Tr.t(key));
    }

    private final Screen parent;
    private EditBox address;
    private EditBox model;
    private MailAiConfig.Mode mode;
    private boolean editable;
    private MailAiDisplay.Style labelStyle;
    private String status = "";
    private int probeId;

    public MailSettingsScreen(Screen parent) {
        super(t("Telmelio settings"));
        this.parent = parent;
    }

    private void detect() {
        if (!editable) {
            return;
        }
        // Bumps and captures the generation, which makes any probe already running stale.
        int id = ++probeId;
        String a = address.getValue();
        String m = model.getValue();
        status = Tr.t("Ollama: detecting installed models%s", "");
        // The result is applied through minecraft.execute, so status changes on the client thread.
        MailAi.probe(a, m, result -> minecraft.execute(() -> {
            if (
                id != probeId
                    // Do not let an old background probe overwrite a freshly edited address/model.
                    || !address.getValue().equals(a)
                    || !model.getValue().equals(m)
            ) {
                return;
            }
            status = Tr.t(result.key(), result.detail());
        }));
    }

    @Override
    protected void init() {
        labelStyle = MailAiDisplay.style();
        // Init can run more than once; the bump discards probes started by an earlier init.
        probeId++;
        MailAiConfig.Settings settings = MailAiConfig.settings();
        mode = settings.mode();
        // A remote server owns the AI settings, so they are editable only offline or in
        // singleplayer.
        editable = minecraft.getConnection() == null || minecraft.hasSingleplayerServer();
        int x = width / 2 - 140;
        int y = Math.max(26, height / 2 - 104);
        Button bot = Button.builder(
            t(mode == MailAiConfig.Mode.SCRIPTED ? "Mail: ordinary dialogues" : "Mail: local AI (Ollama)"),
            button -> {
                mode = mode == MailAiConfig.Mode.SCRIPTED ? MailAiConfig.Mode.OLLAMA : MailAiConfig.Mode.SCRIPTED;
                button.setMessage(t(mode == MailAiConfig.Mode.SCRIPTED
                    ? "Mail: ordinary dialogues"
                    : "Mail: local AI (Ollama)"));
                if (mode == MailAiConfig.Mode.OLLAMA) {
                    detect();
                } else {
                    // Leaving Ollama mode cancels any pending probe result.
                    probeId++;
                    status = Tr.t("Ordinary dialogue mode%s", "");
                }
            }
        ).bounds(x, y, 280, 20).build();
        bot.active = editable;
        addRenderableWidget(bot);
        address = new EditBox(font, x, y + 40, 280, 18, t("Ollama address"));
        address.setMaxLength(160);
        address.setValue(settings.address());
        address.setEditable(editable);
        addRenderableWidget(address);
        model = new EditBox(font, x, y + 78, 184, 18, t("Ollama model"));
        model.setMaxLength(100);
        model.setValue(settings.model());
        model.setEditable(editable);
        addRenderableWidget(model);
        Button auto = Button.builder(t("Auto-detect"), button -> {
            model.setValue("auto");
            detect();
        }).bounds(x + 190, y + 77, 90, 20).build();
        auto.active = editable;
        addRenderableWidget(auto);
        Button test = Button.builder(t("Check Ollama"), button -> detect()).bounds(x, y + 103, 280, 20).build();
        test.active = editable;
        addRenderableWidget(test);
        // Responders are attached after the initial setValue calls, so filling the fields in init
        // does not show the edit message.
        address.setResponder(value -> {
            probeId++;
            status = Tr.t("Check Ollama after editing%s", "");
        });
        model.setResponder(value -> {
            probeId++;
            status = Tr.t("Check Ollama after editing%s", "");
        });
        addRenderableWidget(Button.builder(
            t(MailAiDisplay.key(labelStyle)),
            button -> {
                // Cycles through the styles and wraps from the last one back to the first.
                labelStyle = MailAiDisplay.Style.values()[(labelStyle.ordinal() + 1) % MailAiDisplay.Style.values().length];
                button.setMessage(t(MailAiDisplay.key(labelStyle)));
            }
        ).bounds(x, y + 150, 280, 20).build());
        Button save = Button.builder(t("Save"), button -> {
            // The label style is saved even when AI settings are read-only, because it is a
            // client-only preference.
            MailAiDisplay.set(labelStyle);
            if (editable) {
                MailAiConfig.MODE.set(mode);
                MailAiConfig.ADDRESS.set(address.getValue().trim());
                // The address is trimmed, and a blank model is stored as "auto".
                MailAiConfig.MODEL.set(model.getValue().trim().isEmpty() ? "auto" : model.getValue().trim());
                MailAiConfig.SPEC.save();
            }
            onClose();
        }).bounds(x, y + 185, 136, 20).build();
        save.active = true;
        addRenderableWidget(save);
        addRenderableWidget(Button.builder(t("Cancel"), button -> onClose()).bounds(x + 144, y + 185, 136, 20).build());
        // Only an editable screen already in Ollama mode probes on open.
        if (editable && mode == MailAiConfig.Mode.OLLAMA) {
            detect();
        } else {
            status = Tr.t(editable ? "Ordinary dialogue mode%s" : "AI is configured by the server owner%s", "");
        }
    }

    @Override
    public void onClose() {
        // Bumping here stops a pending probe from updating a screen that is no longer shown.
        probeId++;
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xf00e0b20);
        int x = this.width / 2 - 140;
        // These must match init's x and y so labels line up with the widgets.
        int y = Math.max(26, this.height / 2 - 104);
        graphics.centeredText(this.font, Tr.t("Telmelio settings"), this.width / 2, y - 20, 0xff88ddff);
        graphics.text(this.font, Tr.t("Ollama address (localhost only)"), x, y + 27, 0xffccccdd, false);
        graphics.text(this.font, Tr.t("Model: auto or installed name"), x, y + 65, 0xffccccdd, false);
        int line = y + 129;
        for (FormattedCharSequence wrapped : this.font.split(Component.literal(status), 280)) {
            graphics.text(this.font, wrapped, x, line, 0xff88ddff, false);
            line += 10;
            // Lines start at y+129 and stop at y+149, so at most two status lines show, keeping
            // clear of the label button at y+150.
            if (line >= y + 149) {
                break;
            }
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
