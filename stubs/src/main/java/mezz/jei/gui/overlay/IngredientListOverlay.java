// Stand-in for JEI's ingredient list overlay and the part of JEI that loads plugins: keeps the screen
// handlers that plugins register; on a container screen it asks them for extra areas when the screen
// opens and on forceUpdate, and logs them. drawScreen runs each frame on container screens and draws
// no ingredients.
package mezz.jei.gui.overlay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngredientListOverlay {
    private static final Logger LOGGER = LoggerFactory.getLogger("JEI");
    public static IngredientListOverlay instance;

    private final Map<Class<?>, IGuiContainerHandler<?>> handlers = new LinkedHashMap<>();
    private AbstractContainerScreen<?> screen;
    public List<Rect2i> extraAreas = List.of();

    public static void start(List<IModPlugin> plugins) {
        IngredientListOverlay overlay = new IngredientListOverlay();
        instance = overlay;
        for (IModPlugin plugin : plugins) {
            plugin.registerGuiHandlers(new IGuiHandlerRegistration() {
                @Override
                public <T extends AbstractContainerScreen<?>> void addGenericGuiContainerHandler(Class<? extends T> guiClass, IGuiContainerHandler<?> guiHandler) {
                    overlay.handlers.put(guiClass, guiHandler);
                }
            });
            LOGGER.info("Registered JEI plugin {}", plugin.getPluginUid());
        }
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            overlay.screen = screen instanceof AbstractContainerScreen<?> containerScreen ? containerScreen : null;
            if (overlay.screen != null) {
                overlay.getScreenPropertiesUpdater().forceUpdate();
                ScreenEvents.afterBackground(screen).register((drawn, graphics, mouseX, mouseY, tickDelta) -> overlay.drawScreen(client, graphics, mouseX, mouseY, tickDelta));
            }
        });
    }

    /**
     * Draws nothing here; JEI's overlay draws its ingredient list on this call.
     */
    public void drawScreen(Minecraft minecraft, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public IScreenPropertiesUpdater getScreenPropertiesUpdater() {
        return () -> {
            if (screen == null) {
                return;
            }
            List<Rect2i> areas = new ArrayList<>();
            handlers.forEach((guiClass, handler) -> {
                if (guiClass.isInstance(screen)) {
                    areas.addAll(((IGuiContainerHandler) handler).getGuiExtraAreas(screen));
                }
            });
            extraAreas = areas;
            LOGGER.info("Extra areas on {}: {}", screen.getClass().getName(), areas);
        };
    }
}
