// Stand-in for the game's input utilities: the kinds of key code. Not the game's code.
package net.minecraft;

public final class class_3675 {
    private class_3675() {}

    public enum class_307 {
        /**
         * Only the keyboard kind here; the game also has scan-code and mouse kinds.
         */
        field_1668 // a keyboard key code
    }
}
