// Stand-in for the game's selected hotbar slot packet; not the game's code.
package net.minecraft;

public record class_2868(int slot) implements class_2596 {}
