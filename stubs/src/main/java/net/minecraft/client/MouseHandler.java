// Stand-in for the game's mouse handler: the cursor in window pixels, from GLFW's cursor callback.
package net.minecraft.client;

public final class MouseHandler {
    double xpos;
    double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }
}
