// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components;

public class ChatComponent {
    public interface ChatGraphicsAccess {
    }
    public enum DisplayMode {
    }
}
