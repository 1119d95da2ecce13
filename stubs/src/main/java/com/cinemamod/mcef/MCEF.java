// Stand-in for MCEF, the embedded Chromium, which is not rebuilt: its browsers load and render no page.
package com.cinemamod.mcef;

import org.slf4j.LoggerFactory;

public final class MCEF {
    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void initialize() {
        initialized = true;
        LoggerFactory.getLogger("MCEF").info("MCEF stand-in initialized: pages are not loaded or rendered");
    }

    /**
     * Ignores transparent, which MCEF passes on to the browser.
     */
    public static MCEFBrowser createBrowser(String url, boolean transparent) {
        return new MCEFBrowser(url);
    }
}
