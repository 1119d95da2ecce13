// Stand-in for the game's text field: a click focuses it with the cursor at the end; typed characters
// go in at the cursor and Backspace deletes, within the max length and only while editable.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private int cursor;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        this.cursor = this.value.length();
    }

    public String getValue() {
        return value;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * The select flag is ignored because there is no selection here, while the game's field with
     * select true extends the selection to the start.
     */
    public void moveCursorToStart(boolean select) {
        cursor = 0;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        if (!isMouseOver(event.x(), event.y())) {
            return false;
        }
        // The cursor always goes to the end here, while the game's field moves it to the clicked
        // character.
        cursor = value.length();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!editable || event.key() != GLFW.GLFW_KEY_BACKSPACE) {
            return false;
        }
        if (cursor > 0) {
            value = value.substring(0, cursor - 1) + value.substring(cursor);
            cursor--;
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!editable || value.length() >= maxLength) {
            return false;
        }
        value = value.substring(0, cursor) + Character.toString(event.codepoint()) + value.substring(cursor);
        cursor += Character.charCount(event.codepoint());
        return true;
    }

    @Override
    public void render(GuiGraphicsExtractor graphics) {
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        graphics.outline(x, y, width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        boolean hint = value.isEmpty() && !isFocused();
        graphics.text(font, hint ? message.getString() : value.substring(0, cursor) + (isFocused() ? "|" : "") + value.substring(cursor), x + 4, y + (height - 8) / 2, hint ? 0xFF707070 : 0xFFE0E0E0);
    }
}
