// Stand-in for the game's NBT compound, over adventure-nbt's. Not the game's code.
package net.minecraft;

import net.kyori.adventure.nbt.CompoundBinaryTag;

public class class_2487 {
    private final CompoundBinaryTag tag;

    class_2487(CompoundBinaryTag tag) {
        this.tag = tag;
    }

    /** The list under key, or an empty one. */
    public class_2499 method_68569(String key) {
        return new class_2499(tag.getList(key));
    }

    public String method_68564(String key, String fallback) {
        return tag.getString(key, fallback);
    }

    public int method_68083(String key, int fallback) {
        return tag.getInt(key, fallback);
    }
}
