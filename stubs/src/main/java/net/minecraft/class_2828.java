// Stand-in for the game's player move packets; not the game's code.
package net.minecraft;

public final class class_2828 {
    private class_2828() {}

    /** Position, look and on-ground. */
    public record class_2830(double x, double y, double z, float yaw, float pitch, boolean onGround,
            boolean horizontalCollision) implements class_2596 {}

    /** Position and on-ground. */
    public record class_2829(double x, double y, double z, boolean onGround, boolean horizontalCollision)
            implements class_2596 {}
}
