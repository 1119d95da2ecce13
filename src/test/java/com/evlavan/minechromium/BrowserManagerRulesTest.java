/*
 * Checks rules of the browser manager directly on the shared game from TestGame. The rules are how
 * typed text becomes a URL, how a tab's title comes from its URL, where the active index goes as
 * tabs open and close, what page size the overlay box asks for, how the box is held in the window,
 * and how overlay points map to page pixels.
 */
package com.evlavan.minechromium;

import static com.evlavan.minechromium.TestGame.GAME;
import static com.evlavan.minechromium.TestGame.MANAGER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.evlavan.minechromium.client.browser.BrowserManager;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the browser manager's jobs rest on. */
class BrowserManagerRulesTest {
    /**
     * Taken once per test instance. It stays the live overlay because TestGame.reset copies the
     * defaults into this same object rather than replacing it.
     */
    private final BrowserManager.OverlayState overlay = MANAGER.getOverlay();

    @BeforeEach
    void reset() {
        TestGame.reset();
    }

    @Test
    void addressesAreNormalized() {
        assertEquals("http://a.example/x", MANAGER.normalizeAddress(" http://a.example/x "));
        assertEquals("https://example.org/path", MANAGER.normalizeAddress("example.org/path"));
        assertEquals("https://127.0.0.1 and more", MANAGER.normalizeAddress("127.0.0.1 and more"));
        assertEquals("https://localhost:8080", MANAGER.normalizeAddress("localhost:8080"));
        assertEquals("https://www.google.com/search?q=what+is+a.b%3F", MANAGER.normalizeAddress("what is a.b?"));
        assertEquals("https://www.google.com", MANAGER.normalizeAddress("  "));
    }

    @Test
    void tabTitlesAreTheHost() {
        assertEquals("example.com", BrowserManager.deriveTabTitle("https://www.Example.com:8080/path"));
        assertEquals("host", BrowserManager.deriveTabTitle("http://host/a"));
        for (String url : new String[] {null, "", "about:blank", "https://www."}) {
            assertEquals("New Tab", BrowserManager.deriveTabTitle(url));
        }
    }

    @Test
    void activeIndexFollowsTabsAsTheyOpenAndClose() {
        MANAGER.createTab("a.example", false);
        MANAGER.createTab("b.example", false);
        assertEquals(0, MANAGER.getActiveTabIndex(), "the first tab is active even unasked");
        MANAGER.createTab("c.example", false);
        MANAGER.createTab("d.example", false);
        MANAGER.setActiveTabIndex(2);
        // An index past the last tab is expected to change nothing, since c is still active below.
        MANAGER.setActiveTabIndex(9);
        // This is the active browser's live call list, kept so that after the next close the test
        // can check that c's browser got no close.
        List<String> calls = TestGame.calls();
        MANAGER.closeTab(0);
        assertEquals("https://c.example", MANAGER.getActiveTab().currentUrl(), "closing a tab left of the active one");
        assertNotEquals("close", calls.get(calls.size() - 1));
        MANAGER.closeTab(1);
        assertEquals("https://d.example", MANAGER.getActiveTab().currentUrl(), "the tab that slid into its slot");
        MANAGER.closeTab(1);
        assertEquals("https://b.example", MANAGER.getActiveTab().currentUrl(), "the new last tab");
        MANAGER.closeTab(5);
        MANAGER.closeTab(0);
        assertEquals(List.of(), MANAGER.getTabs());
        assertEquals(-1, MANAGER.getActiveTabIndex());
    }

    private String pageSizeFor(int width, int height) {
        overlay.width = width;
        overlay.height = height;
        MANAGER.markOverlayResolutionDirty();
        GAME.render();
        return TestGame.lastCall();
    }

    @Test
    void pageTakesTheBoxAspectWithinFullHd() {
        MANAGER.createTab("example.org", true);
        // The expected sizes fit a page area 4 GUI pixels smaller than the box each way, scaled up
        // until one side meets 1920x1080. 300x100 leaves 296x96, so 1920 wide by 1920*96/296≈623.
        // 120x150 leaves 116x146, so 1080 high by 1080*116/146≈858. 196x112 leaves 192x108, which
        // is exactly 16:9.
        assertEquals("resize 1920x623", pageSizeFor(300, 100));
        assertEquals("resize 858x1080", pageSizeFor(120, 150));
        assertEquals("resize 1920x1080", pageSizeFor(196, 112));
    }

    @Test
    void boxIsClampedToTheWindow() {
        overlay.x = 400;
        overlay.y = 300;
        overlay.width = 100;
        overlay.height = 50;
        overlay.clampToWindow(GAME);
        // On the 427x240 GUI window the corner is pulled in by the size given, 427-100=327 and
        // 240-50=190, and the size then rises to at least 120x80.
        assertEquals(List.of(327, 190, 120, 80), List.of(overlay.x, overlay.y, overlay.width, overlay.height));
        overlay.width = 1000;
        overlay.height = 500;
        overlay.clampToWindow(GAME);
        assertEquals(List.of(0, 0, 427, 240), List.of(overlay.x, overlay.y, overlay.width, overlay.height));
    }

    @Test
    void overlayPointsMapToPagePixels() {
        MANAGER.createTab("example.org", true);
        MANAGER.handleOverlayScroll(118, 91, 1);
        assertEquals("mouse wheel 730,540 by 1.0", TestGame.lastCall());
        MANAGER.handleOverlayScroll(283, 166, 1);
        assertEquals("mouse wheel 1913,1073 by 1.0", TestGame.lastCall(), "the far edge stays on the page");
        // x=284 lies outside the box, so nothing is sent and the call reports false.
        assertFalse(MANAGER.handleOverlayScroll(284, 100, 1));
        overlay.visible = false;
        assertFalse(MANAGER.handleOverlayScroll(118, 91, 1));
    }
}
