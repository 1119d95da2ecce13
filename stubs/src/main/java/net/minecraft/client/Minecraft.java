// Stand-in for the game client: a GLFW window, 20 ticks a second, input from GLFW callbacks, and each
// frame drawn into an image (HUD, then the open screen). F2 saves the last frame under screenshots/.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static Minecraft instance;

    public final File gameDirectory;
    public final MouseHandler mouseHandler = new MouseHandler();
    public final Font font = new Font();
    public Screen screen;
    /**
     * The window size and GUI scale 2 are fixed here, while the game picks its GUI scale from the
     * window size and the player's setting.
     */
    private final Window window = new Window(854, 480, 2);
    private BufferedImage lastFrame;
    private int heldButton = -1;

    public Minecraft(File gameDirectory) {
        instance = this;
        this.gameDirectory = gameDirectory;
        long handle = window.handle();
        GLFW.glfwSetKeyCallback(handle, (w, key, scancode, action, modifiers) -> keyPress(key, scancode, action, modifiers));
        GLFW.glfwSetCharCallback(handle, (w, codepoint) -> charTyped(codepoint));
        GLFW.glfwSetMouseButtonCallback(handle, (w, button, action, modifiers) -> mouseButton(button, action));
        GLFW.glfwSetCursorPosCallback(handle, (w, x, y) -> cursorMoved(x, y));
        GLFW.glfwSetScrollCallback(handle, (w, scrollX, scrollY) -> scrolled(scrollX, scrollY));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    /** Removes the shown screen, then starts the new one's events empty and inits it between BEFORE_INIT and AFTER_INIT. */
    public void setScreenAndShow(Screen next) {
        if (screen != null) {
            ScreenEvents.remove(screen).invoker().onRemove(screen);
        }
        screen = next;
        heldButton = -1;
        if (next != null) {
            int width = window.getGuiScaledWidth();
            int height = window.getGuiScaledHeight();
            next.screenEvents.clear();
            ScreenEvents.BEFORE_INIT.invoker().beforeInit(this, next, width, height);
            next.init(this, width, height);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, next, width, height);
        }
    }

    /**
     * Runs the game until its window is closed, then leaves the world and stops the client. Ctrl+C or
     * a kill closes the window too, as a display with no window manager has no other way to.
     */
    public void run() throws InterruptedException {
        Thread gameThread = Thread.currentThread();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            GLFW.glfwSetWindowShouldClose(window.handle(), true);
            try {
                gameThread.join(5000);
            } catch (InterruptedException ignored) {
            }
            Runtime.getRuntime().halt(0);
        }));
        while (!GLFW.glfwWindowShouldClose(window.handle())) {
            long start = System.nanoTime();
            tick();
            render();
            // One frame is drawn per tick, so at most 20 a second, while the game draws its frames
            // apart from its 20 ticks a second.
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
        stop();
    }

    public void tick() {
        GLFW.glfwPollEvents();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (screen != null) {
            screen.tick();
        }
    }

    public BufferedImage render() {
        lastFrame = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(lastFrame, window.getGuiScale());
        // The delta tracker passed is always null here, while Fabric hands each element the game's
        // own tick timer.
        HudElementRegistry.ELEMENTS.forEach(element -> element.extractRenderState(graphics, null));
        if (screen != null) {
            // The partial tick is always 0 here, while the game passes the fraction of a tick that
            // has passed since the last one.
            screen.extractRenderState(graphics, (int) guiX(), (int) guiY(), 0.0F);
        }
        return lastFrame;
    }

    public void stop() {
        // The handler is null here, while in Fabric it is the connection's packet listener.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, this);
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }

    public void keyPress(int key, int scancode, int action, int modifiers) {
        KeyEvent event = new KeyEvent(key, scancode, modifiers);
        if (action == GLFW.GLFW_RELEASE) {
            if (screen != null) {
                screen.keyReleased(event);
            }
        } else if (key == GLFW.GLFW_KEY_F2) {
            saveScreenshot();
        } else if (screen != null) {
            screen.keyPressed(event);
        } else if (key == GLFW.GLFW_KEY_E) {
            setScreenAndShow(new AbstractContainerScreen<Object>(Component.literal("Inventory")) {
            });
        } else if (action == GLFW.GLFW_PRESS) {
            KeyMapping.click(key);
        }
    }

    public void charTyped(int codepoint) {
        if (screen != null) {
            screen.charTyped(new CharacterEvent(codepoint, 0));
        }
    }

    public void mouseButton(int button, int action) {
        if (screen == null) {
            return;
        }
        MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), button);
        if (action == GLFW.GLFW_PRESS) {
            heldButton = button;
            // isDoubleClick is always false here, while the game sets it for a second click that
            // comes soon after the first.
            screen.mouseClicked(event, false);
        } else {
            heldButton = -1;
            screen.mouseReleased(event);
        }
    }

    /** Takes the cursor in window pixels; with a button held the move is also a drag. */
    public void cursorMoved(double x, double y) {
        double dragX = (x - mouseHandler.xpos) / window.getGuiScale();
        double dragY = (y - mouseHandler.ypos) / window.getGuiScale();
        mouseHandler.xpos = x;
        mouseHandler.ypos = y;
        if (screen == null) {
            return;
        }
        screen.mouseMoved(guiX(), guiY());
        if (heldButton >= 0) {
            screen.mouseDragged(new MouseButtonEvent(guiX(), guiY(), heldButton), dragX, dragY);
        }
    }

    public void scrolled(double scrollX, double scrollY) {
        if (screen != null && ScreenMouseEvents.allowMouseScroll(screen).invoker().allowMouseScroll(screen, guiX(), guiY(), scrollX, scrollY)) {
            screen.mouseScrolled(guiX(), guiY(), scrollX, scrollY);
        }
    }

    private double guiX() {
        return mouseHandler.xpos / window.getGuiScale();
    }

    private double guiY() {
        return mouseHandler.ypos / window.getGuiScale();
    }

    private void saveScreenshot() {
        if (lastFrame == null) {
            return;
        }
        File file = new File(gameDirectory, "screenshots/" + System.currentTimeMillis() + ".png");
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(lastFrame, "png", file);
            LOGGER.info("Saved screenshot as {}", file);
        } catch (IOException exception) {
            LOGGER.warn("Couldn't save screenshot", exception);
        }
    }
}
