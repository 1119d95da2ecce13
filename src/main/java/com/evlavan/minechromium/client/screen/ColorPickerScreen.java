/*
 * Edits the overlay border color with four 0–255 channel sliders and a preview box, then returns
 * to the screen it was opened from. The channels start from the overlay's current ARGB border
 * color; Apply packs them back into that field, and Cancel leaves it unchanged. A left press on a
 * slider marks it as dragged and sets its value, and drags keep updating the marked channel until
 * any release clears the marks.
 */
package com.evlavan.minechromium.client.screen;

import com.evlavan.minechromium.client.MineChromiumClient;
import com.evlavan.minechromium.client.browser.BrowserManager;

import java.awt.Color;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

public final class ColorPickerScreen extends Screen {
    private final Screen parent;
    /**
     * Shared overlay state from the manager; Apply writes borderColor into this object directly.
     */
    private final BrowserManager.OverlayState overlay;

    private int red;
    private int green;
    private int blue;
    private int alpha;

    private boolean dragRed;
    private boolean dragGreen;
    private boolean dragBlue;
    private boolean dragAlpha;

    public ColorPickerScreen(Screen parent) {
        super(Component.translatable("screen.minechromium.color_picker"));
        this.parent = parent;
        this.overlay = MineChromiumClient.getInstance().getBrowserManager().getOverlay();
        // The true flag makes Color read the top byte as alpha; without it alpha would always
        // start at 255.
        Color color = new Color(this.overlay.borderColor, true);
        this.red = color.getRed();
        this.green = color.getGreen();
        this.blue = color.getBlue();
        this.alpha = color.getAlpha();
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int centerY = this.height / 2;

        addRenderableWidget(Button.builder(Component.translatable("button.minechromium.apply"), button -> {
            this.overlay.borderColor = new Color(this.red, this.green, this.blue, this.alpha).getRGB();
            this.minecraft.setScreenAndShow(this.parent);
        }).bounds(centerX - 102, centerY + 74, 100, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("button.minechromium.cancel"), button -> this.minecraft.setScreenAndShow(this.parent))
            .bounds(centerX + 2, centerY + 74, 100, 20)
            .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int centerY = this.height / 2;
        // Packs the channels as ARGB, the layout borderColor uses; for example red 255 with alpha
        // 128 gives 0x80FF0000.
        int preview = new Color(this.red, this.green, this.blue, this.alpha).getRGB();

        graphics.centeredText(this.font, this.title, centerX, centerY - 90, 0xFFFFFFFF);
        graphics.fill(centerX - 40, centerY - 68, centerX + 40, centerY - 28, preview);
        graphics.outline(centerX - 40, centerY - 68, 80, 40, 0xFFFFFFFF);

        // Slider rows are 18 pixels apart, starting 8 above the center, and mouseClicked tests the
        // same y values, so both places must change together.
        drawSlider(graphics, centerX, centerY - 8, this.red, 0xFF0000, "R");
        drawSlider(graphics, centerX, centerY + 10, this.green, 0x00FF00, "G");
        drawSlider(graphics, centerX, centerY + 28, this.blue, 0x0000FF, "B");
        drawSlider(graphics, centerX, centerY + 46, this.alpha, 0xFFFFFF, "A");
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        if (super.mouseClicked(event, isDoubleClick)) {
            return true;
        }

        if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return false;
        }

        int centerX = this.width / 2;
        // Rows are 10 high and 18 apart, so one click can mark at most one slider.
        this.dragRed = isInsideSlider(event.x(), event.y(), centerX, this.height / 2 - 8);
        this.dragGreen = isInsideSlider(event.x(), event.y(), centerX, this.height / 2 + 10);
        this.dragBlue = isInsideSlider(event.x(), event.y(), centerX, this.height / 2 + 28);
        this.dragAlpha = isInsideSlider(event.x(), event.y(), centerX, this.height / 2 + 46);
        // Also called when no slider was hit, in which case no channel changes.
        applySliderUpdates(event.x(), centerX);
        return this.dragRed || this.dragGreen || this.dragBlue || this.dragAlpha;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (super.mouseDragged(event, dragX, dragY)) {
            return true;
        }

        if (!this.dragRed && !this.dragGreen && !this.dragBlue && !this.dragAlpha) {
            return false;
        }

        applySliderUpdates(event.x(), this.width / 2);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends all drags, even one that a widget then handles.
        this.dragRed = false;
        this.dragGreen = false;
        this.dragBlue = false;
        this.dragAlpha = false;
        return super.mouseReleased(event);
    }

    private void drawSlider(GuiGraphicsExtractor graphics, int centerX, int y, int value, int baseColor, String label) {
        graphics.text(this.font, label, centerX - 110, y + 1, 0xFFFFFFFF);

        // The strip is 200 one-pixel columns; column i shows the channel at round(i / 199 * 255),
        // so column 0 is 0 and column 199 is 255, while the other channels keep their current
        // values.
        for (int i = 0; i < 200; i++) {
            int channel = Math.round((i / 199.0F) * 255.0F);
            int color = switch (label) {
                case "R" -> new Color(channel, this.green, this.blue).getRGB();
                case "G" -> new Color(this.red, channel, this.blue).getRGB();
                case "B" -> new Color(this.red, this.green, channel).getRGB();
                // The alpha slider's white base makes its strip white.
                default -> new Color(this.red, this.green, this.blue, channel).getRGB() | baseColor;
            };
            graphics.fill(centerX - 100 + i, y, centerX - 99 + i, y + 10, color);
        }

        // Maps the value onto the 200-pixel span; value 128 gives round(128 / 255 * 200) = 100,
        // which puts the handle at centerX.
        int handleX = centerX - 100 + Math.round((value / 255.0F) * 200.0F);
        graphics.fill(handleX - 1, y - 2, handleX + 1, y + 12, 0xFFFFFFFF);
    }

    private boolean isInsideSlider(double mouseX, double mouseY, int centerX, int sliderY) {
        return mouseX >= centerX - 100
            && mouseX <= centerX + 100
            && mouseY >= sliderY
            && mouseY <= sliderY + 10;
    }

    private void applySliderUpdates(double mouseX, int centerX) {
        // Maps x across the 200-pixel strip to 0–255 and clamps it; x = centerX gives round(100 /
        // 200 * 255) = round(127.5) = 128, and any x left of the strip gives 0.
        int value = Mth.clamp((int) Math.round(((mouseX - (centerX - 100)) / 200.0D) * 255.0D), 0, 255);
        // Every marked channel takes the same value; a single click marks at most one.
        if (this.dragRed) {
            this.red = value;
        }
        if (this.dragGreen) {
            this.green = value;
        }
        if (this.dragBlue) {
            this.blue = value;
        }
        if (this.dragAlpha) {
            this.alpha = value;
        }
    }
}
