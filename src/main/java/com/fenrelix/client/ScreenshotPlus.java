/*
 * Captures the main render target as a PNG in the screenshots folder, with optional HUD hiding,
 * clipboard copy and a thumbnail overlay. onKey either captures at once or hides the GUI and
 * starts a two-tick countdown that tick finishes, so tick must run each client tick. capture
 * builds the preview on the screenshot callback, then writes the file and runs the clipboard
 * helper on the IO pool. Chat lines and texture updates go back to the client thread through
 * mc.execute. Static fields carry state between these steps: pending for the countdown, plus the
 * preview size, start time and copied flag that draw reads each frame.
 */
package com.fenrelix.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Screenshot+.</b> An F2 screenshot, optionally with the HUD hidden,
 * optionally copied to the clipboard (via {@code System.Windows.Forms} /
 * osascript / xclip) and shown as a small preview for a few seconds.
 */
public final class ScreenshotPlus {
    private ScreenshotPlus() {}


    private static final Logger LOG = LoggerFactory.getLogger("noway");
    private static final Identifier PREVIEW = Identifier.fromNamespaceAndPath("noway", "screenshot_preview");
    /**
     * Thumbnail width in pixels; the height follows the screenshot's aspect ratio.
     */
    private static final int PW = 128;

    /**
     * pending counts ticks left before a delayed capture; pvW and pvH are the thumbnail size used
     * by both makePreview and draw.
     */
    private static int pending, pvW, pvH;
    private static long shownAt;
    private static boolean hasPreview, copied;

    static Modules.Module module() {
        return new Modules.Module("screenshot", "Screenshot+",
                "F2 screenshots without HUD, copied to the clipboard, with a small preview", false)
                .flag("hideHud", false, "Without HUD")
                .flag("clipboard", true, "Copy to clipboard")
                .flag("preview", true, "Preview instead of chat line").isNew()
                .icon(Items.PAINTING);
    }

    private static Modules.Module mod() { return Modules.byId("screenshot"); }

    /** Handles the screenshot key. Returns true when the key was consumed. */
    public static boolean onKey(Minecraft mc) {
        Modules.Module m = mod();
        if (m == null || !m.active()) return false;
        // Returning true here also swallows repeated presses during the two-tick wait, so only one
        // capture runs at a time.
        if (pending > 0) return true; // capture already running
        boolean hide = m.flag("hideHud") && !mc.options.hideGui;
        // Hiding the HUD only shows up in a later rendered frame, so the capture waits two ticks
        // instead of reading the current one. This branch runs only when the HUD was visible, so
        // hudWasHidden is false and the HUD comes back afterwards.
        if (hide) { hudWasHidden = false; mc.options.hideGui = true; pending = 2; }
        else capture(mc);
        return true;
    }

    /** Completes the delayed capture started by {@link #onKey}. */
    static void tick(Minecraft mc) {
        if (pending > 0 && --pending == 0) { capture(mc); mc.options.hideGui = hudWasHidden; }
    }
    /**
     * HUD state to restore after a delayed capture.
     */
    private static boolean hudWasHidden;

    private static void capture(Minecraft mc) {
        File dir = new File(mc.gameDirectory, "screenshots");
        Modules.Module m = mod();
        boolean clip = m.flag("clipboard"), preview = m.flag("preview");
        // The preview is built before the IO task is queued, because that task closes img in its
        // finally block.
        Screenshot.takeScreenshot(mc.getMainRenderTarget(), img -> {
            File out = file(dir);
            if (preview) makePreview(mc, img, clip);
            Util.ioPool().execute(() -> {
                try {
                    dir.mkdirs();
                    img.writeToFile(out);
                    if (clip) copy(out);
                    // With the preview on, the thumbnail panel replaces this chat line.
                    if (!preview) mc.execute(() -> mc.gui.getChat().addClientSystemMessage(
                            Component.literal("Screenshot saved: " + out.getName()
                                    + (clip ? " (copied)" : ""))
                            .withStyle(s -> s.withColor(0xAAAAAA))));
                } catch (Exception e) {
                    LOG.warn("[Noway] screenshot failed", e);
                } finally { img.close(); }
            });
        });
    }

