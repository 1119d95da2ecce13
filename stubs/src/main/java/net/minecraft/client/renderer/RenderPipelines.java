// Stand-in for the game's render pipelines; the stand-in game draws textures as flat rectangles, so a
// pipeline is only a name.
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public static final Object GUI_TEXTURED = "gui_textured";
}
