// Stand-in for the game's abilities packet; not the game's code.
package net.minecraft;

public record class_2842(boolean flying) implements class_2596 {
    public class_2842(class_1656 abilities) {
        this(abilities.field_7479);
    }
}
