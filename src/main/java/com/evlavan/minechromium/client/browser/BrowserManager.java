/*
 * Manages the in-game browser tabs, each backed by an MCEF browser created on first use. It draws
 * the active tab as a bordered overlay that can be moved and resized, both on the HUD and on
 * container screens. initialize loads the saved overlay and tab state and registers HUD and screen
 * hooks. onEndTick runs every client tick: it drains the key bindings and polls raw GLFW mouse
 * buttons to drag, resize, click or recolor the overlay. Making a tab active snapshots every other
 * tab's URL and closes that tab's browser, so a browser is later rebuilt from its last URL.
 * Overlay and tab state is written to two JSON files under config/minechromium on mouse releases
 * and at shutdown.
 */
package com.evlavan.minechromium.client.browser;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.evlavan.minechromium.MineChromium;
import com.evlavan.minechromium.client.screen.BrowserScreen;
import com.evlavan.minechromium.client.screen.ColorPickerScreen;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;

public final class BrowserManager {
    private static final KeyMapping.Category KEY_CATEGORY = new KeyMapping.Category(MineChromium.id("controls"));
    /**
     * The base browser surface is 1920 wide and 1920*9/16 = 1080 tall. It is the size of a new
     * browser and the bound that computeOverlayResolution fits into.
     */
    private static final int OVERLAY_BASE_WIDTH = 1920;
    private static final int OVERLAY_BASE_HEIGHT = (OVERLAY_BASE_WIDTH * 9) / 16;
    /**
     * The default overlay is 267 GUI pixels wide and 267*9/16 = 150 tall, because integer division
     * drops the .1875.
     */
    private static final int DEFAULT_WIDTH = 267;
    private static final int DEFAULT_HEIGHT = (DEFAULT_WIDTH * 9) / 16;
    /**
     * These minimums are enforced both while resizing and in clampToWindow.
     */
    private static final int MIN_WIDTH = 120;
    private static final int MIN_HEIGHT = 80;
    /**
     * This is the border thickness in GUI pixels on every side, so the page area is width -
     * 2*BORDER by height - 2*BORDER.
     */
    private static final int BORDER = 2;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Registering in a field initializer means each construction of this class registers the four
     * mappings. Only one instance should exist.
     */
    private final KeyMapping openBrowserKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.minechromium.open_browser",
        GLFW.GLFW_KEY_HOME,
        KEY_CATEGORY
    ));
    /**
     * The up and down media keys are forwarded to the active tab's page as arrow key presses. The
     * pause key toggles media in every live tab.
     */
    private final KeyMapping mediaUpKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.minechromium.media_up",
        GLFW.GLFW_KEY_UP,
        KEY_CATEGORY
    ));
    private final KeyMapping mediaDownKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.minechromium.media_down",
        GLFW.GLFW_KEY_DOWN,
        KEY_CATEGORY
    ));
    private final KeyMapping mediaPauseKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
        "key.minechromium.media_pause",
        GLFW.GLFW_KEY_PAUSE,
        KEY_CATEGORY
    ));

    /**
     * The list order is the tab order, and activeTabIndex indexes into it.
     */
    private final List<TabSession> tabs = new ArrayList<>();
    private final OverlayState overlay = new OverlayState();

    /**
     * The value -1 means no tab is active. hasActiveTab range-checks this index against the list
     * before any lookup.
     */
    private int activeTabIndex = -1;
    /**
     * These are the mouse button states from the previous tick. handleInventoryOverlayInput
     * compares against them to detect presses and releases.
     */
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean middlePressed;
    /**
     * This becomes true only after the cursor moves more than DRAG_THRESHOLD from the press point,
     * so a small jitter still counts as a click.
     */
    private boolean dragging;
    /**
     * This records whether the current left press began over the overlay. A press that starts
     * elsewhere can neither drag nor click the page.
     */
    private boolean leftPressOnOverlay;
    private boolean resizing;
    /**
     * It starts as true so that the first overlay render sizes the browser to the overlay's aspect
     * ratio.
     */
    private boolean overlayResolutionDirty = true;
    /**
     * This counts down in onEndTick while a resize is pending and not in progress. renderOverlay
     * applies the new browser resolution only once it reaches 0.
     */
    private int overlayResizeCooldownTicks;
    /**
     * While this is above 0, renderOverlay draws only the border and fill, so the texture from
     * before a resize is not stretched into the new box.
     */
    private int overlaySkipRenderTicks;
    /**
     * This tracks the open screen through the screen events; null means none. The HUD draws the
     * overlay only in that case.
     */
    private Screen currentScreen;
    /**
     * The mouse anchor is shared by dragging and resizing. Both take the overlay's change from the
     * cursor offset since the press.
     */
    private double dragStartMouseX;
    private double dragStartMouseY;
    private int dragStartX;
    private int dragStartY;
    private int resizeStartWidth;
    private int resizeStartHeight;

    private static final double DRAG_THRESHOLD = 3.0D;

    /**
     * This loads state before registering hooks, so the first render and tick already see the
     * saved overlay and tabs.
     */
    public void initialize() {
        loadState();

        // The HUD element draws only with no screen open, because container screens draw the
        // overlay themselves through afterBackground.
        HudElementRegistry.attachElementAfter(
            VanillaHudElements.MISC_OVERLAYS,
            MineChromium.id("browser_overlay"),
            (graphics, deltaTracker) -> {
                if (this.currentScreen == null) {
                    renderOverlay(graphics);
                }
            }
        );

        // BEFORE_INIT records every screen about to be initialized, including one re-initialized
        // after a window resize.
        ScreenEvents.BEFORE_INIT.register((client, screen, scaledWidth, scaledHeight) -> this.currentScreen = screen);

        // These per-screen listeners are registered after each init, on that screen's own event
        // objects.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            if (screen instanceof ConfirmLinkScreen confirmLinkScreen) {
                injectConfirmLinkButton(confirmLinkScreen);
            }

            // The field is cleared only while it still points to the removed screen, so a screen
            // recorded later is never wiped.
            ScreenEvents.remove(screen).register(removedScreen -> {
                if (this.currentScreen == removedScreen) {
                    this.currentScreen = null;
                }
            });

            // The overlay is drawn after the background on container screens, other than this
            // mod's browser and color picker screens.
            ScreenEvents.afterBackground(screen).register((currentScreen, graphics, mouseX, mouseY, tickDelta) -> {
                if (currentScreen instanceof AbstractContainerScreen<?>
                    && !(currentScreen instanceof BrowserScreen)
                    && !(currentScreen instanceof ColorPickerScreen)) {
                    renderOverlay(graphics);
                }
            });

            // The wheel over the overlay scrolls its page instead of the screen, under the same
            // screen rule as its drawing.
            ScreenMouseEvents.allowMouseScroll(screen).register((scrolledScreen, mouseX, mouseY, horizontalAmount, verticalAmount) ->
                !(scrolledScreen instanceof AbstractContainerScreen<?>
                    && !(scrolledScreen instanceof BrowserScreen)
                    && !(scrolledScreen instanceof ColorPickerScreen)
                    && handleOverlayScroll(mouseX, mouseY, verticalAmount)));
        });
    }

    /**
     * The counters advance before input is read. The cooldown pauses while the right button is
     * still resizing.
     */
    public void onEndTick(Minecraft client) {
        if (!resizing && overlayResolutionDirty && overlayResizeCooldownTicks > 0) {
            overlayResizeCooldownTicks--;
        }
        if (overlaySkipRenderTicks > 0) {
            overlaySkipRenderTicks--;
        }

        // Looping on consumeClick handles every press queued since the last tick, not just one.
        while (openBrowserKey.consumeClick()) {
            client.setScreenAndShow(new BrowserScreen());
        }

        while (mediaUpKey.consumeClick()) {
            sendOverlayArrowKey(GLFW.GLFW_KEY_UP);
        }

        while (mediaDownKey.consumeClick()) {
            sendOverlayArrowKey(GLFW.GLFW_KEY_DOWN);
        }

        while (mediaPauseKey.consumeClick()) {
            toggleAllMediaPlayback();
        }

        // Mouse handling runs only on qualifying container screens. Anywhere else the edge and
        // drag state is cleared, so nothing carries over between screens.
        if (hasActiveTab() && currentScreen instanceof AbstractContainerScreen<?>
            && !(currentScreen instanceof BrowserScreen)
            && !(currentScreen instanceof ColorPickerScreen)) {
            handleInventoryOverlayInput(client);
        } else {
            resetOverlayInteraction();
        }
    }

    /**
     * Saving before closing lets currentUrl still read each live browser's URL.
     */
    public void shutdown() {
        saveState();
        closeAllBrowsers();
    }

    /**
     * Tabs without a live browser are skipped inside executeMediaScript.
     */
    public void pauseAllMedia() {
        for (TabSession tab : tabs) {
            tab.executeMediaScript("document.querySelectorAll('video,audio').forEach((element)=>element.pause());");
        }
    }

    /**
     * In each page the script pauses all video and audio if any is playing, and otherwise plays
     * them, ignoring rejected play promises. It may also click a .ytp-play-button element when its
     * title or aria-label matches the wanted action or the page has no media elements.
     */
    public void toggleAllMediaPlayback() {
        for (TabSession tab : tabs) {
            tab.executeMediaScript("(function(){const media=[...document.querySelectorAll('video,audio')];const hasPlayingMedia=media.some((element)=>!element.paused&&!element.ended);if(media.length>0){media.forEach((element)=>{if(hasPlayingMedia){element.pause();}else{const promise=element.play();if(promise&&promise.catch){promise.catch(()=>{});}}});}const ytButton=document.querySelector('.ytp-play-button');if(ytButton){const title=(ytButton.getAttribute('title')||ytButton.getAttribute('aria-label')||'').toLowerCase();const wantsPause=hasPlayingMedia||title.includes('pause');const wantsPlay=(!hasPlayingMedia&&media.length>0)||title.includes('play');if((wantsPause&&title.includes('pause'))||(wantsPlay&&title.includes('play'))||media.length===0){ytButton.click();}}})();");
        }
    }

    /**
     * This returns the live list. Adding or removing through it bypasses the active index
     * bookkeeping done by createTab and closeTab.
     */
    public List<TabSession> getTabs() {
        return tabs;
    }

    public int getActiveTabIndex() {
        return activeTabIndex;
    }

    /**
     * An out-of-range index is ignored, except that an empty list resets the index to -1. A real
     * change closes every other tab's browser.
     */
    public void setActiveTabIndex(int index) {
        if (index < 0 || index >= tabs.size()) {
            if (tabs.isEmpty()) {
                activeTabIndex = -1;
            }
            return;
        }

        if (index != activeTabIndex) {
            snapshotAndCloseInactiveBrowsers(index);
        }

        activeTabIndex = index;
    }

    public TabSession getActiveTab() {
        if (!hasActiveTab()) {
            return null;
        }
        return tabs.get(activeTabIndex);
    }

    public boolean hasActiveTab() {
        return activeTabIndex >= 0 && activeTabIndex < tabs.size();
    }

    public OverlayState getOverlay() {
        return overlay;
    }

    /**
     * This returns the overlay's bounds only while the overlay would be drawn on the current
     * screen. It clamps first, so the rectangle matches what renderOverlay draws.
     */
    public OverlayRect getJeiExclusionArea() {
        Minecraft client = Minecraft.getInstance();
        if (!overlay.visible || !hasActiveTab()) {
            return null;
        }

        if (!(currentScreen instanceof AbstractContainerScreen<?>)
            || currentScreen instanceof BrowserScreen
            || currentScreen instanceof ColorPickerScreen) {
            return null;
        }

        overlay.clampToWindow(client);
        return new OverlayRect(overlay.x, overlay.y, overlay.width, overlay.height);
    }

    /**
     * Zeroing both counters lets the next render resize the browser right away.
     */
    public void markOverlayResolutionDirty() {
        this.overlayResolutionDirty = true;
        this.overlayResizeCooldownTicks = 0;
        this.overlaySkipRenderTicks = 0;
    }

    /**
     * A blank URL opens the Google home page. The new tab becomes active when asked to or when
     * none was active. For example, with tabs [A, B] and A active, createTab(url, false) leaves A
     * active and keeps B's browser.
     */
    public TabSession createTab(String url, boolean activate) {
        TabSession tab = new TabSession(url == null || url.isBlank() ? "https://www.google.com" : normalizeAddress(url));
        tabs.add(tab);
        if (activate || activeTabIndex < 0) {
            snapshotAndCloseInactiveBrowsers(tabs.size() - 1);
            activeTabIndex = tabs.size() - 1;
        }
        return tab;
    }

    /**
     * The removed tab's browser is closed first. If the active tab was closed, its slot passes to
     * the next tab, or to the new last tab when it was last: with [A, B, C] and C active, closing
     * C makes B active.
     */
    public void closeTab(int index) {
        if (index < 0 || index >= tabs.size()) {
            return;
        }

        TabSession removed = tabs.remove(index);
        removed.close();

        if (tabs.isEmpty()) {
            activeTabIndex = -1;
        } else if (activeTabIndex == index) {
            activeTabIndex = Math.min(index, tabs.size() - 1);
            snapshotAndCloseInactiveBrowsers(activeTabIndex);
        } else if (index < activeTabIndex) {
            // Closing a tab before the active one keeps the same tab active; it moved down one slot.
            activeTabIndex--;
        } else if (activeTabIndex >= tabs.size()) {
            activeTabIndex = tabs.size() - 1;
            snapshotAndCloseInactiveBrowsers(activeTabIndex);
        }
    }

    /**
     * With no active tab, the URL both creates the tab and is then loaded into it again.
     */
    public void openUrlInCurrentTab(String url) {
        TabSession activeTab = getActiveTab();
        if (activeTab == null) {
            activeTab = createTab(url, true);
        }
        activeTab.load(normalizeAddress(url));
    }

    /**
     * The link opens in a new active tab, and then the browser screen is shown.
     */
    public void openLinkInBrowser(String url) {
        Minecraft client = Minecraft.getInstance();
        createTab(url, true);
        client.setScreenAndShow(new BrowserScreen());
    }

    public String normalizeAddress(String input) {
        if (input == null || input.isBlank()) {
            return "https://www.google.com";
        }

        String trimmed = input.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return trimmed;
        }

        boolean looksLikeDomain = trimmed.contains(".") && !trimmed.contains(" ");
        boolean looksLikeIp = trimmed.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+.*");
        boolean localhost = trimmed.startsWith("localhost");

        if (looksLikeDomain || looksLikeIp || localhost) {
            return "https://" + trimmed;
        }

        return "https://www.google.com/search?q=" + URLEncoder.encode(trimmed, StandardCharsets.UTF_8);
    }

    /**
     * The UV region and the texture size both equal the target size, so the whole browser texture
     * is scaled into the box. The tint is an ARGB color applied to it.
     */
    public void renderBrowserTexture(GuiGraphicsExtractor graphics, MCEFBrowser browser, int x, int y, int width, int height, int tint) {
        if (browser == null || !browser.isTextureReady() || width <= 0 || height <= 0) {
            return;
        }

        Identifier textureId = browser.getTextureIdentifier();
        if (textureId == null || isPlaceholderTexture(textureId)) {
            return;
        }

        graphics.blit(RenderPipelines.GUI_TEXTURED,
            textureId,
            x, y,
            0.0F,
            0.0F,
            width,
            height,
            width,
            height,
            tint);
    }

    // Treats vanilla or menu-like textures as stand-ins rather than real browser output.
    private boolean isPlaceholderTexture(Identifier textureId) {
        if ("minecraft".equals(textureId.getNamespace())) {
            return true;
        }

        String path = textureId.getPath();
        return path.contains("background")
            || path.contains("options")
            || path.contains("menu");
    }

    /**
     * A malformed URL makes URI.create throw. That exception is caught and logged along with any
     * failure to open.
     */
    public void openExternalBrowser(String url) {
        if (url == null || url.isBlank() || "about:blank".equals(url)) {
            return;
        }

        try {
            Util.getPlatform().openUri(URI.create(url));
        } catch (Exception exception) {
            MineChromium.LOGGER.warn("Failed to open URL in external browser: {}", url, exception);
        }
    }

    /**
     * This returns true when the wheel was consumed. The scroll event is sent at the cursor
     * position mapped into the browser's pixel space.
     */
    public boolean handleOverlayScroll(double mouseX, double mouseY, double scrollY) {
        if (!overlay.visible || !hasActiveTab() || !overlay.contains(mouseX, mouseY)) {
            return false;
        }

        TabSession activeTab = getActiveTab();
        if (activeTab == null) {
            return false;
        }

        MCEFBrowser browser = activeTab.browser();
        if (browser == null) {
            return false;
        }

        int browserX = toBrowserX(activeTab, mouseX);
        int browserY = toBrowserY(activeTab, mouseY);
        browser.sendMouseWheel(browserX, browserY, scrollY, 0);
        return true;
    }

    public static String deriveTabTitle(String url) {
        if (url == null || url.isBlank() || "about:blank".equals(url)) {
            return "New Tab";
        }

        String domain = url.toLowerCase(Locale.ROOT);
        if (domain.startsWith("https://")) {
            domain = domain.substring(8);
        } else if (domain.startsWith("http://")) {
            domain = domain.substring(7);
        }

        if (domain.startsWith("www.")) {
            domain = domain.substring(4);
        }

        int slash = domain.indexOf('/');
        if (slash >= 0) {
            domain = domain.substring(0, slash);
        }

        int colon = domain.indexOf(':');
        if (colon >= 0) {
            domain = domain.substring(0, colon);
        }

        return domain.isBlank() ? "New Tab" : domain;
    }

    /**
     * A browser is created here on first draw if MCEF is ready. Until then nothing is drawn.
     */
    private void renderOverlay(GuiGraphicsExtractor graphics) {
        if (!overlay.visible || !hasActiveTab()) {
            return;
        }

        TabSession activeTab = getActiveTab();
        MCEFBrowser browser = activeTab.browser();
        if (browser == null) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        // Clamping first means the border, the resolution and the input mapping all use the same
        // on-screen box.
        overlay.clampToWindow(client);

        // A pending resolution is applied only after the release cooldown. Drawing then waits 4
        // ticks; these are counted in onEndTick, not per frame.
        if (!resizing && overlayResolutionDirty && overlayResizeCooldownTicks <= 0) {
            Resolution overlayResolution = computeOverlayResolution(overlay.width - BORDER * 2, overlay.height - BORDER * 2);
            activeTab.resizeIfNeeded(overlayResolution.width, overlayResolution.height);
            overlayResolutionDirty = false;
            overlaySkipRenderTicks = 4;
        }

        // The top and bottom strips span the full width, and the side strips fill only between
        // them, so no pixel is filled twice.
        graphics.fill(overlay.x, overlay.y, overlay.x + overlay.width, overlay.y + BORDER, overlay.borderColor);
        graphics.fill(overlay.x, overlay.y + overlay.height - BORDER, overlay.x + overlay.width, overlay.y + overlay.height, overlay.borderColor);
        graphics.fill(overlay.x, overlay.y + BORDER, overlay.x + BORDER, overlay.y + overlay.height - BORDER, overlay.borderColor);
        graphics.fill(overlay.x + overlay.width - BORDER, overlay.y + BORDER, overlay.x + overlay.width, overlay.y + overlay.height - BORDER, overlay.borderColor);
        // The page backdrop is black with the border color's alpha.
        graphics.fill(overlay.x + BORDER, overlay.y + BORDER, overlay.x + overlay.width - BORDER, overlay.y + overlay.height - BORDER, overlay.browserFillColor());
        // The page is tinted white with the border's alpha, so the border color's alpha also sets
        // how see-through the page is.
        if (overlaySkipRenderTicks <= 0 && activeTab.shouldRenderTexture()) {
            renderBrowserTexture(graphics, browser, overlay.x + BORDER, overlay.y + BORDER, overlay.width - BORDER * 2, overlay.height - BORDER * 2, overlay.browserTintColor());
        }
    }

    // Fits the overlay's aspect ratio inside the base 1920x1080 browser resolution.
    private Resolution computeOverlayResolution(int overlayInnerWidth, int overlayInnerHeight) {
        // Clamping to 1 avoids dividing by zero for a degenerate overlay.
        int safeWidth = Math.max(1, overlayInnerWidth);
        int safeHeight = Math.max(1, overlayInnerHeight);

        double aspectRatio = (double)safeWidth / safeHeight;
        double baseAspectRatio = 16.0D / 9.0D;

        if (Math.abs(aspectRatio - baseAspectRatio) < 0.0001D) {
            return new Resolution(OVERLAY_BASE_WIDTH, OVERLAY_BASE_HEIGHT);
        }

        // Example: the default inner box of 263x146 has a ratio of about 1.8014, wider than 16:9.
        // That gives 1920 by round(1920/1.8014) = 1066. A square inner box would instead give
        // 1080x1080.
        if (aspectRatio > baseAspectRatio) {
            return new Resolution(OVERLAY_BASE_WIDTH, Math.max(1, (int)Math.round(OVERLAY_BASE_WIDTH / aspectRatio)));
        }

        return new Resolution(Math.max(1, (int)Math.round(OVERLAY_BASE_HEIGHT * aspectRatio)), OVERLAY_BASE_HEIGHT);
    }

    /**
     * A press followed by a release with no modifiers is sent to the active page. browser()
     * creates the browser first if it is absent.
     */
    private void sendOverlayArrowKey(int glfwKey) {
        TabSession activeTab = getActiveTab();
        if (activeTab == null) {
            return;
        }

        MCEFBrowser browser = activeTab.browser();
        if (browser == null) {
            return;
        }

        browser.sendKeyPress(glfwKey, 0L, 0);
        browser.sendKeyRelease(glfwKey, 0L, 0);
    }

    /**
     * GLFW is polled instead of the screen's mouse events, with presses and releases detected
     * against the previous tick. Window pixels are divided by the GUI scale to get GUI
     * coordinates.
     */
    private void handleInventoryOverlayInput(Minecraft client) {
        long window = client.getWindow().handle();
        double mouseX = client.mouseHandler.xpos() / client.getWindow().getGuiScale();
        double mouseY = client.mouseHandler.ypos() / client.getWindow().getGuiScale();
        boolean hovered = overlay.contains(mouseX, mouseY);
        boolean leftNow = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        boolean rightNow = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
        boolean middleNow = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_MIDDLE) == GLFW.GLFW_PRESS;

        // This is recorded on every new press, even one away from the overlay, so a later hover
        // during that press cannot start a drag.
        if (leftNow && !leftPressed) {
            leftPressOnOverlay = hovered;
        }
        if (leftNow && !leftPressed && hovered) {
            dragStartMouseX = mouseX;
            dragStartMouseY = mouseY;
            dragStartX = overlay.x;
            dragStartY = overlay.y;
            dragging = false;
        }

        // Dragging needs the cursor over the overlay on each tick. The overlay follows the cursor,
        // so it normally stays under it.
        if (leftNow && hovered && leftPressOnOverlay) {
            // Example: a press at (50, 40) becomes a drag once the cursor passes x 53 or 47, or y
            // 43 or 37.
            if (!dragging && (Math.abs(mouseX - dragStartMouseX) > DRAG_THRESHOLD || Math.abs(mouseY - dragStartMouseY) > DRAG_THRESHOLD)) {
                dragging = true;
            }

            if (dragging) {
                // The new position is the start position plus the total cursor offset, not an
                // accumulated per-tick step, so rounding never drifts.
                overlay.x = dragStartX + (int)Math.round(mouseX - dragStartMouseX);
                overlay.y = dragStartY + (int)Math.round(mouseY - dragStartMouseY);
                overlay.clampToWindow(client);
            }
        }

        // On release, a press over the overlay that never became a drag is forwarded as a left
        // click. State is saved on every release, including clicks that started outside the overlay.
        if (!leftNow && leftPressed) {
            if (hovered && !dragging && leftPressOnOverlay) {
                clickOverlayBrowser(mouseX, mouseY, GLFW.GLFW_MOUSE_BUTTON_LEFT);
            }
            dragging = false;
            saveState();
        }

        // A right press over the overlay resizes from its bottom-right corner. Only position and
        // size are affected; the page receives no right click.
        if (rightNow && !rightPressed && hovered) {
            resizing = true;
            overlayResizeCooldownTicks = 0;
            dragStartMouseX = mouseX;
            dragStartMouseY = mouseY;
            resizeStartWidth = overlay.width;
            resizeStartHeight = overlay.height;
        }

        // Resizing continues even after the cursor leaves the overlay. Example: width 267 and a
        // cursor moved 200 left gives max(120, 67) = 120.
        if (rightNow && resizing) {
            overlay.width = Math.max(MIN_WIDTH, resizeStartWidth + (int)Math.round(mouseX - dragStartMouseX));
            overlay.height = Math.max(MIN_HEIGHT, resizeStartHeight + (int)Math.round(mouseY - dragStartMouseY));
            overlay.clampToWindow(client);
            // Keeping the cooldown at 0 during the resize does not trigger a browser resize,
            // because renderOverlay also requires resizing to be false.
            overlayResolutionDirty = true;
            overlayResizeCooldownTicks = 0;
        }

        if (!rightNow && rightPressed) {
            resizing = false;
            overlayResolutionDirty = true;
            // After release the new resolution waits 6 ticks, so a quick follow-up resize does not
            // resize the browser twice.
            overlayResizeCooldownTicks = 6;
            saveState();
        }

        if (middleNow && !middlePressed && hovered) {
            // The current container screen is passed to the color picker as its parent.
            client.setScreenAndShow(new ColorPickerScreen(currentScreen));
        }

        // Storing this tick's button states is what lets the next tick detect presses and
        // releases.
        leftPressed = leftNow;
        rightPressed = rightNow;
        middlePressed = middleNow;
    }

    /**
     * Press and release at the same point form one click. Focus then moves to the browser so
     * keyboard input reaches the page.
     */
    private void clickOverlayBrowser(double mouseX, double mouseY, int button) {
        TabSession activeTab = getActiveTab();
        if (activeTab == null) {
            return;
        }

        MCEFBrowser browser = activeTab.browser();
        if (browser == null) {
            return;
        }

        int browserX = toBrowserX(activeTab, mouseX);
        int browserY = toBrowserY(activeTab, mouseY);
        browser.sendMousePress(browserX, browserY, button);
        browser.sendMouseRelease(browserX, browserY, button);
        browser.setFocus(true);
    }

    /**
     * The page area is scaled onto the browser surface. Example: with x 16 and width 267, the
     * inner width is 263. Mouse x 147.5 gives local round(129.5) = 130, and 130*1920/263 rounds to
     * 949. The result is clamped to the range 0 to surface width minus 1.
     */
    private int toBrowserX(TabSession activeTab, double mouseX) {
        int innerWidth = Math.max(1, overlay.width - BORDER * 2);
        int localX = Math.max(0, Math.min((int)Math.round(mouseX - overlay.x - BORDER), innerWidth - 1));
        return Math.max(0, Math.min((int)Math.round(localX * ((double)activeTab.surfaceWidth() / innerWidth)), activeTab.surfaceWidth() - 1));
    }

    /**
     * The vertical mapping works the same way, with the overlay's y, the inner height and the
     * surface height.
     */
    private int toBrowserY(TabSession activeTab, double mouseY) {
        int innerHeight = Math.max(1, overlay.height - BORDER * 2);
        int localY = Math.max(0, Math.min((int)Math.round(mouseY - overlay.y - BORDER), innerHeight - 1));
        return Math.max(0, Math.min((int)Math.round(localY * ((double)activeTab.surfaceHeight() / innerHeight)), activeTab.surfaceHeight() - 1));
    }

    /**
     * A pending resize keeps its remaining cooldown. Otherwise the cooldown is zeroed.
     */
    private void resetOverlayInteraction() {
        leftPressed = false;
        rightPressed = false;
        middlePressed = false;
        dragging = false;
        resizing = false;
        if (!overlayResolutionDirty) {
            overlayResizeCooldownTicks = 0;
        }
    }

    /**
     * Each tab except the one at activeIndexToKeep records its URL and loses its browser.
     */
    private void snapshotAndCloseInactiveBrowsers(int activeIndexToKeep) {
        for (int i = 0; i < tabs.size(); i++) {
            if (i == activeIndexToKeep) {
                continue;
            }

            tabs.get(i).snapshotAndCloseBrowser();
        }
    }

    /**
     * A 150x20 button is centered horizontally at screen.height/6 + 96. Pressing it opens the link
     * in a new in-game tab.
     */
    private void injectConfirmLinkButton(ConfirmLinkScreen screen) {
        String url = extractConfirmUrl(screen);
        if (url == null) {
            return;
        }

        Button button = Button.builder(Component.translatable("button.minechromium.open_in_game"), pressed -> openLinkInBrowser(url))
            .bounds(screen.width / 2 - 75, screen.height / 6 + 96, 150, 20)
            .build();

        addWidgetReflectively(screen, button);
    }

    private String extractConfirmUrl(ConfirmLinkScreen screen) {
        for (Field field : screen.getClass().getDeclaredFields()) {
            if (field.getType() != String.class) {
                continue;
            }

            try {
                field.setAccessible(true);
                String value = (String)field.get(screen);
                if (value != null && (value.startsWith("http://") || value.startsWith("https://"))) {
                    return value;
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return null;
    }

    /**
     * The widget is added through addRenderableWidget if possible. If that lookup or call fails,
     * addWidget is tried. A failure of both is only logged.
     */
    private void addWidgetReflectively(Screen screen, Button button) {
        try {
            Method addRenderableWidget = Screen.class.getDeclaredMethod("addRenderableWidget", GuiEventListener.class);
            addRenderableWidget.setAccessible(true);
            addRenderableWidget.invoke(screen, button);
            return;
        } catch (Exception ignored) {
        }

        try {
            Method addWidget = Screen.class.getDeclaredMethod("addWidget", GuiEventListener.class);
            addWidget.setAccessible(true);
            addWidget.invoke(screen, button);
        } catch (Exception exception) {
            MineChromium.LOGGER.warn("Failed to inject ConfirmLinkScreen button", exception);
        }
    }

    /**
     * Missing files keep the defaults. An I/O error or malformed JSON is logged and leaves whatever
     * loaded so far. Blank or null tab URLs are skipped.
     */
    private void loadState() {
        Minecraft client = Minecraft.getInstance();
        // The directory is resolved against the game directory and created if absent before either
        // file is read.
        Path configDir = client.gameDirectory.toPath().resolve("config").resolve("minechromium");
        Path overlayPath = configDir.resolve("overlay.json");
        Path tabsPath = configDir.resolve("tabs.json");

        try {
            Files.createDirectories(configDir);
            if (Files.exists(overlayPath)) {
                try (Reader reader = Files.newBufferedReader(overlayPath, StandardCharsets.UTF_8)) {
                    OverlayState loaded = GSON.fromJson(reader, OverlayState.class);
                    if (loaded != null) {
                        // Copying into the existing object keeps the reference returned by
                        // getOverlay valid.
                        overlay.copyFrom(loaded);
                    }
                }
            }

            if (Files.exists(tabsPath)) {
                try (Reader reader = Files.newBufferedReader(tabsPath, StandardCharsets.UTF_8)) {
                    PersistedTabs persisted = GSON.fromJson(reader, PersistedTabs.class);
                    if (persisted != null && persisted.tabs != null) {
                        for (PersistedTab persistedTab : persisted.tabs) {
                            if (persistedTab != null && persistedTab.url != null && !persistedTab.url.isBlank()) {
                                // Restored tabs start without a browser. One is created from the
                                // saved URL the first time browser() is called.
                                tabs.add(new TabSession(persistedTab.url));
                            }
                        }
                        // The saved index is clamped into range: 5 with three tabs becomes 2, and
                        // -1 becomes 0.
                        activeTabIndex = tabs.isEmpty() ? -1 : Math.max(0, Math.min(persisted.activeIndex, tabs.size() - 1));
                    }
                }
            }
        } catch (IOException | JsonParseException exception) {
            MineChromium.LOGGER.warn("Failed to load MineChromium state", exception);
        }
    }

    /**
     * The overlay file is written before the tab list, so a failure on tabs.json still leaves the
     * overlay saved. The active index is stored as-is, -1 when no tab exists.
     */
    private void saveState() {
        Minecraft client = Minecraft.getInstance();
        Path configDir = client.gameDirectory.toPath().resolve("config").resolve("minechromium");
        Path overlayPath = configDir.resolve("overlay.json");
        Path tabsPath = configDir.resolve("tabs.json");

        try {
            Files.createDirectories(configDir);
            try (Writer writer = Files.newBufferedWriter(overlayPath, StandardCharsets.UTF_8)) {
                GSON.toJson(overlay, writer);
            }

            PersistedTabs persistedTabs = new PersistedTabs();
            persistedTabs.activeIndex = activeTabIndex;
            persistedTabs.tabs = new ArrayList<>();
            for (TabSession tab : tabs) {
                PersistedTab persistedTab = new PersistedTab();
                persistedTab.url = tab.currentUrl();
                persistedTabs.tabs.add(persistedTab);
            }

            try (Writer writer = Files.newBufferedWriter(tabsPath, StandardCharsets.UTF_8)) {
                GSON.toJson(persistedTabs, writer);
            }
        } catch (IOException exception) {
            MineChromium.LOGGER.warn("Failed to save MineChromium state", exception);
        }
    }

    /**
     * Browsers are closed, but the tab list is left intact.
     */
    private void closeAllBrowsers() {
        for (TabSession tab : tabs) {
            tab.close();
        }
    }

    /**
     * Gson serializes these public fields as overlay.json. Position and size are in GUI-scaled
     * pixels.
     */
    public static final class OverlayState {
        public boolean visible = true;
        public int x = 16;
        public int y = 16;
        public int width = DEFAULT_WIDTH;
        public int height = DEFAULT_HEIGHT;
        /**
         * The border color is ARGB, and its alpha also controls the page's fill and tint.
         */
        public int borderColor = 0xFF4B4B4B;

        /**
         * Both edges are inclusive, and a hidden overlay contains no point.
         */
        public boolean contains(double mouseX, double mouseY) {
            return visible && mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }

        /**
         * Position is clamped using the width before the width itself is clamped. Example: in a
         * 427-wide window with width 500 and x 16, maxX is 0 so x becomes 0, then width becomes
         * 427. A window narrower than MIN_WIDTH still leaves the width at 120.
         */
        public void clampToWindow(Minecraft client) {
            int maxX = Math.max(0, client.getWindow().getGuiScaledWidth() - width);
            int maxY = Math.max(0, client.getWindow().getGuiScaledHeight() - height);
            x = Math.max(0, Math.min(x, maxX));
            y = Math.max(0, Math.min(y, maxY));
            width = Math.max(MIN_WIDTH, Math.min(width, client.getWindow().getGuiScaledWidth()));
            height = Math.max(MIN_HEIGHT, Math.min(height, client.getWindow().getGuiScaledHeight()));
        }

        public void copyFrom(OverlayState other) {
            this.visible = other.visible;
            this.x = other.x;
            this.y = other.y;
            this.width = other.width;
            this.height = other.height;
            this.borderColor = other.borderColor;
        }

        /**
         * Example: a border of 0xFF4B4B4B gives 0xFF000000, and a border alpha of 0x80 gives
         * 0x80000000.
         */
        public int browserFillColor() {
            int alpha = (borderColor >>> 24) & 0xFF;
            return alpha << 24;
        }

        /**
         * Example: a border alpha of 0x80 gives 0x80FFFFFF, a white tint that leaves page colors
         * intact and sets only opacity.
         */
        public int browserTintColor() {
            int alpha = (borderColor >>> 24) & 0xFF;
            return (alpha << 24) | 0x00FFFFFF;
        }
    }

    /**
     * A tab keeps its last known URL so it can outlive its browser. lastWidth and lastHeight are
     * -1 while no browser exists.
     */
    public static final class TabSession {
        private String lastKnownUrl;
        private MCEFBrowser browser;
        private int lastWidth = -1;
        private int lastHeight = -1;

        private TabSession(String initialUrl) {
            this.lastKnownUrl = initialUrl;
        }

        /**
         * This returns null until MCEF is initialized. A new browser opens at the last known URL,
         * unfocused, with cursor changes ignored, at the base 1920x1080 size.
         */
        public MCEFBrowser browser() {
            if (browser == null && MCEF.isInitialized()) {
                browser = MCEF.createBrowser(lastKnownUrl, true);
                browser.setFocus(false);
                browser.setCursorChangeListener(cursorType -> {
                });
                browser.resize(OVERLAY_BASE_WIDTH, OVERLAY_BASE_HEIGHT);
                lastWidth = OVERLAY_BASE_WIDTH;
                lastHeight = OVERLAY_BASE_HEIGHT;
            }
            return browser;
        }

        /**
         * Sizes below 32 are raised to 32. The browser is resized only when the size actually
         * changes.
         */
        public void resizeIfNeeded(int width, int height) {
            MCEFBrowser current = browser();
            if (current == null) {
                return;
            }

            int safeWidth = Math.max(32, width);
            int safeHeight = Math.max(32, height);
            if (safeWidth != lastWidth || safeHeight != lastHeight) {
                current.resize(safeWidth, safeHeight);
                lastWidth = safeWidth;
                lastHeight = safeHeight;
            }
        }

        /**
         * With no browser, lastWidth is -1, so this reports 1 to keep the input scaling positive.
         */
        public int surfaceWidth() {
            return Math.max(1, lastWidth);
        }

        public int surfaceHeight() {
            return Math.max(1, lastHeight);
        }

        /**
         * The URL is stored first, so it is kept and saved even if MCEF is not yet ready.
         */
        public void load(String url) {
            lastKnownUrl = url;
            MCEFBrowser current = browser();
            if (current != null) {
                current.loadURL(url);
            }
        }

        /**
         * This reads the field directly and never creates a browser. A non-blank live URL replaces
         * the stored one.
         */
        public String currentUrl() {
            MCEFBrowser current = this.browser;
            if (current == null) {
                return lastKnownUrl;
            }

            String url = current.getURL();
            if (url != null && !url.isBlank()) {
                lastKnownUrl = url;
            }
            return lastKnownUrl;
        }

        public String title() {
            return deriveTabTitle(currentUrl());
        }

        /**
         * The texture is skipped when the browser is missing, its texture is not ready, or the
         * page URL is blank or about:blank.
         */
        public boolean shouldRenderTexture() {
            if (browser == null || !browser.isTextureReady()) {
                return false;
            }

            String currentUrl = browser.getURL();
            if (currentUrl == null || currentUrl.isBlank() || "about:blank".equals(currentUrl)) {
                return false;
            }

            return browser.getTextureIdentifier() != null;
        }

        public void executeMediaScript(String script) {
            MCEFBrowser current = this.browser;
            if (current != null) {
                current.executeJavaScript(script, "", 0);
            }
        }

        /**
         * The URL is taken before closing, so the tab can reopen the same page later.
         */
        public void close() {
            snapshotCurrentUrl();
            if (browser != null) {
                browser.close();
                browser = null;
            }
            lastWidth = -1;
            lastHeight = -1;
        }

        /**
         * This follows the same steps as close. The browser is dropped but the tab stays in the
         * list.
         */
        public void snapshotAndCloseBrowser() {
            snapshotCurrentUrl();
            if (browser != null) {
                browser.close();
                browser = null;
            }
            lastWidth = -1;
            lastHeight = -1;
        }

        /**
         * A blank or null live URL leaves the stored one unchanged.
         */
        private void snapshotCurrentUrl() {
            if (browser != null) {
                String url = browser.getURL();
                if (url != null && !url.isBlank()) {
                    lastKnownUrl = url;
                }
            }
        }
    }

    /**
     * This is the shape of tabs.json. An activeIndex missing from the file reads as 0.
     */
    private static final class PersistedTabs {
        int activeIndex;
        List<PersistedTab> tabs;
    }

    private static final class PersistedTab {
        String url;
    }

    /**
     * These are the overlay bounds in GUI-scaled pixels.
     */
    public record OverlayRect(int x, int y, int width, int height) {
    }

    /**
     * This is the browser surface size in browser pixels.
     */
    private record Resolution(int width, int height) {
    }
}
