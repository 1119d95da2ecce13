package com.evlavan.minechromium;

import com.cinemamod.mcef.MCEFBrowser;
import com.evlavan.minechromium.client.MineChromiumClient;
import com.evlavan.minechromium.client.browser.BrowserManager;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * The stand-in game with the mod, started once for all tests from a game directory that holds saved
 * state, and the input the tests give it: keys and clicks through the game's input methods, and the
 * real pointer on the Xvfb display (the window sits at its top left) for the overlay, which reads its
 * buttons from GLFW.
 */
public final class TestGame {
    /**
     * The game directory; the mod's state lives under config/minechromium, which readState reads.
     */
    public static final Path DIRECTORY;
    public static final Minecraft GAME;
    public static final BrowserManager MANAGER;
    /** The tabs' URLs and active index as loaded at start, before any test changed them. */
    public static final List<String> LOADED_URLS;
    public static final int LOADED_ACTIVE_INDEX;
    private static Robot robot;

    static {
        try {
            DIRECTORY = Files.createTempDirectory("minechromium");
            Path config = Files.createDirectories(DIRECTORY.resolve("config/minechromium"));
            // Blank, null and URL-less entries and an active index past the end:
            // savedStateIsReadAtStart expects only the two real URLs, with index 1 active.
            Files.writeString(config.resolve("tabs.json"), "{\"activeIndex\": 7, \"tabs\": [{\"url\": \"https://saved.example\"}, {\"url\": \" \"}, null, {}, {\"url\": \"https://second.example\"}]}");
            Files.writeString(config.resolve("overlay.json"), "{\"x\": 30, \"y\": 20, \"width\": 200, \"height\": 120}");
            // The state files are written first because the mod reads them at start.
            GAME = KnotClient.start(DIRECTORY.toFile());
        } catch (Exception exception) {
            // A failed start fails class initialization, so every test that touches TestGame fails
            // with it.
            throw new IllegalStateException(exception);
        }
        MANAGER = MineChromiumClient.getInstance().getBrowserManager();
        // Taken here because the reset before each test closes every tab.
        LOADED_URLS = MANAGER.getTabs().stream().map(BrowserManager.TabSession::currentUrl).toList();
        LOADED_ACTIVE_INDEX = MANAGER.getActiveTabIndex();
    }

    /** No screen, no tabs, the default overlay. */
    public static void reset() {
        GAME.setScreenAndShow(null);
        // Always closes index 0, since closing shifts the rest left.
        while (!MANAGER.getTabs().isEmpty()) {
            MANAGER.closeTab(0);
        }
        MANAGER.getOverlay().copyFrom(new BrowserManager.OverlayState());
    }

    /** Presses and releases a key, then runs a tick, where key mappings take their clicks. */
    public static void press(int key) {
        GAME.keyPress(key, 0, GLFW.GLFW_PRESS, 0);
        GAME.keyPress(key, 0, GLFW.GLFW_RELEASE, 0);
        GAME.tick();
    }

    public static void type(String text) {
        text.codePoints().forEach(GAME::charTyped);
    }

    /** A left click at GUI coordinates, through the game's cursor and button input. */
    public static void click(double x, double y) {
        // The window runs at GUI scale 2, so GUI coordinates double to window pixels.
        GAME.cursorMoved(x * 2, y * 2);
        GAME.mouseButton(0, GLFW.GLFW_PRESS);
        GAME.mouseButton(0, GLFW.GLFW_RELEASE);
    }

    public static MCEFBrowser browser() {
        return MANAGER.getActiveTab().browser();
    }

    public static List<String> calls() {
        return browser().calls;
    }

    public static String lastCall() {
        return calls().get(calls().size() - 1);
    }

    public static String readState(String file) {
        try {
            return Files.readString(DIRECTORY.resolve("config/minechromium").resolve(file));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Moves the real pointer to GUI coordinates, then runs a tick that sees it. The pointer steps
     * there from beside it, so the window sees a move even where the pointer already was.
     */
    public static void pointer(double x, double y) {
        robot().mouseMove((int) (x * 2) + 1, (int) (y * 2));
        robot().mouseMove((int) (x * 2), (int) (y * 2));
        settle();
    }

    /** Presses or releases a real mouse button (AWT's button mask), then runs a tick that sees it. */
    public static void button(int mask, boolean down) {
        if (down) {
            robot().mousePress(mask);
        } else {
            robot().mouseRelease(mask);
        }
        settle();
    }

    public static final int LEFT = InputEvent.BUTTON1_DOWN_MASK;
    public static final int MIDDLE = InputEvent.BUTTON2_DOWN_MASK;
    public static final int RIGHT = InputEvent.BUTTON3_DOWN_MASK;

    private static void settle() {
        // Gives the display time to deliver the event to the window before the tick reads it from
        // GLFW.
        robot().delay(150);
        GAME.tick();
    }

    private static Robot robot() {
        try {
            // Made on first use, so only tests that drive the real pointer open a robot.
            if (robot == null) {
                robot = new Robot();
            }
            return robot;
        } catch (AWTException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
