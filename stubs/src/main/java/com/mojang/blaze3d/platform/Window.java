// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/**
 * The game window without a real native window: sizes, GUI scale, fullscreen flag and a table of
 * held keys (so tests can press keys).
 */
public class Window {
    private final long handle;
    private int width, height;
    private int guiScale = 1;
    private int guiScaledWidth, guiScaledHeight;
    private boolean fullscreen;
    private String title = "";
    private final Set<Integer> pressedKeys = new HashSet<>();

    public Window(long handle, int width, int height) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        setGuiScale(1);
    }

    public long handle() { return handle; }

    public void setTitle(String title) { this.title = title; }

    public String getTitle() { return title; }

    // ---- sizes ----

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** The window has no separate framebuffer here, so screen size and framebuffer size agree. */
    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    // ---- GUI scale ----

    /** The largest scale up to the wanted one (0 = as large as fits) that keeps 320x240 GUI pixels. */
    public int calculateScale(int guiScale, boolean enforceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        if (enforceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public void setGuiScale(int scale) {
        this.guiScale = Math.max(1, scale);
        this.guiScaledWidth = (width + guiScale - 1) / guiScale;
        this.guiScaledHeight = (height + guiScale - 1) / guiScale;
    }

    public int getGuiScale() { return guiScale; }

    public int getGuiScaledWidth() { return guiScaledWidth; }

    public int getGuiScaledHeight() { return guiScaledHeight; }

    // ---- fullscreen / monitor ----

    public boolean isFullscreen() { return fullscreen; }

    /**
     * Only flips the flag; the game also switches the native window's mode and size.
     */
    public void toggleFullScreen() { fullscreen = !fullscreen; }

    /** No monitors are known without a native window. */
    public Monitor findBestMonitor() { return null; }

    // ---- held keys ----

    public void setKeyPressed(int key, boolean down) {
        if (down) pressedKeys.add(key);
        else pressedKeys.remove(key);
    }

    public boolean isKeyPressed(int key) { return pressedKeys.contains(key); }
}
