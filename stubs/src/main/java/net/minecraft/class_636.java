// Stand-in for the client's interaction manager: slot clicks and right-clicks on blocks, done at
// once on the stand-in world and inventory. Not the game's code.
package net.minecraft;

public class class_636 {
    private static final double REACH = 6.0;
    private final class_310 client;
    private int nextSyncId = 1;

    class_636(class_310 client) {
        this.client = client;
    }

    /** Clicks slot `slot` of the open handler with id syncId. */
    public void method_2906(int syncId, int slot, int button, class_1713 action, class_746 player) {
        class_1703 handler = player.field_7512;
        if (handler.field_7763 != syncId) return;
        class_1735 target = handler.method_7611(slot);
        class_1799 stack = target.method_7677();
        switch (action) {
            case field_7790 -> pickUp(handler, target, button);
            case field_7794 -> {
                // Shift-click moves only from the container part into the player's slots here; the
                // game also moves stacks the other way.
                if (slot < handler.playerStart && !stack.method_7960()) {
                    int left = class_1735.insert(handler.playerSlots(), stack.item, stack.count);
                    target.set(new class_1799(stack.item, left));
                }
            }
            case field_7791 -> {
                class_1661 inventory = player.method_31548();
                target.set(inventory.stacks[button]);
                inventory.slots.get(button).set(stack);
            }
        }
    }

    /** Button 0 takes the whole stack, or puts, merges or swaps the cursor; button 1 puts one from the cursor. */
    private void pickUp(class_1703 handler, class_1735 target, int button) {
        class_1799 stack = target.method_7677();
        class_1799 cursor = handler.cursor;
        boolean fits = stack.method_7960() || (stack.item == cursor.item && stack.count < stack.method_7914());
        // Button 1 with an empty cursor does nothing here; the game picks up half the stack.
        if (button == 1) {
            if (!cursor.method_7960() && fits) {
                target.set(new class_1799(cursor.item, stack.method_7960() ? 1 : stack.count + 1));
                handler.cursor = new class_1799(cursor.item, cursor.count - 1);
            }
        } else if (cursor.method_7960()) {
            handler.cursor = stack;
            target.set(class_1799.EMPTY);
        } else if (fits) {
            int moved = Math.min(cursor.count, cursor.method_7914() - stack.method_7947());
            target.set(new class_1799(cursor.item, stack.method_7947() + moved));
            handler.cursor = new class_1799(cursor.item, cursor.count - moved);
        } else {
            target.set(cursor);
            handler.cursor = stack;
        }
        if (handler.cursor.method_7960()) handler.cursor = class_1799.EMPTY;
    }

    /** Right-click on a block: opens a chest, or places the held block item at the block or beside it. */
    public void method_2896(class_746 player, class_1268 hand, class_3965 hit) {
        class_638 world = client.field_1687;
        class_2338 pos = hit.method_17777();
        class_1799[] chest = world.chest(pos);
        if (chest != null) {
            player.field_7512 = class_1703.forChest(nextSyncId++, chest, player.method_31548());
            return;
        }
        class_1799 held = player.method_6047();
        if (held.method_7960() || !(held.item instanceof class_1747 blockItem)) return;
        if (player.method_73189().method_1022(class_243.method_24953(pos)) > REACH) return;
        class_2338 at = world.method_8320(pos).method_26215() ? pos : pos.method_10093(hit.side);
        if (!world.method_8320(at).method_26215()) return;
        world.set(at, blockItem.method_7711());
        held.count--;
        player.method_31548().slots.get(player.method_31548().method_67532()).set(held);
    }
}
