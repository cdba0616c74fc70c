// Stand-in for the game's block: each has one state; not the game's code.
package net.minecraft;

public class class_2248 {
    final class_2680 state;

    class_2248(boolean air) {
        this.state = new class_2680(this, air);
    }
}
