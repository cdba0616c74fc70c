// Stand-in for the player's abilities; not the game's code.
package net.minecraft;

public class class_1656 {
    /** Flying. */
    public boolean field_7479;
}
