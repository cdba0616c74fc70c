// Stand-in for the game's screen handler: numbered slots over containers, and the cursor stack.
// The player's own: 9-35 inventory 9-35, 36-44 hotbar 0-8 (0-8 and 45 unused). A chest's: 0-26
// the chest, 27-53 inventory 9-35, 54-62 hotbar 0-8. Not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1703 {
    public final int field_7763;
    public final List<class_1735> field_7761 = new ArrayList<>();
    /** Slots from here on are the player's; a quick move sends a stack from before it into them. */
    final int playerStart;
    class_1799 cursor = class_1799.EMPTY;

    private class_1703(int syncId, int playerStart) {
        this.field_7763 = syncId;
        this.playerStart = playerStart;
    }

    public class_1735 method_7611(int index) {
        return field_7761.get(index);
    }

    static class_1703 forPlayer(class_1661 inventory) {
        class_1703 handler = new class_1703(0, 9);
        // Slots 0-8 and 45 sit over this spare container; the game has crafting, armour and
        // offhand slots there.
        class_1799[] unused = class_1735.emptyContainer(10);
        handler.field_7761.addAll(class_1735.over(unused, 0, 9));
        handler.addInventory(inventory);
        handler.field_7761.addAll(class_1735.over(unused, 9, 10));
        return handler;
    }

    static class_1703 forChest(int syncId, class_1799[] chest, class_1661 inventory) {
        class_1703 handler = new class_1703(syncId, chest.length);
        handler.field_7761.addAll(class_1735.over(chest, 0, chest.length));
        handler.addInventory(inventory);
        return handler;
    }

    private void addInventory(class_1661 inventory) {
        field_7761.addAll(class_1735.over(inventory.stacks, 9, 36));
        field_7761.addAll(class_1735.over(inventory.stacks, 0, 9));
    }

    List<class_1735> playerSlots() {
        return field_7761.subList(playerStart, playerStart + 36);
    }
}
