package com.stone.nbtmapper.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

/**
 * Handles block placement and verification in the Minecraft world.
 */
@Environment(EnvType.CLIENT)
public class BuildHelper {

    private final class_310 mc;

    public BuildHelper(class_310 mc) {
        this.mc = mc;
    }

    /**
     * Simulates a right-click to place a block at the specified position.
     * Clicks the top face of the target position.
     *
     * @param pos target block position to place at
     * @return true if placement attempt was made
     */
    public boolean placeBlock(class_2338 pos) {
        if (mc.field_1724 == null || mc.field_1761 == null) {
            return false;
        }

        // The hit point is the centre of pos and pos is also the clicked block, so the click
        // targets pos itself with a fixed face.
        class_3965 hitResult = new class_3965(
            new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5),
            class_2350.field_11036,
            pos,
            false
        );

        mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hitResult);
        return true;
    }

    /**
     * Places a block at the target position with specified facing direction.
     *
     * @param pos target position
     * @param direction facing direction
     * @return true if placement was attempted
     */
    public boolean placeBlock(class_2338 pos, class_2350 direction) {
        if (mc.field_1724 == null || mc.field_1761 == null) {
            return false;
        }

        // Unlike the one-argument overload, sidePos, which is derived from pos and direction, is
        // reported as the clicked block, and direction is the face.
        class_2338 sidePos = pos.method_10093(direction.method_10153());

        class_3965 hitResult = new class_3965(
            new class_243(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5),
            direction,
            sidePos,
            false
        );

        mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hitResult);
        return true;
    }

    /**
     * Verifies that the block at the position matches the expected block name.
     *
     * @param pos position to check
     * @param expectedBlockName expected block name
     * @return true if block matches
     */
    public boolean verifyBlock(class_2338 pos, String expectedBlockName) {
        if (mc.field_1687 == null) {
            return false;
        }

        // Matches on the registry path alone, so any state of the same block counts as a match.
        class_2680 state = mc.field_1687.method_8320(pos);
        String currentName = getBlockName(state.method_26204());
        return currentName.equals(expectedBlockName);
    }

    /**
     * Checks if position is air.
     *
     * @param pos position to check
     * @return true if position is air or empty
     */
    public boolean isAir(class_2338 pos) {
        if (mc.field_1687 == null) {
            return false;
        }

        class_2680 state = mc.field_1687.method_8320(pos);
        return state.method_26215();
    }

    /**
     * Gets the block name at a position.
     *
     * @param pos position to check
     * @return block name string
     */
    public String getBlockNameAt(class_2338 pos) {
        // With field_1687 null this returns "air" rather than null, so callers never need a null
        // check.
        if (mc.field_1687 == null) {
            return "air";
        }

        class_2680 state = mc.field_1687.method_8320(pos);
        return getBlockName(state.method_26204());
    }

    /**
     * Extracts a block name in snake_case format from a block.
     * Uses the block's registry ID to get the proper name.
     *
     * @param block block to get name from
     * @return snake_case block name (e.g. kelp, terracotta, nether_bricks)
     */
    public static String getBlockName(class_2248 block) {
        // Returns the path without the namespace, e.g. "nether_bricks". Falls back to "air" when
        // the registry gives no id.
        class_2960 id = class_7923.field_41175.method_10221(block);
        return id != null ? id.method_12832() : "air";
    }
}