    /**
     * Picks the first free name: base.png, then base_2.png, base_3.png and so on, so two shots
     * within the same timestamp never overwrite each other.
     */
    private static File file(File dir) {
        String base = Util.getFilenameFormattedDateTime();
        int i = 1;
        while (true) {
            File f = new File(dir, base + (i == 1 ? "" : "_" + i) + ".png");
            if (!f.exists()) return f;
            i++;
        }
    }

    private static void makePreview(Minecraft mc, NativeImage img, boolean clip) {
        int w = img.getWidth(), h = img.getHeight();
        if (w <= 0 || h <= 0) return;
        pvW = PW;
        // Height is the width scaled by h/w, e.g. 1920x1080 gives 128*1080/1920 = 72. A very wide
        // image such as 3000x10 would round to 0, so it is clamped to 1.
        pvH = Math.max(1, Math.round(PW * h / (float) w));
        NativeImage small = new NativeImage(pvW, pvH, false);
        img.resizeSubRectTo(0, 0, w, h, small);
        mc.execute(() -> {
            // Releasing the old texture under the same id lets each new screenshot replace the
            // previous thumbnail.
            mc.getTextureManager().release(PREVIEW);
            mc.getTextureManager().register(PREVIEW,
                    new DynamicTexture(() -> "noway screenshot preview", small));
            hasPreview = true;
            copied = clip;
            shownAt = System.currentTimeMillis();
        });
    }

    /** Loads the PNG into the clipboard, best effort, without extra dependencies. */
    private static void copy(File f) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String p = f.getAbsolutePath();
        ProcessBuilder pb;
        if (os.contains("win")) {
            pb = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-STA", "-Command",
                    "Add-Type -AssemblyName System.Windows.Forms,System.Drawing; "
                            + "$i=[System.Drawing.Image]::FromFile('" + p.replace("'", "''") + "'); "
                            + "[System.Windows.Forms.Clipboard]::SetImage($i); $i.Dispose()");
        } else if (os.contains("mac")) {
            pb = new ProcessBuilder("osascript", "-e",
                    "set the clipboard to (read (POSIX file \"" + p.replace("\"", "\\\"") + "\") as «class PNGf»)");
        } else {
            pb = new ProcessBuilder("xclip", "-selection", "clipboard", "-t", "image/png", "-i", p);
        }
        try {
            // Output is discarded so the helper cannot stall on a full pipe. waitFor blocks this
            // IO thread, so the chat message appears only after the copy attempt ends.
            pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        } catch (Exception e) {
            LOG.info("[Noway] screenshot: clipboard copy not possible ({})", e.toString());
        }
    }

    /** Small floating panel with the screenshot thumbnail, 3 s long. */
    static void draw(GuiGraphicsExtractor g, DeltaTracker t) {
        if (!hasPreview) return;
        long age = System.currentTimeMillis() - shownAt;
        if (age > 3000) return;
        // The panel stays fully opaque for 2.6 s, then fades linearly over the last 400 ms, e.g.
        // at age 2800 the alpha is (3000-2800)/400 = 0.5.
        float a = age > 2600 ? (3000 - age) / 400f : 1f;
        // Top-right corner, 10 pixels in; the glass panel is 4 pixels larger on each side and 22
        // taller to fit the caption.
        int x = g.guiWidth() - pvW - 10, y = 10;
        Glass.draw(g, x - 4, y - 4, pvW + 8, pvH + 22, 6f, 0f, -1f, a, 1f);
        g.blit(RenderPipelines.GUI_TEXTURED, PREVIEW, x, y, 0f, 0f, pvW, pvH, pvW, pvH, pvW, pvH,
                SpaceBackground.argb(Math.round(255 * a), 0xFFFFFF));
        Font f = PlainFont.get();
        g.text(f, Modules.toSmallCaps(copied ? "saved and copied" : "saved"), x, y + pvH + 5,
                SpaceBackground.argb(Math.round(230 * a), 0xE8ECF2), false);
    }

    /** Takes a screenshot, through {@link #onKey} when the module is active, directly otherwise. */
    static void dev(Minecraft mc) {
        // When onKey declines, the capture runs at once without hiding the HUD.
        if (!onKey(mc)) capture(mc);
    }
}
