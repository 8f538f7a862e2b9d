// Stand-in for the game: only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field: the text, a cursor and a selection (highlightPos..cursorPos), a length
 * limit, and a responder told about every change.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int cursorPos;
    private int highlightPos;
    private int displayPos;
    private int textColor = 0xFFE0E0E0;
    private boolean textShadow = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    // ---- settings ----

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setEditable(boolean editable) { this.isEditable = editable; }
    public void setTextColor(int color) { this.textColor = color; }
    public void setTextShadow(boolean shadow) { this.textShadow = shadow; }
    public void setHint(Component hint) { this.hint = hint; }

    // ---- text and cursor ----

    public String getValue() { return value; }

    /**
     * Unlike the game, there is no filter predicate here that can reject the new value.
     */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    /** The selected text. */
    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /** Replaces the selection with the text, cut to the length limit. */
    public void insertText(String text) {
        int from = Math.min(cursorPos, highlightPos), to = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() + (to - from);
        if (room <= 0) return;
        String add = filterText(text);
        if (add.length() > room) add = add.substring(0, room);
        value = new StringBuilder(value).replace(from, to, add).toString();
        setCursorPosition(from + add.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    private static String filterText(String text) {
        StringBuilder b = new StringBuilder();
        text.codePoints().filter(cp -> cp != 167 && cp >= 32 && cp != 127).forEach(b::appendCodePoint);
        return b.toString();
    }

    /** Deletes count characters from the cursor (negative = backwards), or the selection if there is one. */
    public void deleteChars(int count) {
        if (value.isEmpty()) return;
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int target = Math.max(0, Math.min(value.length(), cursorPos + count));
        int from = Math.min(target, cursorPos), to = Math.max(target, cursorPos);
        if (from == to) return;
        value = new StringBuilder(value).delete(from, to).toString();
        setCursorPosition(from);
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(cursorPos);
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void moveCursorTo(int pos, boolean extendSelection) {
        setCursorPosition(pos);
        if (!extendSelection) setHighlightPos(cursorPos);
    }

    public void moveCursorToStart(boolean extendSelection) { moveCursorTo(0, extendSelection); }

    public void moveCursorToEnd(boolean extendSelection) { moveCursorTo(value.length(), extendSelection); }

    /** Keeps the cursor inside the visible part of the text. */
    private void scrollTo(int pos) {
        if (font == null) return;
        int inner = getInnerWidth();
        if (pos < displayPos) displayPos = pos;
        while (displayPos < pos && font.width(value.substring(displayPos, pos)) > inner) displayPos++;
        displayPos = Math.max(0, Math.min(displayPos, value.length()));
    }

    private void onValueChange(String newValue) {
        if (responder != null) responder.accept(newValue);
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    private boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable;
    }

    public boolean isVisible() { return visible; }

    // ---- input ----

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (event.isSelectAll()) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        if (event.isCopy()) {
            mc.keyboardHandler.setClipboard(getHighlighted());
            return true;
        }
        if (event.isPaste()) {
            insertText(mc.keyboardHandler.getClipboard());
            return true;
        }
        if (event.isCut()) {
            mc.keyboardHandler.setClipboard(getHighlighted());
            insertText("");
            return true;
        }
        // Unlike the game, Ctrl has no effect on these keys, so the cursor and deletions never
        // move by whole words.
        boolean shift = event.hasShiftDown();
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> { deleteChars(-1); return true; }
            case GLFW.GLFW_KEY_DELETE -> { deleteChars(1); return true; }
            case GLFW.GLFW_KEY_LEFT -> { moveCursorTo(cursorPos - 1, shift); return true; }
            case GLFW.GLFW_KEY_RIGHT -> { moveCursorTo(cursorPos + 1, shift); return true; }
            case GLFW.GLFW_KEY_HOME -> { moveCursorToStart(shift); return true; }
            case GLFW.GLFW_KEY_END -> { moveCursorToEnd(shift); return true; }
            default -> { return false; }
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) return false;
        if (!event.isAllowedChatCharacter()) return false;
        insertText(event.codepointAsString());
        return true;
    }

    /** A click puts the cursor at the clicked character. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        int localX = (int) Math.floor(event.x()) - getX() - (bordered ? 4 : 0);
        String shown = value.substring(displayPos);
        int n = font == null ? 0 : font.plainSubstrByWidth(shown, localX).length();
        moveCursorTo(displayPos + n, event.hasShiftDown());
    }

    // ---- drawing ----

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) return;
        // The game draws text-field sprites for the border; this stub uses plain fills.
        if (bordered) {
            graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY() + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        }
        int tx = bordered ? getX() + 4 : getX();
        int ty = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty()) {
            if (hint != null && !isFocused()) graphics.text(font, hint, tx, ty, 0xFF808080, textShadow);
            return;
        }
        // No cursor or selection highlight is drawn in this stub, unlike the game.
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        graphics.text(font, shown, tx, ty, isEditable ? textColor : 0xFF707070, textShadow);
    }

    /**
     * Empty here; the game adds a narration for the field.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
