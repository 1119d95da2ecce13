// Stand-in for the game's font: a small system font that the stand-in game draws text with.
package net.minecraft.client.gui;

public final class Font {
    final java.awt.Font awtFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
}
