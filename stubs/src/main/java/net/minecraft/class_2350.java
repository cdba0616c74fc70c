// Stand-in for the game's six directions; not the game's code.
package net.minecraft;

public enum class_2350 {
    field_11033(0, -1, 0), // down
    field_11036(0, 1, 0), // up
    field_11043(0, 0, -1), // north
    field_11035(0, 0, 1), // south
    field_11039(-1, 0, 0), // west
    field_11034(1, 0, 0); // east

    final int dx, dy, dz;

    class_2350(int dx, int dy, int dz) {
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    /** The opposite direction: the constants stand in pairs. */
    public class_2350 method_10153() {
        return values()[ordinal() ^ 1];
    }
}
