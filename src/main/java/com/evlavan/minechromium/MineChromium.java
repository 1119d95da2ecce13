/*
 * Common-side entry point: on initialization it only logs, and it supplies the shared mod id, the
 * logger and a helper that builds identifiers in that namespace.
 */
package com.evlavan.minechromium;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MineChromium implements ModInitializer {
    public static final String MOD_ID = "minechromium";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Initializing MineChromium");
    }

    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
