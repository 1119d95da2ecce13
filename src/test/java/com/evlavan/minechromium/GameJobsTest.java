/*
 * Drives each feature of the mod end to end through the shared game in TestGame. Keys and clicks
 * go through the game's input methods at GUI scale 2, and the overlay is worked with the real
 * pointer and buttons. Results are read back from the stub browsers' call logs, from rendered
 * frames and from the saved JSON files. Every test starts from TestGame.reset, so screen, tabs and
 * overlay begin the same in each; only the state loaded at start was captured before any test ran.
 */
package com.evlavan.minechromium;

import static com.evlavan.minechromium.TestGame.GAME;
import static com.evlavan.minechromium.TestGame.MANAGER;
import static com.evlavan.minechromium.TestGame.button;
import static com.evlavan.minechromium.TestGame.calls;
import static com.evlavan.minechromium.TestGame.click;
import static com.evlavan.minechromium.TestGame.lastCall;
import static com.evlavan.minechromium.TestGame.pointer;
import static com.evlavan.minechromium.TestGame.press;
import static com.evlavan.minechromium.TestGame.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.evlavan.minechromium.client.MineChromiumClient;
import com.evlavan.minechromium.client.browser.BrowserManager;
import com.evlavan.minechromium.client.screen.BrowserScreen;
import com.evlavan.minechromium.client.screen.ColorPickerScreen;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import mezz.jei.gui.overlay.IngredientListOverlay;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** One test for each job of the mod, through the stand-in game as it joins the mod's classes. */
class GameJobsTest {
    @BeforeEach
    void reset() {
        TestGame.reset();
    }

    /**
     * Opens the browser screen, then one tab at the default address through the new-tab spot at
     * (393,10).
     */
    private static void openBrowserWithTab() {
        press(GLFW.GLFW_KEY_HOME);
        click(393, 10);
    }

    /** Whether the frame has anything but the background on image row y between x1 and x2, as text drawn there. */
    private static boolean drawnOnRow(BufferedImage frame, int y, int x1, int x2) {
        // Column 2 of the same row gives the background colour to compare against, and frame
        // coordinates are twice GUI ones.
        return IntStream.range(x1, x2).anyMatch(x -> frame.getRGB(x, y) != frame.getRGB(2, y));
    }

    @Test
    void startInitializesTheModFromItsMetadata() {
        // Starting the game with the mod is expected to have initialized MCEF, built the one
        // manager TestGame shares, and loaded the mod's English strings.
        assertTrue(MCEF.isInitialized());
        assertSame(MANAGER, MineChromiumClient.getInstance().getBrowserManager());
        assertEquals("Open Browser", Component.translatable("key.minechromium.open_browser").getString());
    }

    @Test
    void homeOpensTheBrowserScreen() {
        press(GLFW.GLFW_KEY_HOME);
        assertInstanceOf(BrowserScreen.class, GAME.screen);
        assertTrue(drawnOnRow(GAME.render(), 228, 340, 510), "No active tabs");
    }

    @Test
    void tabsOpenSwitchCloseAndScroll() {
        openBrowserWithTab();
        assertEquals("https://www.google.com", MANAGER.getActiveTab().currentUrl());
        // Two more new tabs leave three, each made active as it opens, so the last one is index 2.
        click(393, 10);
        click(393, 10);
        assertEquals(2, MANAGER.getActiveTabIndex());
        // Kept so the test can check, after the next click, that this browser's last call was
        // close.
        MCEFBrowser third = TestGame.browser();
        click(72, 10);
        assertEquals(0, MANAGER.getActiveTabIndex());
        assertEquals("close", third.calls.get(third.calls.size() - 1));
        click(132, 10);
        assertEquals(2, MANAGER.getTabs().size());
        click(393, 10);
        click(393, 10);
        click(415, 10);
        click(72, 10);
        assertEquals(1, MANAGER.getActiveTabIndex());
    }

