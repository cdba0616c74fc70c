// Stand-in for the game's network packet; not the game's code.
package net.minecraft;

public interface class_2596 {
}
