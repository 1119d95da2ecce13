// Stand-in for Fabric API's HUD element registry: the stand-in game draws the elements first in each frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    public static final List<HudElement> ELEMENTS = new ArrayList<>();

    /** The stand-in HUD has no vanilla elements, so each element goes after the last one attached. */
    public static void attachElementAfter(Identifier before, Identifier id, HudElement element) {
        ELEMENTS.add(element);
    }

    public interface HudElement {
        void extractRenderState(GuiGraphicsExtractor graphics, Object deltaTracker);
    }
}
