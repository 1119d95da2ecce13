// Stand-in for an MCEF browser: loads and renders no page. It keeps its URL with a back/forward
// history, its size and focus, and logs every call it gets, one line each. Its texture is a blank
// placeholder, ready once it has a URL.
package com.cinemamod.mcef;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MCEFBrowser {
    private static final Logger LOGGER = LoggerFactory.getLogger("MCEF");
    private static int created;

    private final int id = ++created;
    private final List<String> history = new ArrayList<>();
    private int historyIndex = -1;
    private int width;
    private int height;
    private boolean focused;
    /** Every call this browser got, in order, as logged. */
    public final List<String> calls = new ArrayList<>();

    MCEFBrowser(String url) {
        log("create " + url);
        navigate(url);
    }

    public void loadURL(String url) {
        log("load " + url);
        navigate(url);
    }

    public String getURL() {
        return historyIndex < 0 ? "" : history.get(historyIndex);
    }

    public void goBack() {
        historyIndex = Math.max(0, historyIndex - 1);
        log("back to " + getURL());
    }

    public void goForward() {
        historyIndex = Math.min(history.size() - 1, historyIndex + 1);
        log("forward to " + getURL());
    }

    public void reload() {
        log("reload " + getURL());
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        log("resize " + width + "x" + height);
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
        log("focus " + focused);
    }

    /**
     * The listener is dropped here, so no cursor change is ever reported. MCEF's browser keeps it
     * and calls it with the page's cursor type when that changes.
     */
    public void setCursorChangeListener(IntConsumer listener) {
    }

    public boolean isTextureReady() {
        return !getURL().isEmpty();
    }

    public Identifier getTextureIdentifier() {
        return Identifier.fromNamespaceAndPath("mcef", "browser/" + id);
    }

    public void executeJavaScript(String script, String url, int line) {
        log("script " + script);
    }

    public void close() {
        log("close");
    }

    public void sendMousePress(int x, int y, int button) {
        log("mouse press " + x + "," + y + " button " + button);
    }

    public void sendMouseRelease(int x, int y, int button) {
        log("mouse release " + x + "," + y + " button " + button);
    }

    public void sendMouseMove(int x, int y) {
        log("mouse move " + x + "," + y);
    }

    public void sendMouseWheel(int x, int y, double amount, int modifiers) {
        log("mouse wheel " + x + "," + y + " by " + amount);
    }

    public void sendKeyPress(int keyCode, long scanCode, int modifiers) {
        log("key press " + keyCode + " modifiers " + modifiers);
    }

    public void sendKeyRelease(int keyCode, long scanCode, int modifiers) {
        log("key release " + keyCode + " modifiers " + modifiers);
    }

    public void sendKeyTyped(char character, int modifiers) {
        log("key typed " + character);
    }

    private void navigate(String url) {
        history.subList(historyIndex + 1, history.size()).clear();
        history.add(url);
        historyIndex++;
    }

    private void log(String call) {
        calls.add(call);
        LOGGER.info("Browser {} ({}x{}, focus {}): {}", id, width, height, focused, call);
    }
}
