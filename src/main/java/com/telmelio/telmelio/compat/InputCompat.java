package com.telmelio.telmelio.compat;

import net.minecraft.client.input.MouseButtonEvent;

/** Input adapters. */
public final class InputCompat {
    /**
     * Only static adapters live here; the class is never instantiated.
     */
    private InputCompat() {}

    /** A mouse button event at a GUI position (button 1 = primary, 3 = secondary). */
    public static MouseButtonEvent mouse(double x, double y, int button) { return new MouseButtonEvent(x, y, button); }
}
