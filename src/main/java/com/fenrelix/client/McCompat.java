package com.fenrelix.client;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.util.FormattedCharSequence;

/**
 * Thin seams over parts of the Mojang-mapped API, so call sites keep a stable signature and a
 * version bump touches only the body of a method.
 */
public final class McCompat {
    private McCompat() {
    }

    /** Camera field of view. */
    public static float fov(Camera cam) {
        return cam.getFov();
    }

    /** The wrapped message a split line came from. */
    public static GuiMessage parent(GuiMessage.Line line) {
        return line.parent();
    }

    /** A chat line built from its parent message, its text and the end-of-message flag. */
    public static GuiMessage.Line line(GuiMessage parent, FormattedCharSequence text, boolean end) {
        // end marks whether this is the last split line of its parent message. Callers pass it
        // through as is.
        return new GuiMessage.Line(parent, text, end);
    }
}
