/*
 * Full-screen browser view that draws the active tab's page inside fixed insets and forwards
 * mouse, wheel, key and character input to that tab's MCEF browser. A tab strip on top and a
 * navigation row below it are rebuilt as widgets from BrowserManager state on init, on resize and
 * after every tab action, while tick keeps the URL box in step with the active tab unless the user
 * is editing it. Input goes to the screen's widgets first; the page only gets events they leave
 * unhandled, and only while the overlay is visible and the active tab has a browser.
 */
package com.evlavan.minechromium.client.screen;

import com.cinemamod.mcef.MCEFBrowser;
import com.evlavan.minechromium.client.MineChromiumClient;
import com.evlavan.minechromium.client.browser.BrowserManager;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public final class BrowserScreen extends Screen {
    private static final int TAB_HEIGHT = 20;
    private static final int NAV_HEIGHT = 20;
    private static final int LEFT_INSET = 20;
    private static final int RIGHT_INSET = 20;
    /**
     * The page starts below both the tab row and the navigation row, so 20 + 20 = 40 pixels from
     * the top.
     */
    private static final int TOP_INSET = TAB_HEIGHT + NAV_HEIGHT;
    private static final int BOTTOM_INSET = 20;
    private static final int TAB_WIDTH = 120;

    /**
     * Read from the client singleton at construction, so this screen must not be created before
     * client initialization has run.
     */
    private final BrowserManager browserManager;

    private EditBox urlBox;
    /**
     * Index of the first tab shown in the strip; it is clamped back into range each time the tab
     * buttons are rebuilt.
     */
    private int tabScrollOffset;
    /**
     * Set when a press went to the page, so the matching release is forwarded even after the
     * pointer has left the page area.
     */
    private boolean pagePressed;

    public BrowserScreen() {
        super(Component.translatable("screen.minechromium.browser"));
        this.browserManager = MineChromiumClient.getInstance().getBrowserManager();
    }

    @Override
    protected void init() {
        super.init();
        rebuildControls();
    }

    @Override
    public void tick() {
        super.tick();
        // Skipped while the URL box has focus, so text being typed is not overwritten each tick;
        // the cursor goes to the start so the beginning of a long URL stays visible.
        if (this.urlBox != null && !this.urlBox.isFocused() && this.browserManager.hasActiveTab()) {
            this.urlBox.setValue(this.browserManager.getActiveTab().currentUrl());
            this.urlBox.moveCursorToStart(false);
        }
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // Every widget position depends on width and height, so the whole control set is laid out
        // again at the new size.
        rebuildControls();
    }

    @Override
    public void onClose() {
        this.browserManager.markOverlayResolutionDirty();
        super.onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        BrowserManager.TabSession activeTab = this.browserManager.getActiveTab();
        // With no tab, or with the overlay hidden, only a two-line hint is drawn and the page is
        // neither resized nor drawn.
        if (activeTab == null) {
            graphics.centeredText(this.font, Component.literal("No active tabs"), this.width / 2, this.height / 2 - 10, 0xFFFFFFFF);
            graphics.centeredText(this.font, Component.literal("Press + to open a tab"), this.width / 2, this.height / 2 + 6, 0xFFA0A0A0);
            return;
        }

        if (!this.browserManager.getOverlay().visible) {
            graphics.centeredText(this.font, Component.literal("Browser minimized"), this.width / 2, this.height / 2 - 10, 0xFFFFFFFF);
            graphics.centeredText(this.font, Component.literal("Press + to show it again"), this.width / 2, this.height / 2 + 6, 0xFFA0A0A0);
            return;
        }

        MCEFBrowser browser = activeTab.browser();
        if (browser == null) {
            return;
        }

        // Page size in GUI pixels; on a 480 x 270 screen this gives 480 - 20 - 20 = 440 wide and
        // 270 - 40 - 20 = 210 high.
        int browserWidth = this.width - LEFT_INSET - RIGHT_INSET;
        int browserHeight = this.height - TOP_INSET - BOTTOM_INSET;

        // The area size is passed every frame so the tab can follow window resizes.
        activeTab.resizeIfNeeded(browserWidth, browserHeight);

        // One-pixel frame around the browser area
        graphics.fill(LEFT_INSET - 1, TOP_INSET - 1, this.width - RIGHT_INSET + 1, this.height - BOTTOM_INSET + 1, 0xFF5A5A5A);

        // The frame above is drawn even when the texture is skipped, so the page area stays
        // outlined.
        if (activeTab.shouldRenderTexture()) {
            this.browserManager.renderBrowserTexture(graphics, browser, LEFT_INSET, TOP_INSET, browserWidth, browserHeight, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        if (super.mouseClicked(event, isDoubleClick)) {
            return true;
        }

        BrowserManager.TabSession activeTab = this.browserManager.getActiveTab();
        // Same lookup as in every input handler: there is no browser when the overlay is hidden,
        // when no tab is active, or when the tab has no browser.
        MCEFBrowser browser = this.browserManager.getOverlay().visible ? (activeTab == null ? null : activeTab.browser()) : null;
        if (browser == null || !isInBrowserArea(event.x(), event.y())) {
            return false;
        }
        // The helpers shift and clamp the GUI coordinates, so the page gets positions relative to
        // its own top-left corner.
        browser.sendMousePress(browserMouseX(event.x()), browserMouseY(event.y()), event.button());
        this.pagePressed = true;
        browser.setFocus(true);
        // Clearing screen focus takes it off the URL box, so the keys that follow reach the page
        // instead of the box.
        clearFocus();
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (super.mouseReleased(event)) {
            return true;
        }

        BrowserManager.TabSession activeTab = this.browserManager.getActiveTab();
        MCEFBrowser browser = this.browserManager.getOverlay().visible ? (activeTab == null ? null : activeTab.browser()) : null;
        // A press that went to the page gets its release even outside the page area, at the
        // clamped edge, so a drag out of the page ends.
        if (browser == null || !this.pagePressed && !isInBrowserArea(event.x(), event.y())) {
            return false;
        }
        this.pagePressed = false;
        // Outside the area the clamped helpers put the release on the nearest page edge; on a
        // 480-wide screen any x past the right inset becomes 439.
        browser.sendMouseRelease(browserMouseX(event.x()), browserMouseY(event.y()), event.button());
        browser.setFocus(true);
        return true;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        BrowserManager.TabSession activeTab = this.browserManager.getActiveTab();
        MCEFBrowser browser = this.browserManager.getOverlay().visible ? (activeTab == null ? null : activeTab.browser()) : null;
        // Moves outside the area are not sent, so the page sees no pointer movement while the
        // pointer is over the toolbar.
        if (browser != null && isInBrowserArea(mouseX, mouseY)) {
            browser.sendMouseMove(browserMouseX(mouseX), browserMouseY(mouseY));
        }
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (super.mouseDragged(event, dragX, dragY)) {
            return true;
        }

        BrowserManager.TabSession activeTab = this.browserManager.getActiveTab();
        MCEFBrowser browser = this.browserManager.getOverlay().visible ? (activeTab == null ? null : activeTab.browser()) : null;
        // Drags that leave the area stop being forwarded, but pagePressed stays set for the
        // release.
        if (browser == null || !isInBrowserArea(event.x(), event.y())) {
            return false;
        }
        browser.sendMouseMove(browserMouseX(event.x()), browserMouseY(event.y()));
        browser.setFocus(true);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }

        BrowserManager.TabSession activeTab = this.browserManager.getActiveTab();
        MCEFBrowser browser = this.browserManager.getOverlay().visible ? (activeTab == null ? null : activeTab.browser()) : null;
        if (browser == null || !isInBrowserArea(mouseX, mouseY)) {
            return false;
        }

        // Only the vertical amount scrollY is passed to the page; scrollX is not used.
        browser.sendMouseWheel(browserMouseX(mouseX), browserMouseY(mouseY), scrollY, 0);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the URL box is focused it owns the keyboard: Enter loads its text in the current
        // tab and drops focus, and all other keys go to the box.
        if (this.urlBox != null && this.urlBox.isFocused()) {
            if (event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER) {
                this.browserManager.openUrlInCurrentTab(this.urlBox.getValue());
                clearFocus();
                return true;
            }
            return super.keyPressed(event);
        }

        // Escape never goes to the page, so Screen's default handling can always close the screen
        // with it.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            return super.keyPressed(event);
        }

        BrowserManager.TabSession activeTab = this.browserManager.getActiveTab();
        MCEFBrowser browser = this.browserManager.getOverlay().visible ? (activeTab == null ? null : activeTab.browser()) : null;
        // Every other key goes to the visible page and is reported as handled, so Screen's default
        // key handling is skipped for it.
        if (browser != null) {
            browser.sendKeyPress(event.key(), event.scancode(), event.modifiers());
            browser.setFocus(true);
            return true;
        }

        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (this.urlBox != null && this.urlBox.isFocused()) {
            return super.keyReleased(event);
        }

        BrowserManager.TabSession activeTab = this.browserManager.getActiveTab();
        MCEFBrowser browser = this.browserManager.getOverlay().visible ? (activeTab == null ? null : activeTab.browser()) : null;
        if (browser != null) {
            browser.sendKeyRelease(event.key(), event.scancode(), event.modifiers());
            browser.setFocus(true);
            return true;
        }

        return super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (this.urlBox != null && this.urlBox.isFocused()) {
            return super.charTyped(event);
        }

        BrowserManager.TabSession activeTab = this.browserManager.getActiveTab();
        MCEFBrowser browser = this.browserManager.getOverlay().visible ? (activeTab == null ? null : activeTab.browser()) : null;
        // A zero codepoint is not sent; any other character goes to the page as a single char with
        // no modifiers.
        if (browser != null && event.codepoint() != 0) {
            browser.sendKeyTyped((char) event.codepoint(), 0);
            browser.setFocus(true);
            return true;
        }

        return super.charTyped(event);
    }

    /**
     * Removes every widget, then re-adds the navigation row, the minimize, new-tab, external and
     * close buttons, and finally the tab strip; it runs after every change to the tabs or to the
     * active tab.
     */
    private void rebuildControls() {
        clearWidgets();

        BrowserManager.TabSession activeTab = this.browserManager.getActiveTab();

        // Each button looks up the active tab when it is clicked rather than capturing activeTab,
        // so it acts on whichever tab is active at that moment.
        Button backButton = addRenderableWidget(Button.builder(Component.literal("<"), button -> {
            BrowserManager.TabSession tab = this.browserManager.getActiveTab();
            if (tab != null && tab.browser() != null) {
                tab.browser().goBack();
            }
        }).bounds(0, TAB_HEIGHT, 28, NAV_HEIGHT).build());

        Button forwardButton = addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            BrowserManager.TabSession tab = this.browserManager.getActiveTab();
            if (tab != null && tab.browser() != null) {
                tab.browser().goForward();
            }
        }).bounds(32, TAB_HEIGHT, 28, NAV_HEIGHT).build());

        Button reloadButton = addRenderableWidget(Button.builder(Component.literal("\u27F3"), button -> {
            BrowserManager.TabSession tab = this.browserManager.getActiveTab();
            if (tab != null && tab.browser() != null) {
                tab.browser().reload();
            }
        }).bounds(64, TAB_HEIGHT, 20, NAV_HEIGHT).build());

        Button homeButton = addRenderableWidget(Button.builder(Component.literal("\u2302"), button -> this.browserManager.openUrlInCurrentTab("https://www.google.com"))
            .bounds(88, TAB_HEIGHT, 20, NAV_HEIGHT)
            .build());

        // Starts at x = 112 and leaves 112 pixels on the right for the buttons from width - 66
        // onward; on a 480-wide screen the box is 256 wide.
        this.urlBox = new EditBox(this.font, 112, TAB_HEIGHT + 2, this.width - 224, NAV_HEIGHT - 4, Component.translatable("field.minechromium.url"));
        this.urlBox.setMaxLength(2048);
        this.urlBox.setValue(activeTab == null ? "" : activeTab.currentUrl());
        this.urlBox.setEditable(activeTab != null);
        addRenderableWidget(this.urlBox);

        // The label shows the action, "-" while the overlay is visible and "+" while it is hidden;
        // the handler flips visibility and relabels itself without a rebuild.
        addRenderableWidget(Button.builder(Component.literal(this.browserManager.getOverlay().visible ? "-" : "+"), button -> {
            this.browserManager.getOverlay().visible = !this.browserManager.getOverlay().visible;
            button.setMessage(Component.literal(this.browserManager.getOverlay().visible ? "-" : "+"));
        }).bounds(this.width - 66, TAB_HEIGHT, 20, NAV_HEIGHT).build());

        addRenderableWidget(Button.builder(Component.literal("+"), button -> {
            // After createTab the whole control set is rebuilt, so the strip and the URL box show
            // the new tab state.
            this.browserManager.createTab("https://www.google.com", true);
            rebuildControls();
        }).bounds(this.width - 44, 0, 20, TAB_HEIGHT).build());

        addRenderableWidget(Button.builder(Component.literal("\u279C]"), button -> this.browserManager.openExternalBrowser(this.browserManager.hasActiveTab() ? this.browserManager.getActiveTab().currentUrl() : null))
            .bounds(this.width - 44, TAB_HEIGHT, 20, NAV_HEIGHT)
            .build());

        addRenderableWidget(Button.builder(Component.literal("X"), button -> onClose())
            .bounds(this.width - 22, TAB_HEIGHT, 20, NAV_HEIGHT)
            .build());

        // Back, forward and reload need a tab, so they are disabled without one; home stays
        // enabled.
        backButton.active = activeTab != null;
        forwardButton.active = activeTab != null;
        reloadButton.active = activeTab != null;
        homeButton.active = true;

        rebuildTabButtons();
    }

    private void rebuildTabButtons() {
        // Tabs start after the 20-wide scroll-left button and a 2-pixel gap.
        int startX = 22;
        int availableWidth = this.width - 50;
        // On a 480-wide screen (480 - 50) / 120 = 3 tabs fit; the result is never below 1, even on
        // a very narrow screen.
        int maxVisibleTabs = Math.max(1, availableWidth / TAB_WIDTH);
        // With 5 tabs and 3 visible the offset may range from 0 to 2; with fewer tabs than slots
        // it is fixed at 0.
        int maxOffset = Math.max(0, this.browserManager.getTabs().size() - maxVisibleTabs);
        // Brings a stale offset back into range after tabs close or the screen gets narrower.
        this.tabScrollOffset = Math.max(0, Math.min(this.tabScrollOffset, maxOffset));

        Button leftButton = addRenderableWidget(Button.builder(Component.literal("<"), button -> {
            this.tabScrollOffset = Math.max(0, this.tabScrollOffset - 1);
            rebuildControls();
        }).bounds(0, 0, 20, TAB_HEIGHT).build());
        leftButton.active = this.tabScrollOffset > 0;

        int x = startX;
        for (int i = this.tabScrollOffset; i < this.browserManager.getTabs().size(); i++) {
            // The real stop is the new-tab button's edge, width minus 44, so fewer tabs than
            // maxVisibleTabs may fit.
            if (x + TAB_WIDTH > this.width - 44) {
                break;
            }

            // The loop variable is not effectively final, so it is copied for the lambdas; each
            // pair of buttons keeps its own tab index.
            int index = i;
            BrowserManager.TabSession tab = this.browserManager.getTabs().get(i);
            // Each tab takes 100 pixels for its title button and 20 for its close button, 120 in
            // all.
            addRenderableWidget(Button.builder(Component.literal(tab.title()), button -> {
                this.browserManager.setActiveTabIndex(index);
                rebuildControls();
            }).bounds(x, 0, TAB_WIDTH - 20, TAB_HEIGHT).build());

            addRenderableWidget(Button.builder(Component.literal("x"), button -> {
                this.browserManager.closeTab(index);
                rebuildControls();
            }).bounds(x + TAB_WIDTH - 20, 0, 20, TAB_HEIGHT).build());

            x += TAB_WIDTH;
        }

        Button rightButton = addRenderableWidget(Button.builder(Component.literal(">"), button -> {
            // maxOffset is captured when the button is built; each click rebuilds the controls, so
            // it is recomputed before the next click.
            this.tabScrollOffset = Math.min(maxOffset, this.tabScrollOffset + 1);
            rebuildControls();
        }).bounds(this.width - 22, 0, 20, TAB_HEIGHT).build());
        rightButton.active = this.tabScrollOffset < maxOffset;
    }

    /**
     * Half-open bounds: the right and bottom edges are outside the area, which matches page pixels
     * 0 to width - 41.
     */
    private boolean isInBrowserArea(double mouseX, double mouseY) {
        return mouseX >= LEFT_INSET
            && mouseX < this.width - RIGHT_INSET
            && mouseY >= TOP_INSET
            && mouseY < this.height - BOTTOM_INSET;
    }

    private int browserMouseX(double guiX) {
        // Subtracts the left inset and clamps to the page's pixel range; on a 480-wide screen x =
        // 10 gives 0 and x = 470 gives 439.
        return Math.max(0, Math.min((int) Math.round(guiX - LEFT_INSET), this.width - LEFT_INSET - RIGHT_INSET - 1));
    }

    private int browserMouseY(double guiY) {
        // Same for the vertical axis; on a 270-high screen y = 300 gives min(260, 209) = 209.
        return Math.max(0, Math.min((int) Math.round(guiY - TOP_INSET), this.height - TOP_INSET - BOTTOM_INSET - 1));
    }
}
