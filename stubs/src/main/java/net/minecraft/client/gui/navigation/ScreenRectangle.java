// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public record ScreenRectangle(ScreenPosition position, int width, int height) {
    public ScreenRectangle(int x, int y, int width, int height) {
        this(new ScreenPosition(x, y), width, height);
    }

    public int left() { return position.x(); }
    public int top() { return position.y(); }
    public int right() { return position.x() + width; }
    public int bottom() { return position.y() + height; }

    /** The overlap of both rectangles, or null when they do not overlap. */
    public ScreenRectangle intersection(ScreenRectangle other) {
        int l = Math.max(left(), other.left()), t = Math.max(top(), other.top());
        int r = Math.min(right(), other.right()), b = Math.min(bottom(), other.bottom());
        return (l >= r || t >= b) ? null : new ScreenRectangle(l, t, r - l, b - t);
    }

    /** The axis-aligned box around this rectangle after the transform. */
    public ScreenRectangle transformAxisAligned(Matrix3x2fc pose) {
        Vector2f a = pose.transformPosition(left(), top(), new Vector2f());
        Vector2f b = pose.transformPosition(right(), bottom(), new Vector2f());
        Vector2f c = pose.transformPosition(left(), bottom(), new Vector2f());
        Vector2f d = pose.transformPosition(right(), top(), new Vector2f());
        float x0 = Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x));
        float y0 = Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y));
        float x1 = Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x));
        float y1 = Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y));
        int l = (int) Math.floor(x0), t = (int) Math.floor(y0);
        return new ScreenRectangle(l, t, (int) Math.ceil(x1) - l, (int) Math.ceil(y1) - t);
    }
}
