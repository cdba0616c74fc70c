// Stand-in for the game's item: how many fit in one stack; not the game's code.
package net.minecraft;

public class class_1792 {
    final int maxCount;

    class_1792(int maxCount) {
        this.maxCount = maxCount;
    }
}
