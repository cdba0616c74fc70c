// Stand-in for the game's key binding: counts presses until they are taken. Not the game's code.
package net.minecraft;

public class class_304 {
    final int code;
    private int presses;

    /**
     * Keeps only the code; the other arguments are ignored.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.code = code;
    }

    /** True once for each press not yet taken. */
    public boolean method_1436() {
        if (presses == 0) return false;
        presses--;
        return true;
    }

    void press() {
        presses++;
    }

    /** A key category. */
    public static final class class_11900 {
        public static final class_11900 field_62556 = new class_11900();

        private class_11900() {}
    }
}
