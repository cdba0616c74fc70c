// Stand-in for the game's text renderer: a fixed 6 px a character. Not the game's code.
package net.minecraft;

public class class_327 {
    public int method_1727(String text) {
        return text.length() * 6;
    }
}
