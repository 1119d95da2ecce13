// Stand-in for the game's container screens (inventories); the stand-in game opens one on E. Its
// panel is drawn as part of the background.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractContainerScreen<T> extends Screen {
    /**
     * Takes no menu; draws no slots or items.
     */
    protected AbstractContainerScreen(Component title) {
        super(title);
    }

    @Override
    protected void extractBackground(GuiGraphicsExtractor graphics) {
        super.extractBackground(graphics);
        graphics.fill(width / 2 - 88, height / 2 - 83, width / 2 + 88, height / 2 + 83, 0xFFC6C6C6);
        graphics.centeredText(font, title, width / 2, height / 2 - 77, 0xFF404040);
    }
}
