// Stand-in for the client's player: a position, an inventory and its handlers; nothing moves it
// but its callers. Not the game's code.
package net.minecraft;

public class class_746 {
    private final class_1661 inventory = new class_1661();
    private final class_1656 abilities = new class_1656();
    /** The player's own screen handler. */
    public final class_1703 field_7498 = class_1703.forPlayer(inventory);
    /** The open screen handler. */
    public class_1703 field_7512 = field_7498;
    public class_634 field_3944;
    private double x, y, z;

    class_746(class_634 networkHandler, double x, double y, double z) {
        this.field_3944 = networkHandler;
        method_5814(x, y, z);
    }

    public class_1661 method_31548() { return inventory; }
    public class_1656 method_31549() { return abilities; }

    /** The main-hand stack. */
    public class_1799 method_6047() {
        return inventory.method_5438(inventory.method_67532());
    }

    public class_243 method_73189() { return new class_243(x, y, z); }
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** Closes the open handler; a stack left on the cursor goes back into the inventory. */
    public void method_7346() {
        class_1799 cursor = field_7512.cursor;
        if (!cursor.method_7960()) {
            class_1735.insert(field_7512.playerSlots(), cursor.item, cursor.count);
        }
        field_7512.cursor = class_1799.EMPTY;
        field_7512 = field_7498;
    }
}
