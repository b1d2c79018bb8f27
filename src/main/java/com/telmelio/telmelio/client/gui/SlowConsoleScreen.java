/*
 * Runs a timed text exchange drawn over the live world. A ticks counter driven by tick() paces
 * every animation: first the prompt, then typed or pasted characters moving from a pending queue
 * into the visible input, then the server's reply. Key and character handlers only fill the queue
 * or set sendAt, and tick() does the actual sending once the queue has drained and the delay has
 * passed. The reply is detected by watching GodClient's event sequence number change after the
 * send, and a timeout falls back to a denial. Rendering reads the same counters, and skip actions
 * jump those counters forward.
 */
package com.telmelio.telmelio.client.gui;

import com.telmelio.telmelio.client.data.GodClient;
import com.telmelio.telmelio.common.network.ExtraActionPayload;
import com.telmelio.telmelio.common.value.Tr;
import com.telmelio.telmelio.compat.GuiCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** Terminal-style screen: fades over the world, prints a prompt letter by letter, takes typed input,
 *  sends it to the server and prints the reply. */
public class SlowConsoleScreen extends Screen {
    private final String prompt;
    /**
     * Characters already printed into the input line; this text is what gets sent.
     */
    private final StringBuilder shown = new StringBuilder();
    /**
     * Characters typed or pasted but not yet printed; tick moves them one at a time from the front
     * into shown.
     */
    private final StringBuilder queue = new StringBuilder();
    /**
     * sendAt is the tick at which to send, and stays -1 until Enter is accepted; lastPrompt
     * remembers the last prompt length so the click sound plays once per new letter.
     */
    private int ticks, sendAt = -1, lastPrompt;
    private boolean sent, pasteFast;
    private String reply = "";
    /**
     * replyLen counts the reply characters shown so far; seqAtSend and sentAt snapshot the event
     * sequence and the tick at sending; closeAt stays -1 until a denial finishes printing.
     */
    private int replyLen, seqAtSend, sentAt, closeAt = -1;
    private boolean granted;

    public SlowConsoleScreen() {
        super(Component.empty());
        this.prompt = Tr.t("who are you? enter the key...");
    }

    private static final int PROMPT_START = 50, PROMPT_STEP = 6, INPUT_STEP = 7, MAX = 40;

    /**
     * The prompt starts after 60 ticks and gains a letter every 3 ticks, clamped to 0..length; for
     * example, ticks 75 gives (75-60)/3 = 5 letters.
     */
    private int promptLen() { return Math.max(0, Math.min(prompt.length(), (ticks - 60) / 3)); }
    private boolean ready() { return promptLen() >= prompt.length(); }

    @Override
    public void tick() {
        syncTextFocus();
        ticks++;
        int p = promptLen();
        if (p != lastPrompt) { lastPrompt = p; tickSound(0.6f); }
        if (queue.length() == 0) pasteFast = false;
        int step = pasteFast ? 3 : INPUT_STEP;
        // The division test fires each time ticks*2/step steps up, which happens twice per step
        // ticks. With step 7 it fires at ticks 4 (8/7=1 after 6/7=0) and 7 (14/7=2 after 12/7=1);
        // at paste speed 3 it prints two letters every 3 ticks.
        if (queue.length() > 0 && ticks * 2 / step != (ticks - 1) * 2 / step) {
            shown.append(queue.charAt(0)); queue.deleteCharAt(0); tickSound(1.0f);
        }
        // Sending waits for the queue to drain, so characters still animating are included in
        // shown; the sent flag keeps it to a single send.
        if (sendAt >= 0 && queue.length() == 0 && ticks >= sendAt && !sent) {
            // Snapshotting evSeq lets the reply check below tell a new server event from one that
            // arrived earlier.
            sent = true; sentAt = ticks; seqAtSend = GodClient.evSeq;
            ClientPacketDistributor.sendToServer(
                    new ExtraActionPayload(10, 1, 0, 0, shown.toString()));
        }
        if (sent && reply.isEmpty()) {
            // Any change in the sequence counts as the answer, and lastEv decides between granted
            // and denied.
            if (GodClient.evSeq != seqAtSend) {
                granted = GodClient.lastEv == 3;
                reply = granted ? Tr.t("access granted. your code: %s", GodClient.code)
                                : Tr.t("access denied.");
            } else if (ticks - sentAt > 120) {
                reply = Tr.t("access denied.");
            }
        }
        // The reply prints one letter on every even tick.
        if (!reply.isEmpty() && replyLen < reply.length() && ticks % 2 == 0) {
            replyLen++;
            tickSound(granted ? 1.3f : 0.7f); // granted — slightly higher
            // Only a denial schedules closing, 50 ticks after its last letter; a granted screen
            // stays open until Esc.
            if (replyLen == reply.length() && !granted) closeAt = ticks + 50;
        }
        if (closeAt >= 0 && ticks >= closeAt) onClose();
    }

