/*
 * Client entry point that creates the one BrowserManager, tries to start MCEF if it is not running
 * yet, initializes the manager and hooks it to the end of each client tick, to client shutdown and
 * to disconnect. Other classes reach the manager through the static instance, which stays null
 * until onInitializeClient has run.
 */
package com.evlavan.minechromium.client;

import com.cinemamod.mcef.MCEF;
import com.evlavan.minechromium.MineChromium;
import com.evlavan.minechromium.client.browser.BrowserManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

public final class MineChromiumClient implements ClientModInitializer {
    private static MineChromiumClient instance;
    private BrowserManager browserManager;

    public static MineChromiumClient getInstance() {
        return instance;
    }

    public BrowserManager getBrowserManager() {
        return browserManager;
    }

    @Override
    public void onInitializeClient() {
        // Set first, so any code that calls getInstance from here on gets this object.
        instance = this;
        browserManager = new BrowserManager();

        // A failure is only logged; the manager is still initialized and its event hooks are still
        // registered.
        if (!MCEF.isInitialized()) {
            try {
                MCEF.initialize();
            } catch (Throwable throwable) {
                MineChromium.LOGGER.warn("Failed to initialize MCEF early", throwable);
            }
        }

        browserManager.initialize();

        ClientTickEvents.END_CLIENT_TICK.register(browserManager::onEndTick);
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> browserManager.shutdown());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> browserManager.pauseAllMedia());

        MineChromium.LOGGER.info("MineChromium client initialized");
    }
}
