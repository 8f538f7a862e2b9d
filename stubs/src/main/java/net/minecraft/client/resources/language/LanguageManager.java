// Stand-in for the game: only what the mod calls.
package net.minecraft.client.resources.language;

public class LanguageManager {
}
