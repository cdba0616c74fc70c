// Stand-in for the game's crosshair hit result; not the game's code.
package net.minecraft;

public abstract class class_239 {
    public abstract class_240 method_17783();

    /**
     * There is no entity type here, unlike the game's.
     */
    public enum class_240 {
        field_1333, // miss
        field_1332 // block
    }
}
