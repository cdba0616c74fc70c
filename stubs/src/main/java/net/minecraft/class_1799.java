// Stand-in for the game's item stack (at most 64, or its item's limit); not the game's code.
package net.minecraft;

public class class_1799 {
    static final class_1799 EMPTY = new class_1799(null, 0);
    static final int MAX = 64;

    final class_1792 item;
    int count;

    class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    /** Is empty. */
    public boolean method_7960() {
        return item == null || count <= 0;
    }

    public class_1792 method_7909() {
        return item;
    }

    public int method_7947() {
        return count;
    }

    /** How many of its item fit in one stack. */
    public int method_7914() {
        return item.maxCount;
    }

    @Override
    public String toString() {
        return method_7960() ? "empty" : class_7923.field_41178.method_10221(item).method_12832() + " x" + count;
    }
}
