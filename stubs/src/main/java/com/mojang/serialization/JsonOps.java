// Stand-in for the game: only what the mod calls.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** JSON as a serialized format. */
public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    protected JsonOps() {
    }
}
