package com.fenrelix.client;

import net.minecraft.client.Minecraft;

/**
 * Keeps the Minecraft narrator setting switched off, saving the options when it has to change it.
 */
public final class NoNarrator {
    private NoNarrator() {}

    public static void tick(Minecraft mc) {
        try {
            net.minecraft.client.OptionInstance<net.minecraft.client.NarratorStatus> opt = mc.options.narrator();
            // Saves only when it changes, not every tick. A failure is retried next tick.
            if (opt.get() != net.minecraft.client.NarratorStatus.OFF) {
                opt.set(net.minecraft.client.NarratorStatus.OFF);
                mc.options.save();
            }
        } catch (Throwable ignored) {}
    }
}
