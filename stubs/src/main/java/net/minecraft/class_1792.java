// Stand-in for the game's item; not the game's code.
package net.minecraft;

public class class_1792 {
}
