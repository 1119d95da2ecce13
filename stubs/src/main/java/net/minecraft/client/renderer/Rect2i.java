// Stand-in for the game's integer rectangle.
package net.minecraft.client.renderer;

public record Rect2i(int x, int y, int width, int height) {
}
