/*
 * Counts runs of JEI's screen-properties updater while calling the mixin's private draw hook
 * directly. It checks that the hook asks for an update only when the overlay's exclusion box
 * differs from the last one seen, including when the box goes away.
 */
package com.evlavan.minechromium.mixin;

import static com.evlavan.minechromium.TestGame.MANAGER;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evlavan.minechromium.TestGame;

import java.lang.reflect.Method;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

/** The stand-in game applies no mixins, so a subclass of the mixin plays JEI's overlay. */
class IngredientListOverlayMixinTest {
    /**
     * JUnit makes a new instance for each test, so the count starts at 0.
     */
    private int updates;

    private final IngredientListOverlayMixin overlay = new IngredientListOverlayMixin() {
        @Override
        public mezz.jei.gui.overlay.IScreenPropertiesUpdater getScreenPropertiesUpdater() {
            return () -> updates++;
        }
    };

    private void drawScreen() throws Exception {
        // The hook is private, so it is found by its exact name and parameter types and opened
        // with setAccessible.
        Method method = IngredientListOverlayMixin.class.getDeclaredMethod("minechromium$refreshJeiLayout",
            net.minecraft.client.Minecraft.class, net.minecraft.client.gui.GuiGraphicsExtractor.class, int.class, int.class, float.class,
            org.spongepowered.asm.mixin.injection.callback.CallbackInfo.class);
        method.setAccessible(true);
        // Only the game is real here; the hook is expected to need no graphics or callback info.
        method.invoke(overlay, TestGame.GAME, null, 0, 0, 0.0F, null);
    }

    @Test
    void jeiRefreshesOnlyWhenTheOverlayBoxChanges() throws Exception {
        TestGame.reset();
        MANAGER.createTab("example.org", true);
        // The overlay box is an exclusion area only on container screens.
        TestGame.GAME.setScreenAndShow(new AbstractContainerScreen<Object>(Component.literal("Chest")) {
        });
        drawScreen();
        drawScreen();
        assertEquals(1, updates, "a box, then the same box rebuilt");
        MANAGER.getOverlay().width = 200;
        drawScreen();
        assertEquals(2, updates, "a resized box");
        MANAGER.getOverlay().visible = false;
        drawScreen();
        drawScreen();
        assertEquals(3, updates, "the box gone, then still gone");
    }
}
