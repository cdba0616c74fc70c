// Stand-in for the game window: its scaled size only. Not the game's code.
package net.minecraft;

public class class_1041 {
    private final int width;
    final int height;

    class_1041(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Scaled width. */
    public int method_4486() {
        return width;
    }
}
