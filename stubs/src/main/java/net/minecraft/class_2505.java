// Stand-in for the game's NBT size tracker: a byte limit. Not the game's code.
package net.minecraft;

public final class class_2505 {
    final long maxBytes;

    private class_2505(long maxBytes) {
        this.maxBytes = maxBytes;
    }

    /** No size limit. */
    public static class_2505 method_53898() {
        return new class_2505(Long.MAX_VALUE);
    }
}
