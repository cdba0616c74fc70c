// Stand-in for the game's block state; not the game's code.
package net.minecraft;

public class class_2680 {
    private final class_2248 block;
    private final boolean air;

    class_2680(class_2248 block, boolean air) {
        this.block = block;
        this.air = air;
    }

    public class_2248 method_26204() {
        return block;
    }

    /** Is air. */
    public boolean method_26215() {
        return air;
    }
}
