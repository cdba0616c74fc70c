/*
 * Drives whole builds through the panel and the game ticks, then checks the world, the saved JSON
 * files and the inventory. Each test writes maps under nbtmapper, starts a Host over the same
 * directory and sends key 90 to open the panel. It then clicks Tasks, the first file, Main and
 * Start, and sends key 256 to close the panel. The second test starts a fresh Host over the saved
 * files to check that a build resumes across restarts. The last test teleports the player away to
 * check how the return command is handled.
 */
package com.stone.nbtmapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildRunTest {

    @Test
    void mapIsBuiltFromTheInventoryThenTheNextMapAtOriginPlusSizeX(@TempDir File dir) throws Exception {
        Path maps = dir.toPath().resolve("nbtmapper");
        // Palette indexes are 0 white_wool, 1 red_wool, 2 air and 3 diamond_block; map 0,1,2
        // stacks red_wool on white_wool, so that column's top block is at y 1.
        Host.writeMap(maps.resolve("a.nbt"), new int[] {3, 2, 3},
                List.of("minecraft:white_wool", "minecraft:red_wool", "minecraft:air", "minecraft:diamond_block"),
                new int[] {0, 0, 0, 0}, new int[] {1, 0, 0, 1}, new int[] {2, 0, 0, 0},
                new int[] {0, 0, 1, 1}, new int[] {1, 0, 1, 2}, new int[] {2, 0, 1, 3},
                new int[] {0, 0, 2, 0}, new int[] {0, 1, 2, 1}, new int[] {1, 0, 2, 0}, new int[] {2, 0, 2, 1});
        // Map b is two stone blocks; it is expected to go 3 blocks east of a, because a is 3 wide.
        Host.writeMap(maps.resolve("b.nbt"), new int[] {2, 1, 1}, List.of("minecraft:stone"),
                new int[] {0, 0, 0, 0}, new int[] {1, 0, 0, 0});
        Host host = new Host(dir);
        // Pre-placing white_wool on dirt at 66,70,63 matches map a's cell 2,0, and the expected
        // world keeps that dirt instead of adding cobblestone.
        host.run("tp 64 70 65", "give red_wool 20", "give dirt 512", "give cobblestone 64", "give white_wool 64",
                "give stone 10", "fill 66 69 63 66 69 63 dirt", "fill 66 70 63 66 70 63 white_wool");

        // New Site (Yes) puts the origin on the map grid: 64, 70, 63.
        host.run("key 90", "tick 1", Host.TASKS_TAB, Host.FIRST_FILE, Host.MAIN_TAB, "click 350 64", "click 160 159",
                Host.START, "key 256", "tick 200");

        assertTrue(host.run("hud").contains("State: FINISHED"));
        // Each placed block has cobblestone under it, except where dirt already was; map 0,2's
        // red_wool at y 71 stands on cobblestone at y 70. No block is placed for the air cell 1,1
        // or the diamond_block cell 2,1, and neither of those is in the inventory.
        assertEquals("""
                64, 69, 63 cobblestone
                64, 69, 64 cobblestone
                64, 70, 63 white_wool
                64, 70, 64 red_wool
                64, 70, 65 cobblestone
                64, 71, 65 red_wool
                65, 69, 63 cobblestone
                65, 69, 65 cobblestone
                65, 70, 63 red_wool
                65, 70, 65 white_wool
                66, 69, 63 dirt
                66, 69, 65 cobblestone
                66, 70, 63 white_wool
                66, 70, 65 red_wool
                67, 69, 63 cobblestone
                67, 70, 63 stone
                68, 69, 63 cobblestone
                68, 70, 63 stone
                """, host.run("world 60 60 60 70 75 70"));
        // Each map keeps its own progress file, named after the map file.
        assertTrue(host.file("a_progress.json").contains("\"completed\": true"));
        assertTrue(host.file("b_progress.json").contains("\"completed\": true"));
        String inventory = host.run("inv");
        // 64 white wool minus the 2 placed gives 62, held in a hotbar slot.
        assertTrue(Pattern.compile("slot [0-8]: white_wool x62").matcher(inventory).find(), inventory);
        // 20 red wool minus 4 placed gives 16, and 10 stone minus 2 gives 8.
        assertTrue(inventory.contains("red_wool x16") && inventory.contains("stone x8"), inventory);
    }

    @Test
    void runningBuildGoesOnFromItsSavedProgressAfterANewStart(@TempDir File dir) throws Exception {
        int[][] blocks = new int[36][];
        // Fills a 6x6 map where index i lies at x i/6 and z i%6, all white wool.
        for (int i = 0; i < 36; i++) blocks[i] = new int[] {i / 6, 0, i % 6, 0};
        Host.writeMap(dir.toPath().resolve("nbtmapper/c.nbt"), new int[] {6, 1, 6}, List.of("minecraft:white_wool"), blocks);
        Host host = new Host(dir);
        host.run("tp 0 70 0", "give cobblestone 64", "give white_wool 64",
                "key 90", "tick 1", Host.TASKS_TAB, Host.FIRST_FILE, Host.MAIN_TAB, Host.START, "key 256", "tick 3");
        // After 3 ticks the run is mid-build, and its running flag is already saved.
        assertTrue(host.file("settings.json").contains("\"running\": true"));
        Matcher saved = Pattern.compile("\"progress\": (\\d+)").matcher(host.file("c_progress.json"));
        assertTrue(saved.find());

        // A new Host over the same directory reads the saved settings and progress, without any
        // key or click.
        Host restarted = new Host(dir);
        assertTrue(restarted.run("hud").contains("Progress: " + saved.group(1) + " / 36"));
        // The build goes on from the restored progress with only ticks; the new inventory is given
        // because the host starts over.
        restarted.run("give cobblestone 64", "give white_wool 64", "tick 300");

        assertTrue(restarted.run("hud").contains("State: FINISHED"));
        assertTrue(restarted.file("c_progress.json").contains("\"completed\": true"));
        // 5,70,5 is the last cell of the 6x6 map from origin 0,70,0.
        assertEquals("5, 70, 5 white_wool\n", restarted.run("world 5 70 5 5 70 5"));
    }

    @Test
    void startWithNoOriginSetBuildsAtThePlayersPlaceShownInTheMainTab(@TempDir File dir) throws Exception {
        Host.writeMap(dir.toPath().resolve("nbtmapper/d.nbt"), new int[] {2, 1, 1}, List.of("minecraft:white_wool"),
                new int[] {0, 0, 0, 0}, new int[] {1, 0, 0, 0});
        Host host = new Host(dir);
        host.run("tp 40 70 40", "give cobblestone 64", "give white_wool 64", "key 90", "tick 1", Host.TASKS_TAB, Host.FIRST_FILE);
        // Loading a file with no origin set stores the player's position before Start is pressed.
        assertTrue(host.file("settings.json").contains("\"originX\": 40"), "loaded at the player's place");
        host.run(Host.MAIN_TAB, Host.START, "tick 50");

        assertEquals("40, 70, 40 white_wool\n41, 70, 40 white_wool\n", host.run("world 30 70 30 50 70 50"));
        String settings = host.file("settings.json");
        assertTrue(settings.contains("\"originX\": 40") && settings.contains("\"originY\": 70")
                && settings.contains("\"originZ\": 40"), settings);
    }

    @Test
    void returnCommandThatDoesNotMoveThePlayerIsSentAgainOnResumeThenFlownInstead(@TempDir File dir) throws Exception {
        Host.writeMap(dir.toPath().resolve("nbtmapper/f.nbt"), new int[] {1, 1, 2}, List.of("minecraft:white_wool"),
                new int[] {0, 0, 0, 0}, new int[] {0, 0, 1, 0});
        Host host = new Host(dir);
        // The player is teleported 290 blocks away right after Start.
        host.run("tp 10 70 10", "give cobblestone 64", "give white_wool 64",
                "key 90", "tick 1", Host.TASKS_TAB, Host.FIRST_FILE, Host.MAIN_TAB, Host.START, "key 256", "tp 300 70 10");

        // The first tick sends the return command because the player is far from the site.
        assertEquals("[command] /home work\n", host.run("tick 1"));
        // Pausing and starting again sends /home work once more, since the host does not move the
        // player for it.
        assertEquals("[command] /home work\n", host.run("key 90", "tick 1", Host.START, "key 256", "tick 1"));
        // The player is still at x 300, yet within 400 ticks the build finishes at the site.
        host.run("tick 400");

        assertTrue(host.run("hud").contains("State: FINISHED"));
        assertEquals("10, 70, 10 white_wool\n10, 70, 11 white_wool\n", host.run("world 0 70 0 20 70 20"));
    }
}
