// Stand-in for the game: only what the mod calls.
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

/** The online services the client talks to. */
public record Services(MinecraftSessionService sessionService) {
}
