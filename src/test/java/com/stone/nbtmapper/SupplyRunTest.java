/*
 * Runs builds that have to fetch blocks from chests, and checks the commands sent, the states
 * shown, chest contents and the inventory. site writes a row map, empties the storage config and
 * loads the map with the Storage tab open. typeChest then types each block's chest into its row.
 * The host does not act on warp or home, so one test teleports the player itself to stand in for
 * the server's answers.
 */
package com.stone.nbtmapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupplyRunTest {

    /** A row of white wool with red at z 1, a storage config with no chest entries yet, and the player there with cobblestone. */
    private static Host site(File dir, int length, String at) throws Exception {
        Path maps = dir.toPath().resolve("nbtmapper");
        int[][] blocks = new int[length][];
        // Row length is along z; only z 1 is red_wool (palette 1), the rest white_wool.
        for (int z = 0; z < length; z++) blocks[z] = new int[] {0, 0, z, z == 1 ? 1 : 0};
        Host.writeMap(maps.resolve("e.nbt"), new int[] {1, 1, length}, List.of("minecraft:white_wool", "minecraft:red_wool"), blocks);
        // An empty entries map means only the chests typed in the test are known.
        Files.writeString(maps.resolve("storage.json"), "{\"entries\": {}}");
        Host host = new Host(dir);
        host.run(at, "give cobblestone 64", "key 90", "tick 1", Host.TASKS_TAB, Host.FIRST_FILE, Host.STORAGE_TAB);
        return host;
    }

    /** Types a chest into the Storage tab's rows: white_wool is the first, red_wool the second. */
    private static void typeChest(Host host, int row, int x, int y, int z) {
        // Rows start at y 42 and are 22 pixels apart, so row 0 is at 42 and row 1 at 64.
        int rowY = 42 + row * 22;
        host.run("type 215 " + rowY + " " + x, "type 270 " + rowY + " " + y, "type 325 " + rowY + " " + z);
    }

    @Test
    void missingBlockIsFetchedFromItsChestWithALowOneToppedUp(@TempDir File dir) throws Exception {
        Host host = site(dir, 3, "tp 0 70 0");
        // White wool is not in the inventory, so the run must fetch it; the 10 red wool is below a
        // stack.
        host.run("give diamond_pickaxe 2", "give red_wool 10", "chest 60 70 0 white_wool 100", "chest 60 70 3 red_wool 70");
        typeChest(host, 0, 60, 70, 0);
        typeChest(host, 1, 60, 70, 3);
        assertTrue(host.file("storage.json").replaceAll("\\s", "").contains("\"white_wool\":{\"chestX\":60,\"chestY\":70,\"chestZ\":0}"));

        host.run(Host.MAIN_TAB, Host.START, "key 256");
        String started = host.run("tick 1", "hud");
        String run = host.run("tick 600");

        // The missing white wool sends the run to SUPPLYING on its first tick.
        assertTrue(started.contains("State: SUPPLYING"), started);
        assertEquals(List.of("[command] /sethome work", "[command] /warp 711shop", "[command] /home work"),
                (started + run).lines().filter(line -> line.startsWith("[command]")).toList());
        assertTrue(host.run("hud").contains("State: FINISHED"));
        // 64 white wool is taken (100 to 36), and red wool is topped up from 10 to 64 by taking 54
        // (70 to 16).
        assertEquals("60, 70, 0 chest [white_wool x36]\n60, 70, 3 chest [red_wool x10] [red_wool x6]\n",
                host.run("world 60 70 0 60 70 3"));
        String inventory = host.run("inv");
        // 2 of the 3 cells are white and 1 is red, leaving 62 white and 63 red.
        assertTrue(inventory.contains("white_wool x62") && inventory.contains("red_wool x63"), inventory);
        // The two pickaxes stay in their own slots 1 and 2.
        assertTrue(inventory.contains("slot 1: diamond_pickaxe x1\nslot 2: diamond_pickaxe x1\n"), inventory);
    }

    @Test
    void batchWhoseLastChestLacksItsBlockReturnsWithTheRestAndBuildsOnAtOnce(@TempDir File dir) throws Exception {
        // 11 white cells and 1 red cell; the 10 red wool given covers the red one.
        Host host = site(dir, 12, "tp 2 71 0");
        host.run("give red_wool 10", "chest 60 70 0 white_wool 100", "chest 60 70 3 dirt 10");
        typeChest(host, 0, 60, 70, 0);
        typeChest(host, 1, 60, 70, 3);
        host.run(Host.MAIN_TAB, Host.START, "key 256", "tp 2 74 0");

        // The server's answers: the warp, then the return home to where sethome was sent.
        String run = host.run("tick 1", "tp 55 70 -5", "tick 60", "tp 2 74 0", "tick 30");

        // One trip: sethome, warp, then return home, with no second trip for red wool.
        assertEquals(List.of("[command] /sethome work", "[command] /warp 711shop", "[command] /home work"),
                run.lines().toList());
        assertTrue(host.run("hud").contains("State: FINISHED"));
        // The dirt chest is left as it was, and the run finishes with what it has.
        assertEquals("60, 70, 0 chest [white_wool x36]\n60, 70, 3 chest [dirt x10]\n", host.run("world 60 70 0 60 70 3"));
    }

    @Test
    void blockWithNoChestEntryPausesAndResumesAfter400Ticks(@TempDir File dir) throws Exception {
        Host host = site(dir, 3, "tp 0 70 0");
        host.run(Host.MAIN_TAB, Host.START, "key 256");

        String paused = host.run("tick 1", "hud");
        // With no chest entry, the run pauses and names the missing block.
        assertTrue(paused.contains("State: PAUSED") && paused.contains("Status: Missing block: white_wool"), paused);
        assertTrue(host.run("tick 399", "hud").contains("State: PAUSED"));
        // After 400 ticks in total the run resumes by itself.
        assertTrue(host.run("tick 1", "hud").contains("State: NEXT"));
        // The block is still missing, so the run pauses again on the next tick.
        assertTrue(host.run("tick 1", "hud").contains("Status: Missing block: white_wool"));
    }

    @Test
    void chestWithoutTheBlockFailsTheRunAndPauses(@TempDir File dir) throws Exception {
        Host host = site(dir, 3, "tp 0 70 0");
        host.run("chest 20 70 0 dirt 10");
        typeChest(host, 0, 20, 70, 0);
        host.run(Host.MAIN_TAB, Host.START, "key 256");

        String run = host.run("tick 300");

        assertEquals(List.of("[command] /warp 711shop"), run.lines().toList()); // no sethome within 50 blocks
        String hud = host.run("hud");
        assertTrue(hud.contains("State: PAUSED") && hud.contains("Status: Auto-paused"), hud);
        // The chest's dirt is left untouched.
        assertEquals("20, 70, 0 chest [dirt x10]\n", host.run("world 20 70 0 20 70 0"));
    }
}
