package com.telmelio.telmelio.client.gui;

/** Marks that an entity is being drawn as a GUI preview, so render hooks can tell it from the world. */
public final class PreviewContext {
    /** Previews being drawn right now (they may nest). */
    public static int depth;

    private PreviewContext() {}

    /**
     * Every begin must be paired with an end, even on an exception, or later world rendering still
     * counts as a preview.
     */
    static void begin() { depth++; }

    static void end() { depth--; }
}
