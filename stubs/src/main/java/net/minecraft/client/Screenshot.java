// Stand-in for the game: only what the mod calls.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/** Captures a render target into an image. Nothing is drawn here, so the image is blank. */
public class Screenshot {
    private Screenshot() {}

    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
        callback.accept(new NativeImage(Math.max(1, target.width), Math.max(1, target.height), false));
    }

    /** Saves a capture of the screen under the current date and time (screenshots/yyyy-MM-dd_HH.mm.ss[_n].png). */
    public static void grab(File gameDirectory, RenderTarget target, Consumer<Component> callback) {
        File dir = new File(gameDirectory, "screenshots");
        String base = Util.getFilenameFormattedDateTime();
        String name = base + ".png";
        for (int i = 2; new File(dir, name).exists(); i++) name = base + "_" + i + ".png";
        grab(gameDirectory, name, target, 1, callback);
    }

    /** Saves a capture as screenshots/&lt;name&gt; in the game directory and reports the result. */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale,
                            Consumer<Component> callback) {
        // The file is written on the calling thread, while the game saves screenshots on a
        // background IO thread.
        takeScreenshot(target, img -> {
            File dir = new File(gameDirectory, "screenshots");
            File out = new File(dir, name);
            int scale = Math.max(1, downscale);
            try (img) {
                dir.mkdirs();
                if (scale == 1) {
                    img.writeToFile(out);
                } else {
                    try (NativeImage small = new NativeImage(Math.max(1, img.getWidth() / scale),
                            Math.max(1, img.getHeight() / scale), false)) {
                        img.resizeSubRectTo(0, 0, img.getWidth(), img.getHeight(), small);
                        small.writeToFile(out);
                    }
                }
                // This stub gives a plain literal message, while the game sends a translatable
                // success message whose file name can be clicked to open the file.
                callback.accept(Component.literal("Saved screenshot as " + out.getName()));
            } catch (IOException e) {
                callback.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
            }
        });
    }
}
