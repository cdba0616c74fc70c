package com.stone.nbtmapper.client;

import com.stone.nbtmapper.NbtMapperMod;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1713;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2868;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_7923;

/**
 * Manages inventory operations for the Builder mode.
 * Handles finding blocks in inventory and moving them to the hotbar.
 */
@Environment(EnvType.CLIENT)
public class InventoryHelper {

    private final class_310 mc;
    /**
     * Maps a block name to the last slot it was found in. Entries can go stale, so each one is
     * rechecked before use and all are dropped after a swap.
     */
    private final Map<String, Integer> slotCache = new HashMap<>();

    public InventoryHelper(class_310 mc) {
        this.mc = mc;
    }

    /**
     * Finds the inventory slot index containing the specified block.
     *
     * @param blockName block name (registry path, without namespace)
     * @return inventory slot index or -1 if not found
     */
    public int findBlock(String blockName) {
        var player = mc.field_1724;
        if (player == null) {
            return -1;
        }

        Integer cachedSlot = slotCache.get(blockName);
        // A cached slot is trusted only if it still holds the block; otherwise a full scan runs.
        if (cachedSlot != null && isSlotMatching(player, cachedSlot, blockName)) {
            return cachedSlot;
        }

        // Returns the lowest matching index, so hotbar slots 0–8 win over the rest of the
        // inventory.
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (!stack.method_7960() && stack.method_7909() instanceof class_1747 blockItem) {
                String name = BuildHelper.getBlockName(blockItem.method_7711());
                if (name.equals(blockName)) {
                    slotCache.put(blockName, i);
                    return i;
                }
            }
        }

