// Stand-in for the client's world: blocks by position (air where nothing was set) and the 27
// slots of each chest. Not the game's code.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_638 {
    final Map<class_2338, class_2680> blocks = new HashMap<>();
    final Map<class_2338, class_1799[]> chests = new HashMap<>();

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(pos, class_7923.field_41175.get("air").state);
    }

    /** Is the column loaded: always, here. */
    public boolean method_33598(int x, int z) {
        return true;
    }

    void set(class_2338 pos, class_2248 block) {
        if (block.state.method_26215()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, block.state);
        }
        if (block != class_7923.field_41175.get("chest")) {
            chests.remove(pos);
        }
    }

    /** The slots of the chest at pos, or null where no chest stands. */
    class_1799[] chest(class_2338 pos) {
        if (method_8320(pos).method_26204() != class_7923.field_41175.get("chest")) return null;
        return chests.computeIfAbsent(pos, p -> class_1735.emptyContainer(27));
    }
}