    @Override public boolean isInputCaptured() { return true; }

    @Override
    public void removed() {
        // Releases the text input focus that syncTextFocus keeps requesting while the screen is
        // open.
        Minecraft.getInstance().onTextInputFocusChange(this, false);
        super.removed();
    }

    private void tickSound(float pitch) {
        if (minecraft != null)
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.UI_BUTTON_CLICK.value(), pitch * 1.8f, 0.65f));
    }

    /**
     * Every path returns true, so typed characters are consumed here; control characters are
     * dropped and the total of shown plus queued letters is capped at MAX, 40.
     */
    public boolean charTyped(char c, int mods) {
        if (sendAt >= 0) return true;
        if (c < 32 || c == 127) return true;
        if (!ensureInputReady()) return true;
        if (shown.length() + queue.length() < MAX) queue.append(c);
        return true;
    }

    public boolean keyPressed(int key, int scan, int mods) {
        if (skipKey(key)) return true;
        if (key == 41) { onClose(); return true; } // Esc
        // after the code is printed — Ctrl+C copies it to the clipboard
        if (key == 6 && GuiCompat.control() && granted && replyLen >= reply.length()
                && minecraft != null) {
            minecraft.keyboardHandler.setClipboard(GodClient.code);
            // Appending makes reply longer than replyLen, so tick types out the suffix too;
            // another copy is only possible once that suffix is fully shown.
            reply = reply + "  " + Tr.t("Copied!");
            return true;
        }
        // Once Enter has been accepted, the input can no longer be changed.
        if (sendAt >= 0) return true;
        // Ctrl+V — paste clipboard into input at a faster speed
        if (key == 25 && GuiCompat.control()) {
            if (!ensureInputReady()) return true;
            if (minecraft != null) {
                String s = minecraft.keyboardHandler.getClipboard();
                if (s != null) {
                    // Stripped clipboard text is filtered the same way as typed characters and is
                    // cut off once the 40-character cap is reached.
                    for (char c : s.strip().toCharArray()) {
                        if (c < 32 || c == 127) continue;
                        if (shown.length() + queue.length() >= MAX) break;
                        queue.append(c);
                    }
                    pasteFast = true;
                }
            }
            return true;
        }
        if (key == 42) { // Backspace
            // Queued letters that are not yet printed are removed first, so Backspace undoes the
            // most recent keystroke.
            if (queue.length() > 0) queue.deleteCharAt(queue.length() - 1);
            else if (shown.length() > 0) shown.deleteCharAt(shown.length() - 1);
            return true;
        }
        // Enter / keypad Enter
        if ((key == 40 || key == 88) && ready()
                && shown.length() + queue.length() > 0) sendAt = ticks + 25;
        return true;
    }

    public void extractBackground(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        // No default background
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        float t = ticks + partialTick;
        // Full-screen fade: the world is visible, but not readable
        int a = (int) (Mth.clamp(t / 60f, 0f, 1f) * 235);
        // The fade alpha grows from 0 to 235 over the first 60 ticks (t = 30 gives 117) and is
        // shifted into the top byte of an otherwise black colour.
        gfx.fill(0, 0, this.width, this.height, a << 24);
        // Before tick 60, only the fade and the skip hint are drawn.
        if (t < 60) { skipHint(gfx); return; }
        int x = this.width / 2 - 120, y = this.height / 2 - 12;
        // The prompt text fades in between ticks 60 and 90, and the Math.max below keeps its alpha
        // at no less than 5.
        int appear = (int) (Mth.clamp((t - 70 + 10) / 30f, 0f, 1f) * 255);

        int col = (Math.max(appear, 5) << 24) | 0x9AFFB0;
        gfx.text(this.font, "> " + prompt.substring(0, promptLen()), x, y, col, false);
        if (ready()) {
            // The caret blinks, on for 10 ticks and off for 10.
            boolean caret = (int) (t / 10) % 2 == 0;
            gfx.text(this.font, "> " + shown + (caret ? "_" : ""), x, y + 14, 0xFFE8FFE8, false);
            // This hint sits on nearly the same row as the reply, but the two never show together:
            // a reply needs a non-empty submitted input, and input cannot be edited after
            // submitting.
            if (shown.length() + queue.length() == 0) // paste hint while the input is empty
                gfx.text(this.font, Tr.t("Ctrl+V — paste"), x, y + 30, 0x55FFFFFF, false);
            if (!reply.isEmpty()) {
                gfx.text(this.font, "> " + reply.substring(0, Math.min(replyLen, reply.length())), x, y + 28,
                        granted ? 0xFFFFD84A : 0xFFFF5566, false);
                if (granted && replyLen >= reply.length())
                    gfx.text(this.font, Tr.t("Ctrl+C — copy, Esc — close"), x, y + 44, 0x55FFFFFF, false);
            }
        }
        skipHint(gfx);
    }

    /**
     * The game keeps running behind the screen.
     */
    @Override public boolean isPauseScreen() { return false; }

    @Override public boolean keyPressed(KeyEvent event) {
        return keyPressed(event.key(), event.keycode(), event.modifiers());
    }
    @Override public boolean charTyped(CharacterEvent event) {
        // The code point is cast to char, and 0 is passed for mods because charTyped ignores them.
        return charTyped((char) event.codepoint(), 0);
    }

    /** Instantly fast-forward the currently playing animation. true if there was anything to skip. */
    private boolean fastSkip() {
        // Setting ticks to 60 + 3 × length makes promptLen return the full prompt; lastPrompt is
        // updated so tick plays no extra click.
        if (!ready()) { ticks = Math.max(ticks, 60 + prompt.length() * 3);
            lastPrompt = prompt.length(); return true; }
        if (!reply.isEmpty() && replyLen < reply.length()) {
            replyLen = reply.length();
            // Skipping a denial still schedules the automatic close.
            if (!granted) closeAt = ticks + 50;
            return true;
        }
        // Flushing the queue also drops paste speed.
        if (queue.length() > 0) { shown.append(queue); queue.setLength(0); pasteFast = false; return true; }
        return false;
    }

    /** Enter / keypad Enter: fast-forwards the running animation. True when the press was used up by
     *  skipping; after flushing the input queue it returns false, so the same press goes on to send. */
    private boolean skipKey(int key) {
        if (key != 40 && key != 88) return false;
        // Before the prompt is complete, fastSkip always returns true, so that Enter press only
        // skips.
        if (!ready()) return fastSkip();
        if (queue.length() > 0) { fastSkip(); return false; }
        return fastSkip();
    }

    /** Small text at the bottom — a hint that Enter / click skips the animation. */
    private void skipHint(GuiGraphicsExtractor gfx) {
        if (ticks < 60) return;
        // The hint hides once nothing is animating: the prompt is done, the queue is empty and any
        // reply is fully shown.
        if (ready() && queue.length() == 0 && (reply.isEmpty() || replyLen >= reply.length())) return;
        gfx.text(this.font, Tr.t("Enter / click - skip animation"),
                Math.max(4, this.width / 2 - 120), this.height - 28, 0xFFBBBBBB, false);
    }

    public boolean mouseClicked(double mx, double my, int btn) {
        // Button 1 triggers a skip, and its return value reports whether anything was skipped.
        if (btn == 1) return fastSkip();
        return false;   // other buttons are not handled
    }

    @Override public boolean mouseClicked(MouseButtonEvent e, boolean dbl) {
        return this.mouseClicked(e.x(), e.y(), e.button());
    }

    /** Finishes the prompt animation so typing can start; false once the input has been submitted. */
    private boolean ensureInputReady() {
        if (sendAt >= 0) return false;
        // This way, the first keystroke during the prompt animation jumps it to the end and is
        // still accepted.
        if (!ready()) fastSkip();
        return true;
    }

    /** Text input focus stays on only until the input is submitted. */
    private void syncTextFocus() {
        // Called on init and on every tick, so focus is turned off as soon as sendAt is set.
        Minecraft.getInstance().onTextInputFocusChange(this, sendAt < 0);
    }

    @Override
    protected void init() {
        syncTextFocus();
    }
}
