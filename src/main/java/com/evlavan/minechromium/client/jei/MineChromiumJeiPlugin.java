/*
 * JEI plugin that reports the browser overlay's area to JEI as an extra GUI area on container
 * screens, so JEI can keep its own widgets out of it. If the client instance, its manager or the
 * exclusion area is missing, the handler reports no areas and JEI lays out as usual.
 */
package com.evlavan.minechromium.client.jei;

import com.evlavan.minechromium.MineChromium;
import com.evlavan.minechromium.client.MineChromiumClient;
import com.evlavan.minechromium.client.browser.BrowserManager;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.Identifier;

@JeiPlugin
public final class MineChromiumJeiPlugin implements IModPlugin {
    private static final Identifier PLUGIN_UID = MineChromium.id("jei_plugin");

    @Override
    public Identifier getPluginUid() {
        return PLUGIN_UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGenericGuiContainerHandler(AbstractContainerScreen.class, new BrowserOverlayGuiHandler());
    }

    /**
     * Registered for the generic AbstractContainerScreen class, so it applies to every container
     * screen subclass and not to one screen type.
     */
    private static final class BrowserOverlayGuiHandler implements IGuiContainerHandler<AbstractContainerScreen<?>> {
        @Override
        public List<Rect2i> getGuiExtraAreas(AbstractContainerScreen<?> containerScreen) {
            MineChromiumClient client = MineChromiumClient.getInstance();
            if (client == null || client.getBrowserManager() == null) {
                return List.of();
            }

            BrowserManager.OverlayRect exclusionArea = client.getBrowserManager().getJeiExclusionArea();
            if (exclusionArea == null) {
                return List.of();
            }

            // Copies the overlay rectangle field by field into JEI's Rect2i, so a fresh
            // single-element list is built on each call.
            return List.of(new Rect2i(
                exclusionArea.x(),
                exclusionArea.y(),
                exclusionArea.width(),
                exclusionArea.height()
            ));
        }
    }
}
