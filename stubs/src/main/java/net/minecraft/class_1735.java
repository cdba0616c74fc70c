// Stand-in for the game's screen handler slot: one place in a container; not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class class_1735 {
    private final class_1799[] container;
    private final int index;

    class_1735(class_1799[] container, int index) {
        this.container = container;
        this.index = index;
    }

    public class_1799 method_7677() {
        return container[index];
    }

    void set(class_1799 stack) {
        container[index] = stack.method_7960() ? class_1799.EMPTY : stack;
    }

    static List<class_1735> over(class_1799[] container, int from, int to) {
        List<class_1735> slots = new ArrayList<>();
        for (int i = from; i < to; i++) {
            slots.add(new class_1735(container, i));
        }
        return slots;
    }

    static class_1799[] emptyContainer(int size) {
        class_1799[] container = new class_1799[size];
        Arrays.fill(container, class_1799.EMPTY);
        return container;
    }

    /** Puts n of an item into the slots, first onto stacks of it, then into empty slots; returns what did not fit. */
    static int insert(List<class_1735> slots, class_1792 item, int n) {
        for (class_1735 slot : slots) {
            class_1799 stack = slot.method_7677();
            if (n > 0 && !stack.method_7960() && stack.item == item) {
                int add = Math.min(n, item.maxCount - stack.count);
                stack.count += add;
                n -= add;
            }
        }
        for (class_1735 slot : slots) {
            if (n > 0 && slot.method_7677().method_7960()) {
                int add = Math.min(n, item.maxCount);
                slot.set(new class_1799(item, add));
                n -= add;
            }
        }
        return n;
    }
}
