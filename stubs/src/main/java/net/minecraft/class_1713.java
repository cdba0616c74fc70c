// Stand-in for the game's slot actions; not the game's code.
package net.minecraft;

/**
 * The game has more slot actions than these three.
 */
public enum class_1713 {
    field_7790, // pick up
    field_7794, // quick move
    field_7791 // swap with a hotbar slot
}
