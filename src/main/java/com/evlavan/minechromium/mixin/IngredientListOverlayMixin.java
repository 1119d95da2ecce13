/*
 * Runs at the start of each JEI ingredient-list draw and compares the browser overlay's JEI
 * exclusion rectangle with the one seen on the previous draw, asking JEI to rebuild its screen
 * properties only when they differ. Null is treated as a real value, so the rectangle appearing or
 * disappearing also triggers a refresh.
 */
package com.evlavan.minechromium.mixin;

import com.evlavan.minechromium.client.MineChromiumClient;
import com.evlavan.minechromium.client.browser.BrowserManager;

import mezz.jei.gui.overlay.IScreenPropertiesUpdater;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forces JEI to refresh its screen properties whenever the browser overlay's
 * JEI exclusion rect changes.
 */
@Mixin(targets = "mezz.jei.gui.overlay.IngredientListOverlay", remap = false)
abstract class IngredientListOverlayMixin {

    /**
     * Starts null, so a first draw with no exclusion area causes no refresh.
     */
    @Unique
    private BrowserManager.OverlayRect minechromium$lastOverlayRect;

    @Shadow
    public abstract IScreenPropertiesUpdater getScreenPropertiesUpdater();

    @Inject(method = "drawScreen", at = @At("HEAD"))
    private void minechromium$refreshJeiLayout(Minecraft minecraft, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        var currentRect = minechromium$getOverlayRect();
        if (!minechromium$sameRect(currentRect, minechromium$lastOverlayRect)) {
            getScreenPropertiesUpdater().forceUpdate();
            // Stored only after the forced update, so a changed rect is acted on once.
            minechromium$lastOverlayRect = currentRect;
        }
    }

    @Unique
    private BrowserManager.OverlayRect minechromium$getOverlayRect() {
        var client = MineChromiumClient.getInstance();
        // When the client or manager is not yet available, this counts as no exclusion area.
        if (client == null || client.getBrowserManager() == null) {
            return null;
        }
        return client.getBrowserManager().getJeiExclusionArea();
    }

    @Unique
    private boolean minechromium$sameRect(BrowserManager.OverlayRect a, BrowserManager.OverlayRect b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Compares bounds rather than identity, so a new rect object with equal bounds does not
        // trigger a refresh.
        return a.x() == b.x() && a.y() == b.y() && a.width() == b.width() && a.height() == b.height();
    }
}
