// Stand-in for the game's block item; not the game's code.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    class_1747(class_2248 block) {
        super(class_1799.MAX);
        this.block = block;
    }

    public class_2248 method_7711() {
        return block;
    }
}
