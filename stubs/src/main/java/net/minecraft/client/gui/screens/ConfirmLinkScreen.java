// Stand-in for the game's screen that asks before opening a chat link; it keeps the link in a String
// field of its own.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final String url;

    /**
     * No open, copy or cancel buttons here.
     */
    public ConfirmLinkScreen(String url) {
        super(Component.literal("Do you want to open this link?"));
        this.url = url;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 70, 0xFFFFFFFF);
        graphics.centeredText(font, Component.literal(url), width / 2, 90, 0xFFA0A0FF);
    }
}
