// Stand-in for the game's render tick counter, handed to HUD callbacks. Not the game's code.
package net.minecraft;

/**
 * Has no methods here; the game's tick counter gives the frame's tick progress.
 */
public interface class_9779 {
}
