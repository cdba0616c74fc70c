// Stand-in for the game's NBT list, over adventure-nbt's. Not the game's code.
package net.minecraft;

import net.kyori.adventure.nbt.ListBinaryTag;

public class class_2499 {
    private final ListBinaryTag list;

    class_2499(ListBinaryTag list) {
        this.list = list;
    }

    public int size() {
        return list.size();
    }

    /** The int at i, or the fallback. */
    public int method_68576(int i, int fallback) {
        return i < list.size() ? list.getInt(i, fallback) : fallback;
    }

    /** The compound at i, or an empty one. */
    public class_2487 method_68582(int i) {
        return new class_2487(list.getCompound(i));
    }
}
