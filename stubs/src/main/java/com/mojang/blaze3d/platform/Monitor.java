// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.platform;

public class Monitor {
    private final long monitor;

    public Monitor(long monitor) {
        this.monitor = monitor;
    }

    public long getMonitor() { return monitor; }
}