    @Test
    void urlFieldAndNavigationButtonsReachThePage() {
        press(GLFW.GLFW_KEY_HOME);
        click(200, 30);
        // Enter in the URL field with no tab open is expected to open one.
        press(GLFW.GLFW_KEY_ENTER);
        assertEquals(1, MANAGER.getTabs().size());
        press(GLFW.GLFW_KEY_ESCAPE);
        press(GLFW.GLFW_KEY_HOME);
        click(200, 30);
        for (int i = 0; i < 22; i++) {
            press(GLFW.GLFW_KEY_BACKSPACE);
        }
        type("example.org");
        press(GLFW.GLFW_KEY_ENTER);
        assertTrue(calls().contains("load https://example.org"));
        // The stub's history now runs google, example.org. Loading google adds a third entry, so
        // back lands on example.org and forward on google again.
        click(98, 30);
        assertEquals("load https://www.google.com", lastCall());
        click(14, 30);
        assertEquals("back to https://example.org", lastCall());
        click(46, 30);
        assertEquals("forward to https://www.google.com", lastCall());
        click(74, 30);
        assertEquals("reload https://www.google.com", lastCall());
    }

    @Test
    void pageInputReachesThePageAtPageCoordinates() {
        openBrowserWithTab();
        // This click focuses the URL field, so the z typed next goes to the field and not to the
        // page.
        click(200, 30);
        type("z");
        // Page pixels on this screen are the GUI point less (20,40), with a negative x held at 0.
        // cursorMoved takes window pixels, twice GUI. So (100,100) gives 80,60, the drag to GUI
        // (5,100) releases at 0,60, and GUI (110,100) moves to 90,60.
        click(100, 100);
        GAME.cursorMoved(200, 200);
        GAME.mouseButton(0, GLFW.GLFW_PRESS);
        GAME.cursorMoved(10, 200);
        GAME.mouseButton(0, GLFW.GLFW_RELEASE);
        GAME.mouseButton(1, GLFW.GLFW_PRESS);
        GAME.cursorMoved(220, 200);
        GAME.scrolled(0, 1);
        press(GLFW.GLFW_KEY_A);
        GAME.charTyped('a');
        press(GLFW.GLFW_KEY_ESCAPE);
        assertNull(GAME.screen);
        assertTrue(calls().containsAll(List.of("mouse press 80,60 button 0", "mouse release 80,60 button 0", "mouse release 0,60 button 0",
            "mouse move 90,60", "mouse wheel 90,60 by 1.0", "key press 65 modifiers 0", "key typed a")), calls().toString());
        assertFalse(calls().contains("key typed z"), "the focused URL field took the key");
        assertFalse(calls().contains("key press 256 modifiers 0"), "Escape reached the page");
    }

    @Test
    void hiddenOverlayForwardsNothing() {
        openBrowserWithTab();
        // (371,30) toggles the overlay's visibility; while it is hidden, clicks on the page area
        // and keys reach no browser.
        click(371, 30);
        assertFalse(MANAGER.getOverlay().visible);
        int count = calls().size();
        click(100, 100);
        press(GLFW.GLFW_KEY_A);
        assertEquals(count, calls().size());
        click(371, 30);
        assertTrue(MANAGER.getOverlay().visible);
    }

    @Test
    void externalButtonOpensTheCurrentPageInTheDesktopBrowser() {
        // The desktop-browser message is read from standard error. The stream is put back in
        // finally even if a click throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            press(GLFW.GLFW_KEY_HOME);
            click(393, 30);
            assertFalse(log.toString().contains("Opening"));
            click(393, 10);
            click(393, 30);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Opening in the desktop browser: https://www.google.com"), log.toString());
    }

    @Test
    void closingTheBrowserScreenResizesThePageForTheOverlay() {
        openBrowserWithTab();
        press(GLFW.GLFW_KEY_ESCAPE);
        GAME.render();
        press(GLFW.GLFW_KEY_HOME);
        GAME.render();
        // 387x180 is the screen's page area on the 427x240 GUI window, 40 narrower and 60 shorter.
        // After the click at (415,30) the overlay's size of 1920x1066 applies again.
        assertEquals("resize 387x180", lastCall());
        click(415, 30);
        GAME.render();
        assertEquals("resize 1920x1066", lastCall());
    }

