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

    /** A map of white and red wool, a storage config with no chest entries yet, and the player at 0, 70, 0 with cobblestone. */
    private static Host site(File dir) throws Exception {
        Path maps = dir.toPath().resolve("nbtmapper");
        Host.writeMap(maps.resolve("e.nbt"), new int[] {1, 1, 3}, List.of("minecraft:white_wool", "minecraft:red_wool"),
                new int[] {0, 0, 0, 0}, new int[] {0, 0, 1, 1}, new int[] {0, 0, 2, 0});
        Files.writeString(maps.resolve("storage.json"), "{\"entries\": {}}");
        Host host = new Host(dir);
        host.run("tp 0 70 0", "give cobblestone 64", "key 90", "tick 1", Host.TASKS_TAB, Host.FIRST_FILE, Host.STORAGE_TAB);
        return host;
    }

    /** Types a chest into the Storage tab's rows: white_wool is the first, red_wool the second. */
    private static void typeChest(Host host, int row, int x, int y, int z) {
        int rowY = 42 + row * 22;
        host.run("type 215 " + rowY + " " + x, "type 270 " + rowY + " " + y, "type 325 " + rowY + " " + z);
    }

    @Test
    void missingBlockIsFetchedFromItsChestWithALowOneToppedUp(@TempDir File dir) throws Exception {
        Host host = site(dir);
        host.run("give red_wool 10", "chest 60 70 0 white_wool 100", "chest 60 70 3 red_wool 70");
        typeChest(host, 0, 60, 70, 0);
        typeChest(host, 1, 60, 70, 3);
        assertTrue(host.file("storage.json").replaceAll("\\s", "").contains("\"white_wool\":{\"chestX\":60,\"chestY\":70,\"chestZ\":0}"));

        host.run(Host.MAIN_TAB, Host.START, "key 256");
        String started = host.run("tick 1", "hud");
        String run = host.run("tick 600");

        assertTrue(started.contains("State: SUPPLYING"), started);
        assertEquals(List.of("[command] /sethome work", "[command] /warp 711shop", "[command] /home work"),
                (started + run).lines().filter(line -> line.startsWith("[command]")).toList());
        assertTrue(host.run("hud").contains("State: FINISHED"));
        assertEquals("60, 70, 0 chest [white_wool x36]\n60, 70, 3 chest [red_wool x10] [red_wool x6]\n",
                host.run("world 60 70 0 60 70 3"));
        String inventory = host.run("inv");
        assertTrue(inventory.contains("white_wool x62") && inventory.contains("red_wool x63"), inventory);
    }

    @Test
    void blockWithNoChestEntryPausesAndResumesAfter400Ticks(@TempDir File dir) throws Exception {
        Host host = site(dir);
        host.run(Host.MAIN_TAB, Host.START, "key 256");

        String paused = host.run("tick 1", "hud");
        assertTrue(paused.contains("State: PAUSED") && paused.contains("Status: Missing block: white_wool"), paused);
        assertTrue(host.run("tick 399", "hud").contains("State: PAUSED"));
        assertTrue(host.run("tick 1", "hud").contains("State: NEXT"));
        assertTrue(host.run("tick 1", "hud").contains("Status: Missing block: white_wool"));
    }

    @Test
    void chestWithoutTheBlockFailsTheRunAndPauses(@TempDir File dir) throws Exception {
        Host host = site(dir);
        host.run("chest 20 70 0 dirt 10");
        typeChest(host, 0, 20, 70, 0);
        host.run(Host.MAIN_TAB, Host.START, "key 256");

        String run = host.run("tick 300");

        assertEquals(List.of("[command] /warp 711shop"), run.lines().toList()); // no sethome within 50 blocks
        String hud = host.run("hud");
        assertTrue(hud.contains("State: PAUSED") && hud.contains("Status: Auto-paused"), hud);
        assertEquals("20, 70, 0 chest [dirt x10]\n", host.run("world 20 70 0 20 70 0"));
    }
}
