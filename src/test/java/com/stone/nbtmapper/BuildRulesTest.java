/*
 * Tests four separate helper behaviours, each against the running host. PathCalculator is checked
 * for the index-to-cell order it uses. NbtMapParser is checked for how it reduces a structure to
 * one block per column. InventoryHelper is checked for how it puts a block in the hand, and
 * MoveHelper is checked for reaching targets in each move mode. The parser test writes its own
 * file, while the inventory and move tests act on the client from class_310.method_1551() after a
 * Host has started.
 */
package com.stone.nbtmapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stone.nbtmapper.client.InventoryHelper;
import com.stone.nbtmapper.client.InventoryHelper.EquipResult;
import com.stone.nbtmapper.client.MoveHelper;
import com.stone.nbtmapper.client.MoveMode;
import com.stone.nbtmapper.client.NbtMapParser;
import com.stone.nbtmapper.client.PathCalculator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildRulesTest {

    /**
     * Turns each index from 0 to width*height-1 into its "x,z" cell, so a whole walk can be
     * compared as one list.
     */
    private static List<String> walk(int width, int height, int flag) {
        List<String> order = new ArrayList<>();
        for (int i = 0; i < width * height; i++) {
            class_2338 pos = PathCalculator.getPosByIndex(i, width, height, flag);
            order.add(pos.method_10263() + "," + pos.method_10260());
        }
        return order;
    }

    @Test
    void pathIsSerpentineForBothFlagsAndClampsPastItsEdges() {
        // With width 3 and height 2, row z=0 runs left to right and row z=1 runs back right to
        // left.
        assertEquals(List.of("0,0", "1,0", "2,0", "2,1", "1,1", "0,1"), walk(3, 2, PathCalculator.FLAG_HORIZONTAL));
        // Flag 0 is expected to fall back to the horizontal order.
        assertEquals(walk(3, 2, PathCalculator.FLAG_HORIZONTAL), walk(3, 2, 0));
        // The vertical order snakes down column x=0, up column x=1, then down column x=2.
        assertEquals(List.of("0,0", "0,1", "1,1", "1,0", "2,0", "2,1"), walk(3, 2, PathCalculator.FLAG_VERTICAL));
        // A negative index is expected to give the first cell, 0,0,0.
        assertEquals(new class_2338(0, 0, 0), PathCalculator.getPosByIndex(-1, 3, 2, 1));
        // Index 6 is one past the last cell of a 3x2 grid; with flag value 2 it is expected to
        // give 3,0,2, one step past both edges.
        assertEquals(new class_2338(3, 0, 2), PathCalculator.getPosByIndex(6, 3, 2, 2));
        // A zero width still gives a position, here x 0 and z 4 for height 4.
        assertEquals(new class_2338(0, 0, 4), PathCalculator.getPosByIndex(0, 0, 4, 1));
    }

    @Test
    void parserKeepsTheHighestBlockOfEachColumnWithoutNamespaces(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("m.nbt");
        // Blocks are {x, y, z, state}: column 0,0 holds stone at y 0 and 1 with red_wool at y 2,
        // and column 1,0 holds red_wool at y 0.
        Host.writeMap(file, new int[] {2, 3, 1}, List.of("minecraft:stone", "red_wool"),
                new int[] {0, 0, 0, 0}, new int[] {0, 2, 0, 1}, new int[] {0, 1, 0, 0}, new int[] {1, 0, 0, 1});

        NbtMapParser.MapData map = NbtMapParser.parse(file.toFile());

        // The "minecraft:" prefix is dropped, and a name without a namespace is kept as it is.
        assertEquals(List.of("stone", "red_wool"), map.names);
        // Keys are "x_z" and values are "state:y" of the highest block, so column 0,0 keeps
        // red_wool (state 1) at y 2 and gives "1:2".
        assertEquals(Map.of("0_0", "1:2", "1_0", "1:0"), map.data);
        // The total counts kept columns (2), not the 4 blocks in the file.
        assertEquals(2, map.getTotalBlocks());
        Files.writeString(file, "not a structure");
        // A file that is not gzip NBT is expected to parse to null rather than throw.
        assertNull(NbtMapParser.parse(file.toFile()));
    }

    @Test
    void equipHoldsSwitchesOrSwapsInAvoidingUpcomingBlocks(@TempDir File dir) throws Exception {
        Host host = new Host(dir);
        InventoryHelper inventory = new InventoryHelper(class_310.method_1551());
        // The later assertions expect stone in slot 0, dirt in slot 1, seven stacks of sand
        // filling the rest of the hotbar, and red wool outside the hotbar.
        host.run("give stone 5", "give dirt 5", "give sand 448", "give red_wool 5");

        // Stone already sits in the selected slot 0, so nothing has to change.
        assertEquals(EquipResult.ALREADY_HOLDING, inventory.equipBlockSmart("stone", Set.of()));
        assertEquals(EquipResult.HOTBAR_SWITCHED, inventory.equipBlockSmart("dirt", Set.of()));
        assertTrue(host.run("inv").startsWith("selected 1"));
        // Stone and dirt are passed as upcoming blocks, so their slots are avoided: red wool is
        // swapped into slot 2 and that slot's sand goes to slot 9.
        assertEquals(EquipResult.SWAPPED_TO_HOTBAR, inventory.equipBlockSmart("red_wool", Set.of("stone", "dirt")));
        String swapped = host.run("inv");
        assertTrue(swapped.startsWith("selected 2") && swapped.contains("slot 2: red_wool x5")
                && swapped.contains("slot 9: sand x64"), swapped);
        assertEquals(EquipResult.NOT_FOUND, inventory.equipBlockSmart("white_wool", Set.of()));
    }

    @Test
    void moveReachesItsTargetInEveryMode(@TempDir File dir) throws Exception {
        new Host(dir);
        MoveHelper move = new MoveHelper(class_310.method_1551());
        class_746 player = class_310.method_1551().field_1724;
        // Targets are taken relative to where the previous move left the player, so each mode
        // starts from a new place.
        for (MoveMode mode : MoveMode.values()) {
            class_243 far = new class_243(player.method_23317() + 70, 80, player.method_23321() - 20);
            move.startFarMove(far, mode);
            runUntilStopped(move);
            assertTrue(MoveHelper.distanceTo(player, far) <= 3, mode + " far move");
            class_243 near = new class_243(player.method_23317() - 10, 75, player.method_23321() + 5);
            move.startMoveTo(near, mode);
            runUntilStopped(move);
            assertTrue(MoveHelper.distanceTo(player, near) <= 3, mode + " move");
            assertEquals(MoveHelper.MoveResult.SUCCESS, move.getLastResult());
        }
        class_243 mapTarget = new class_243(player.method_23317() + 100, 70, player.method_23321() + 100);
        move.startMapMove(mapTarget, MoveMode.CREATIVE_FLY);
        runUntilStopped(move);
        assertTrue(MoveHelper.distanceTo(player, mapTarget) <= 3);
    }

    /**
     * Caps the loop at 5000 ticks so a move that never stops cannot hang the test; the distance
     * check then fails instead.
     */
    private static void runUntilStopped(MoveHelper move) {
        for (int tick = 0; tick < 5000 && move.isMoving(); tick++) {
            move.tick();
        }
    }
}
