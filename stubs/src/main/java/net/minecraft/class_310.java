// Stand-in for the game client: the one instance that holds the player, the world, the open
// screen and the game directory. The example host makes it. Not the game's code.
package net.minecraft;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class class_310 {
    private static class_310 instance;

    public class_746 field_1724;
    public class_437 field_1755;
    public class_239 field_1765;
    public class_638 field_1687 = new class_638();
    public final class_327 field_1772 = new class_327();
    public final class_636 field_1761 = new class_636(this);
    public final File field_1697;
    /** The game's key list. */
    public final List<class_304> keyBindings = new ArrayList<>();
    private final class_1041 window = new class_1041(480, 320);

    /** A new client over a game directory, with a player at 0, 64, 0 in an empty world; it becomes the one instance. */
    class_310(File gameDirectory, PrintStream out) {
        this.field_1697 = gameDirectory;
        this.field_1724 = new class_746(new class_634(out), 0, 64, 0);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** Sets the screen; null closes it. A new screen gets this client and the window's scaled size, then inits. */
    public void method_1507(class_437 screen) {
        // The old screen is not told it was removed, unlike the game's.
        field_1755 = screen;
        if (screen != null) {
            screen.init(this, window.method_4486(), window.height);
        }
    }

    public class_1041 method_22683() {
        return window;
    }
}
