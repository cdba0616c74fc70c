// Stand-in for the game's player command packet (sprint, elytra); not the game's code.
package net.minecraft;

public record class_2848(class_2849 mode) implements class_2596 {
    /**
     * The player is ignored here; the game sends its id.
     */
    public class_2848(class_746 player, class_2849 mode) {
        this(mode);
    }

    public enum class_2849 {
        field_12981, // start sprinting
        field_12985, // stop sprinting
        field_12982 // start flying with an elytra
    }
}
