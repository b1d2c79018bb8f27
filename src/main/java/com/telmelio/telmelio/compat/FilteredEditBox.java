/*
 * Wraps a text box so that any edit failing a predicate is reverted to the last accepted text
 * before the caller's responder sees it. The constructor installs a single internal responder on
 * the base class, and the public setResponder only swaps the callback that internal responder
 * forwards to. A restoring flag keeps the revert from being checked again.
 */
package com.telmelio.telmelio.compat;

/** An EditBox variant that rejects invalid text before responders observe it. */
public class FilteredEditBox extends net.minecraft.client.gui.components.EditBox {
    private java.util.function.Predicate<String> filter = value -> true;
    private java.util.function.Consumer<String> responder = value -> {};
    /**
     * Starts empty, so a rejected first edit reverts the box to empty text.
     */
    private String lastValid = "";
    private boolean restoring;

    public FilteredEditBox(net.minecraft.client.gui.Font font, int x, int y, int w, int h, net.minecraft.network.chat.Component message) {
        super(font, x, y, w, h, message);
        super.setResponder(value -> {
            if (restoring) return;
            if (filter.test(value)) {
                lastValid = value;
                responder.accept(value);
            } else {
                int cursor = getCursorPosition();
                restoring = true;
                super.setValue(lastValid);
                // Clamp because the restored text may be shorter, e.g. cursor 5 with lastValid
                // "ab" lands at 2.
                setCursorPosition(Math.min(cursor, lastValid.length()));
                restoring = false;
            }
        });
    }

    public void setFilter(java.util.function.Predicate<String> filter) { this.filter = filter; }
    @Override public void setResponder(java.util.function.Consumer<String> responder) { this.responder = responder; }
    @Override public void setValue(String value) {
        // Values set in code that fail the filter are dropped, leaving the current text, rather
        // than reverted.
        if (filter == null || filter.test(value)) super.setValue(value);
    }
}
