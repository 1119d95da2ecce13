// Stand-in for the game's platform helper: the desktop browser is not started, the URI is logged.
package net.minecraft.util;

import java.net.URI;

import org.slf4j.LoggerFactory;

public final class Util {
    public static OS getPlatform() {
        // Always LINUX, host ignored.
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        public void openUri(URI uri) {
            LoggerFactory.getLogger("Minecraft").info("Opening in the desktop browser: {}", uri);
        }
    }
}
