// Stand-in for Fabric API's mouse events of a screen: the stand-in game asks these listeners before the
// screen's own mouseScrolled, and skips the screen when one says no.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenMouseEvents {
    public static Event<AllowMouseScroll> allowMouseScroll(Screen screen) {
        return ScreenEvents.of(screen, AllowMouseScroll.class, listeners -> (scrolled, mouseX, mouseY, horizontalAmount, verticalAmount) ->
            listeners.stream().allMatch(listener -> listener.allowMouseScroll(scrolled, mouseX, mouseY, horizontalAmount, verticalAmount)));
    }

    public interface AllowMouseScroll {
        boolean allowMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
