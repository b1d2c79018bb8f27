// Stand-in for the Minecraft/NeoForge host API (see README.md): only what the mod calls.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/** A screen-space rectangle. */
public record ScreenRectangle(int x, int y, int width, int height) {
    /** The bounding box of this rectangle moved by the pose. */
    public ScreenRectangle transformMaxBounds(Matrix3x2f pose) {
        Vector2f a = pose.transformPosition(x, y, new Vector2f()), b = pose.transformPosition(x + width, y + height, new Vector2f());
        Vector2f c = pose.transformPosition(x + width, y, new Vector2f()), d = pose.transformPosition(x, y + height, new Vector2f());
        int x0 = (int) Math.floor(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x))), y0 = (int) Math.floor(Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)));
        int x1 = (int) Math.ceil(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x))), y1 = (int) Math.ceil(Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)));
        return new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
    }

    /** The overlap, or null when there is none. */
    public ScreenRectangle intersection(ScreenRectangle o) {
        int x0 = Math.max(x, o.x), y0 = Math.max(y, o.y), x1 = Math.min(x + width, o.x + o.width), y1 = Math.min(y + height, o.y + o.height);
        return x1 <= x0 || y1 <= y0 ? null : new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
    }

    public boolean containsPoint(int px, int py) { return px >= x && px < x + width && py >= y && py < y + height; }
}