    @Test
    void overlayMovesResizesClicksAndScrolls() {
        MANAGER.createTab("example.org", true);
        BrowserManager.OverlayState overlay = MANAGER.getOverlay();
        // Frames are in window pixels, so the box corner at GUI (x,y) is read at (2x,2y); with no
        // screen open the overlay is drawn on the HUD.
        assertEquals(overlay.borderColor, GAME.render().getRGB(overlay.x * 2, overlay.y * 2), "drawn on the HUD");
        press(GLFW.GLFW_KEY_E);
        pointer(100, 100);
        button(TestGame.LEFT, true);
        pointer(150, 130);
        button(TestGame.LEFT, false);
        // The left drag from (100,100) to (150,130) moves the default box at 16,16 by 50,30, and
        // the new place is saved at once.
        assertEquals(List.of(66, 46), List.of(overlay.x, overlay.y));
        assertTrue(TestGame.readState("overlay.json").contains("\"x\": 66"));
        BufferedImage frame = GAME.render();
        assertEquals(overlay.borderColor, frame.getRGB(66 * 2, 46 * 2), "drawn on the inventory");
        assertEquals(0xFFFFFFFF, frame.getRGB(100 * 2, 100 * 2), "the page inside");

        button(TestGame.RIGHT, true);
        pointer(83, 130);
        button(TestGame.RIGHT, false);
        // The right drag from (150,130) to (83,130) changes the width by -67, from 267 to 200, and
        // leaves the height at 150.
        assertEquals(List.of(200, 150), List.of(overlay.width, overlay.height));
        // The page resize waits for ticks: five ticks with renders send none, and the sixth sends
        // 1450x1080. That fits a 196x146 page area, since 1080*196/146≈1450.
        for (int tick = 0; tick < 5; tick++) {
            GAME.tick();
            GAME.render();
        }
        assertNotEquals("resize 1450x1080", lastCall());
        GAME.tick();
        GAME.render();
        assertEquals("resize 1450x1080", lastCall());

        pointer(100, 100);
        button(TestGame.LEFT, true);
        button(TestGame.LEFT, false);
        // (100,100) lies 32,52 into the page area, which starts 2 in from the box at 66,46. Scaled
        // by 1450/196 and 1080/146, that rounds to 237,385.
        assertTrue(calls().contains("mouse press 237,385 button 0"), calls().toString());
        GAME.scrolled(0, -1);
        assertEquals("mouse wheel 237,385 by -1.0", lastCall());
        pointer(300, 220);
        GAME.scrolled(0, -1);
        assertEquals("mouse wheel 237,385 by -1.0", lastCall(), "the wheel outside the overlay");

        int count = calls().size();
        // This press starts at (300,220), outside the box, so the drag neither moves the box nor
        // sends the page anything.
        button(TestGame.LEFT, true);
        pointer(120, 110);
        button(TestGame.LEFT, false);
        assertEquals(List.of(66, 46), List.of(overlay.x, overlay.y), "a press from outside the overlay");
        assertEquals(count, calls().size());
    }

    @Test
    void colorPickerSetsTheBorderColor() {
        MANAGER.createTab("example.org", true);
        press(GLFW.GLFW_KEY_E);
        Screen inventory = GAME.screen;
        pointer(100, 100);
        // A middle click on the overlay in the inventory opens the colour picker over that
        // inventory screen.
        button(TestGame.MIDDLE, true);
        button(TestGame.MIDDLE, false);
        assertInstanceOf(ColorPickerScreen.class, GAME.screen);
        BufferedImage picker = GAME.render();
        assertNotEquals(picker.getRGB(226, 232), picker.getRGB(624, 232), "the red strip runs over the range");
        assertTrue(drawnOnRow(picker, 232, 206, 222), "the R label");
        int color = MANAGER.getOverlay().borderColor;
        click(113, 115);
        // (265,200) is expected to leave the picker for the same inventory screen without changing
        // the colour.
        click(265, 200);
        assertSame(inventory, GAME.screen);
        assertEquals(color, MANAGER.getOverlay().borderColor, "Cancel keeps the colour");

        GAME.setScreenAndShow(new ColorPickerScreen(inventory));
        click(113, 115);
        // cursorMoved takes window pixels, so this drag runs from GUI (250,170) to the left edge.
        GAME.cursorMoved(250 * 2, 170 * 2);
        GAME.mouseButton(0, GLFW.GLFW_PRESS);
        GAME.cursorMoved(0, 170 * 2);
        GAME.mouseButton(0, GLFW.GLFW_RELEASE);
        click(213, 135);
        click(160, 200);
        assertSame(inventory, GAME.screen);
        assertEquals(0x0000804B, MANAGER.getOverlay().borderColor, "red 0, green 128 at mid-track, alpha dragged past the start");

        GAME.setScreenAndShow(new ColorPickerScreen(inventory));
        click(313, 115);
        press(GLFW.GLFW_KEY_ESCAPE);
        assertEquals(0x0000804B, MANAGER.getOverlay().borderColor, "Escape keeps the colour");
    }

