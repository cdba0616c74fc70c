// Stand-in for the game's block hit result; not the game's code.
package net.minecraft;

public class class_3965 extends class_239 {
    final class_243 pos;
    final class_2350 side;
    private final class_2338 blockPos;

    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean inside) {
        // The inside flag is dropped here; the game keeps it on the hit.
        this.pos = pos;
        this.side = side;
        this.blockPos = blockPos;
    }

    @Override
    public class_240 method_17783() {
        return class_240.field_1332;
    }

    public class_2338 method_17777() {
        return blockPos;
    }
}
