// Stand-in for the game: only what the mod calls.
package com.mojang.blaze3d.platform;

/** Holds the frame rate limit the game should run at. */
public class FramerateLimitTracker {
    private int framerateLimit;

    public FramerateLimitTracker(int framerateLimit) {
        this.framerateLimit = framerateLimit;
    }

    public void setFramerateLimit(int limit) { this.framerateLimit = limit; }

    public int getFramerateLimit() { return framerateLimit; }
}
