// Stand-in for the game's screen: keeps its widgets, hands clicks, keys and characters to them and
// tracks which one has focus; Escape closes it. Also holds the screen's own Fabric events.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Widgets get clicks in order, the first to accept one taking focus, while keys and characters go
 * to the focused widget; unlike the game's screen, Escape always closes it, with no
 * shouldCloseOnEsc check.
 */
public abstract class Screen {
    /** The screen's own Fabric events by listener type; the game clears them each time it shows the screen. */
    public final Map<Class<?>, Event<?>> screenEvents = new HashMap<>();
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    public void tick() {
    }

    /**
     * Unlike the game, which rebuilds the widgets on resize, this stub only stores the new size.
     */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void onClose() {
        minecraft.setScreenAndShow(null);
    }

    /** Draws the background, then the afterBackground listeners, then the widgets. */
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics);
        ScreenEvents.afterBackground(this).invoker().afterBackground(this, graphics, mouseX, mouseY, partialTick);
        for (GuiEventListener child : children) {
            if (child instanceof AbstractWidget widget) {
                widget.render(graphics);
            }
        }
    }

    protected void extractBackground(GuiGraphicsExtractor graphics) {
        graphics.fill(0, 0, width, height, 0xC0101010);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        for (GuiEventListener child : children) {
            if (child.mouseClicked(event, isDoubleClick)) {
                // The child may have rebuilt this screen's widgets; focus only one still shown.
                setFocused(children.contains(child) ? child : null);
                return true;
            }
        }
        return false;
    }

    /**
     * Always false here, where the game's screen passes the release on to its children.
     */
    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    public void mouseMoved(double mouseX, double mouseY) {
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    public boolean keyReleased(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return focused != null && focused.charTyped(event);
    }

    protected void clearWidgets() {
        children.clear();
        focused = null;
    }

    protected <T extends GuiEventListener> T addRenderableWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void clearFocus() {
        setFocused(null);
    }

    private void setFocused(GuiEventListener listener) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = listener;
        if (listener != null) {
            listener.setFocused(true);
        }
    }
}
