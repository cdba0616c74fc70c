// Stand-in for the player's inventory: 36 slots, 0-8 the hotbar; not the game's code.
package net.minecraft;

import java.util.List;

public class class_1661 {
    /**
     * Only the 36 main slots, without the game's armour and offhand slots.
     */
    final class_1799[] stacks = class_1735.emptyContainer(36);
    final List<class_1735> slots = class_1735.over(stacks, 0, 36);
    private int selected;

    public int method_5439() {
        return stacks.length;
    }

    public class_1799 method_5438(int slot) {
        return stacks[slot];
    }

    /** The selected hotbar slot. */
    public int method_67532() {
        return selected;
    }

    public void method_61496(int slot) {
        selected = slot;
    }
}
