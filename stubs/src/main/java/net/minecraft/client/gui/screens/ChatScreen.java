// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** The chat input line. Enter sends the text (a leading "/" makes it a command) and closes. */
public class ChatScreen extends Screen {
    protected EditBox input;
    private final String initial;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
        input.setMaxLength(256);
        input.setBordered(false);
        input.setValue(initial);
        addRenderableWidget(input);
        setInitialFocus(input);
    }

    @Override
    public void removed() {
        minecraft.gui.getChat().resetChatScroll();
    }

    /** Puts text into the input line: replaces it when override is set, else inserts at the cursor. */
    public void insertText(String text, boolean override) {
        if (override) input.setValue(text);
        else input.insertText(text);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) return true;
        if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
            handleChatInput(input.getValue());
            if (minecraft.screen == this) minecraft.setScreen(null);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        minecraft.gui.getChat().scrollChat((int) scrollY);
        return true;
    }

    /**
     * Unlike the game, a sent message is not added to the recent-chat history in this stub.
     */
    public void handleChatInput(String message) {
        message = message.trim();
        if (message.isEmpty() || minecraft.player == null) return;
        if (message.startsWith("/")) minecraft.player.connection.sendCommand(message.substring(1));
        else minecraft.player.connection.sendChat(message);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(2, height - 14, width - 2, height - 2, minecraft.options.getBackgroundColor(0x80000000));
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