        // Drops a stale entry so the next lookup does not recheck a dead slot.
        slotCache.remove(blockName);
        return -1;
    }

    /**
     * Equips the specified block.
     *
     * @param blockName block name
     * @return true if the required item is available in hotbar/inventory/cached slot
     */
    public boolean equipBlock(String blockName) {
        EquipResult result = equipBlockSmart(blockName, Set.of());
        // ALREADY_HOLDING, HOTBAR_SWITCHED and SWAPPED_TO_HOTBAR all count as success.
        return result != EquipResult.NOT_FOUND && result != EquipResult.FAILED;
    }

    /**
     * Equips the specified block while avoiding hotbar slots that contain
     * upcoming build blocks when possible.
     *
     * @param blockName block to equip
     * @param upcomingBlocks block names still required in the near future
     * @return structured result for the equip operation
     */
    public EquipResult equipBlockSmart(String blockName, Set<String> upcomingBlocks) {
        var player = mc.field_1724;
        if (player == null) {
            return EquipResult.FAILED;
        }

        // Checked before interactionManager, so a matching held item succeeds even when
        // interactionManager is null.
        if (isHolding(blockName)) {
            return EquipResult.ALREADY_HOLDING;
        }

        var interactionManager = mc.field_1761;
        if (interactionManager == null) {
            return EquipResult.FAILED;
        }

        // Searched before findBlock because the cache may point to a slot of 9 or more even while
        // a hotbar copy exists, which would cause a needless swap.
        int hotbarSlot = findBlockInHotbar(player, blockName);
        if (hotbarSlot != -1) {
            selectHotbarSlot(player, hotbarSlot);
            return EquipResult.HOTBAR_SWITCHED;
        }

        int slot = findBlock(blockName);
        if (slot == -1) {
            NbtMapperMod.LOGGER.warn("[NbtMapper][Inventory] Block '{}' not found in inventory", blockName);
            return EquipResult.NOT_FOUND;
        }

        // Indices below 9 are hotbar slots and can be selected without moving anything.
        if (slot < 9) {
            selectHotbarSlot(player, slot);
            return EquipResult.HOTBAR_SWITCHED;
        }

        int targetHotbarSlot = chooseHotbarTargetSlot(player, upcomingBlocks);
        int containerId = player.field_7512.field_7763;
        // Inventory indices 9-35 are also the screen's slot ids; armor 36-39 sits at 8-5, the offhand 40 at 45.
        int screenSlot = slot < 36 ? slot : slot == 40 ? 45 : 44 - slot;
        interactionManager.method_2906(containerId, screenSlot, targetHotbarSlot, class_1713.field_7791, player);
        // The swap changes two slots, so any cached index may now be wrong.
        slotCache.clear();
        // Selected after the swap so the main hand ends up on the moved block.
        selectHotbarSlot(player, targetHotbarSlot);
        return EquipResult.SWAPPED_TO_HOTBAR;
    }

    /**
     * Checks if the block is present in the player's inventory.
     *
     * @param blockName block name to check
     * @return true if the block is present
     */
    public boolean hasBlock(String blockName) {
        return findBlock(blockName) != -1;
    }

    /**
     * Returns the total count of the specified block across inventory slots.
     *
     * @param blockName block name
     * @return total block count
     */
    public int countBlock(String blockName) {
        var player = mc.field_1724;
        if (player == null) {
            return 0;
        }

        int count = 0;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (!stack.method_7960() && stack.method_7909() instanceof class_1747 blockItem) {
                String name = BuildHelper.getBlockName(blockItem.method_7711());
                if (name.equals(blockName)) {
                    // Sums stack sizes over every slot. For example, 64 in slot 2 plus 10 in slot
                    // 20 gives 74.
                    count += stack.method_7947();
                }
            }
        }
        return count;
    }

    /**
     * Returns the currently held block name for debugging.
     *
     * @return held block name or item id
     */
    public String getHeldBlockName() {
        var player = mc.field_1724;
        if (player == null) {
            return "null";
        }

        class_1799 stack = player.method_6047();
        if (stack.method_7960()) {
            return "empty";
        }

        if (stack.method_7909() instanceof class_1747 blockItem) {
            return BuildHelper.getBlockName(blockItem.method_7711());
        }

        // Non-block items fall back to their item registry path.
        return class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
    }

    /**
     * Checks whether the requested block is held in the main hand.
     *
     * @param blockName expected block name
     * @return true if the held item matches
     */
    public boolean isHolding(String blockName) {
        var player = mc.field_1724;
        if (player == null) {
            return false;
        }

        class_1799 stack = player.method_6047();
        if (stack.method_7960() || !(stack.method_7909() instanceof class_1747 blockItem)) {
            return false;
        }

        String name = BuildHelper.getBlockName(blockItem.method_7711());
        return name.equals(blockName);
    }

    private boolean isSlotMatching(class_746 player, int slot, String blockName) {
        // Bounds are checked first because a cached index may no longer be in range.
        if (slot < 0 || slot >= player.method_31548().method_5439()) {
            return false;
        }

        class_1799 stack = player.method_31548().method_5438(slot);
        if (stack.method_7960() || !(stack.method_7909() instanceof class_1747 blockItem)) {
            return false;
        }

        return BuildHelper.getBlockName(blockItem.method_7711()).equals(blockName);
    }

    private void selectHotbarSlot(class_746 player, int slot) {
        // Only 0–8 are accepted; other values are ignored without an error.
        if (slot < 0 || slot > 8) {
            return;
        }

        // Skips the update and the message when the slot is already selected.
        if (player.method_31548().method_67532() == slot) {
            return;
        }

        player.method_31548().method_61496(slot);
        // With field_3944 null, only the local selection changes.
        if (player.field_3944 != null) {
            player.field_3944.method_52787(new class_2868(slot));
        }
    }

    private int findBlockInHotbar(class_746 player, String blockName) {
        for (int i = 0; i < 9; i++) {
            if (isSlotMatching(player, i, blockName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Order of choice: first an empty slot, then a slot with a non-block or a block absent from
     * upcomingBlocks, and finally the selected slot. So a hotbar full of upcoming blocks loses the
     * one currently held.
     */
    private int chooseHotbarTargetSlot(class_746 player, Set<String> upcomingBlocks) {
        for (int i = 0; i < 9; i++) {
            if (player.method_31548().method_5438(i).method_7960()) {
                return i;
            }
        }

        // Prefer a slot holding a non-block item or a block not needed soon
        for (int i = 0; i < 9; i++) {
            String name = getHotbarBlockName(player, i);
            if (name == null || !upcomingBlocks.contains(name)) {
                return i;
            }
        }

        return player.method_31548().method_67532();
    }

    /**
     * Null means the slot is empty or holds a non-block, and such slots are treated as free to
     * overwrite.
     */
    private String getHotbarBlockName(class_746 player, int slot) {
        class_1799 stack = player.method_31548().method_5438(slot);
        if (stack.method_7960() || !(stack.method_7909() instanceof class_1747 blockItem)) {
            return null;
        }
        return BuildHelper.getBlockName(blockItem.method_7711());
    }

    @Environment(EnvType.CLIENT)
    public enum EquipResult {
        ALREADY_HOLDING,
        HOTBAR_SWITCHED,
        SWAPPED_TO_HOTBAR,
        NOT_FOUND,
        FAILED
    }
}