    @Test
    void mediaKeysReachThePageAndLeavingPausesIt() {
        MANAGER.createTab("example.org", true);
        press(GLFW.GLFW_KEY_UP);
        press(GLFW.GLFW_KEY_DOWN);
        // With no screen open, arrow keys go to the page as a press and a release, 265 for up and
        // 264 for down.
        assertTrue(calls().containsAll(List.of("key press 265 modifiers 0", "key release 265 modifiers 0", "key press 264 modifiers 0")));
        press(GLFW.GLFW_KEY_PAUSE);
        // Pause goes to the page as a script, logged as its text, that checks for playing media.
        assertTrue(lastCall().contains("hasPlayingMedia"));
        // Leaving the world is expected to send the page a script that pauses its media.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, GAME);
        assertTrue(lastCall().contains("element.pause()"));
    }

    @Test
    void savedStateIsReadAtStart() throws Exception {
        // TestGame saved five entries with active index 7. Only the two usable URLs load, and the
        // index comes out as 1, the last of them.
        assertEquals(List.of("https://saved.example", "https://second.example"), TestGame.LOADED_URLS);
        assertEquals(1, TestGame.LOADED_ACTIVE_INDEX);

        Path directory = Files.createTempDirectory("minechromium");
        Path config = Files.createDirectories(directory.resolve("run/config/minechromium"));
        // The file is cut off inside a string, so it is not valid JSON.
        Files.writeString(config.resolve("tabs.json"), "{\"activeIndex\": 0, \"tabs\": [{\"url\": \"https://cut.exa");
        // A second game in a new JVM with the same Java and class path, working in the temp
        // directory, with its config under run/.
        Process game = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp", System.getProperty("java.class.path"), KnotClient.class.getName())
            .directory(directory.toFile()).redirectErrorStream(true).start();
        try (BufferedReader log = game.inputReader()) {
            String line;
            // Reads until the start message or the end of output; a null line means the output
            // ended without it.
            while ((line = log.readLine()) != null && !line.contains("MineChromium client initialized")) {
            }
            assertTrue(line != null, "a truncated tabs.json stops the start");
        } finally {
            // Ends the child game, which would otherwise keep running after the test.
            game.destroy();
        }
    }

    @Test
    void confirmLinkScreenOpensTheLinkInGame() {
        GAME.setScreenAndShow(new ConfirmLinkScreen("https://link.example/page"));
        // (213,146) is expected to be the open button; the link becomes the active tab on the
        // browser screen.
        click(213, 146);
        assertInstanceOf(BrowserScreen.class, GAME.screen);
        assertEquals("https://link.example/page", MANAGER.getActiveTab().currentUrl());
    }

    @Test
    void jeiGetsTheOverlayBoxOnContainerScreensOnly() {
        press(GLFW.GLFW_KEY_E);
        assertEquals(List.of(), IngredientListOverlay.instance.extraAreas, "no tab");
        MANAGER.createTab("example.org", true);
        IngredientListOverlay.instance.getScreenPropertiesUpdater().forceUpdate();
        // The default box becomes JEI's extra area only once a tab exists and the screen
        // properties are updated.
        assertEquals(List.of(new Rect2i(16, 16, 267, 150)), IngredientListOverlay.instance.extraAreas);
        MANAGER.getOverlay().visible = false;
        IngredientListOverlay.instance.getScreenPropertiesUpdater().forceUpdate();
        assertEquals(List.of(), IngredientListOverlay.instance.extraAreas, "hidden");
        MANAGER.getOverlay().visible = true;
        press(GLFW.GLFW_KEY_ESCAPE);
        press(GLFW.GLFW_KEY_HOME);
        // The browser screen is not a container screen, so no area is given.
        assertNull(MANAGER.getJeiExclusionArea());
    }

    @Test
    void exitSavesTheStateAndClosesEveryBrowser() {
        MANAGER.createTab("example.org", true);
        MCEFBrowser browser = TestGame.browser();
        MANAGER.getOverlay().x = 40;
        // Stopping the game closes the tab's browser and writes both state files, the overlay with
        // the x set just before.
        GAME.stop();
        assertEquals("close", browser.calls.get(browser.calls.size() - 1));
        assertTrue(TestGame.readState("tabs.json").contains("https://example.org"));
        assertTrue(TestGame.readState("overlay.json").contains("\"x\": 40"));
    }
}
