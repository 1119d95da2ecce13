// Stand-in for Fabric API's screen events: global init events and events of each screen, which the
// stand-in game starts empty whenever it shows the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/**
 * Only init, remove and after-background events exist here, while Fabric's class also offers
 * before and after render and tick events of each screen.
 */
public final class ScreenEvents {
    public static final Event<BeforeInit> BEFORE_INIT = new Event<>(listeners -> (client, screen, width, height) -> listeners.forEach(listener -> listener.beforeInit(client, screen, width, height)));
    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, width, height) -> listeners.forEach(listener -> listener.afterInit(client, screen, width, height)));

    public static Event<Remove> remove(Screen screen) {
        return of(screen, Remove.class, listeners -> removed -> listeners.forEach(listener -> listener.onRemove(removed)));
    }

    public static Event<AfterBackground> afterBackground(Screen screen) {
        return of(screen, AfterBackground.class, listeners -> (drawn, graphics, mouseX, mouseY, tickDelta) -> listeners.forEach(listener -> listener.afterBackground(drawn, graphics, mouseX, mouseY, tickDelta)));
    }

    @SuppressWarnings("unchecked")
    static <T> Event<T> of(Screen screen, Class<T> type, Function<List<T>, T> invokerFactory) {
        return (Event<T>) screen.screenEvents.computeIfAbsent(type, key -> new Event<>(invokerFactory));
    }

    public interface BeforeInit {
        void beforeInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    public interface Remove {
        void onRemove(Screen screen);
    }

    public interface AfterBackground {
        void afterBackground(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}
