// Stand-in for the game: only what the mod calls.
package com.mojang.serialization;

public class JsonOps {
}
