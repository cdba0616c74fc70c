/*
 * Checks the four panel tabs and the debug HUD through clicks, typing, scrolls and screen dumps at
 * fixed pixel positions. Each test starts a Host over a temp directory, opens the panel with key
 * 90 and a tick, then switches tabs. The tests check what the screen and HUD show and what the mod
 * saves to settings.json and storage.json. whiteMap builds the flat white wool maps most tests
 * load.
 */
package com.stone.nbtmapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PanelTest {

    /**
     * Blocks are laid out column by column: index i is at x i/depth and z i%depth, all in one
     * layer, at palette index 0.
     */
    private static void whiteMap(Path file, int width, int depth) throws Exception {
        int[][] blocks = new int[width * depth][];
        for (int i = 0; i < blocks.length; i++) blocks[i] = new int[] {i / depth, 0, i % depth, 0};
        Host.writeMap(file, new int[] {width, 1, depth}, List.of("minecraft:white_wool"), blocks);
    }

    @Test
    void zOpensThePanelWhichPausesARunningBuildAndEscapeClosesIt(@TempDir File dir) throws Exception {
        whiteMap(dir.toPath().resolve("nbtmapper/f.nbt"), 6, 6);
        Host host = new Host(dir);
        host.run("give cobblestone 64", "give white_wool 64",
                "key 90", "tick 1", Host.TASKS_TAB, Host.FIRST_FILE, Host.MAIN_TAB, Host.START, "key 256", "tick 2");
        // After 2 ticks the build is running, not paused.
        assertFalse(host.run("hud").contains("State: PAUSED"));

        // Opening the panel during a build pauses it.
        String screen = host.run("key 90", "tick 1", "screen");

        assertTrue(screen.startsWith("screen NbtMapperScreen"), screen);
        // Main is the current tab, so its button is drawn inactive.
        assertTrue(screen.contains("button 117,6 60x16 \"Main\" inactive\n") && screen.contains("\"Tasks\"\n")
                && screen.contains("\"Storage\"\n") && screen.contains("\"Settings\"\n"), screen);
        assertTrue(screen.contains("text 100,288 \"State: PAUSED\"") && screen.contains("text 100,299 \"Progress: "), screen);
        // The pause is saved as running false.
        assertTrue(host.file("settings.json").contains("\"running\": false"));
        // Escape closes the panel and leaves no screen.
        assertEquals("no screen\n", host.run("key 256", "screen"));
    }

    @Test
    void tasksListsLoadsAndDeletesMaps(@TempDir File dir) throws Exception {
        Path maps = dir.toPath().resolve("nbtmapper");
        // Eleven maps t00 to t10 sit in nbtmapper, and root.nbt sits in the game directory itself.
        for (int i = 0; i <= 10; i++) whiteMap(maps.resolve(String.format("t%02d.nbt", i)), 1, 1);
        whiteMap(dir.toPath().resolve("root.nbt"), 1, 1);
        Files.writeString(maps.resolve("t00_progress.json"), "{\"progress\": 1, \"completed\": true}");
        Files.writeString(maps.resolve("t01_progress.json"), "{\"progress\": 7, \"completed\": false}");
        Host host = new Host(dir);

        String listed = host.run("key 90", "tick 1", Host.TASKS_TAB, "screen");
        // Ten rows show at once from twelve files; root.nbt is not on the first page.
        assertTrue(listed.contains("\"[done] t00.nbt\"") && listed.contains("\"#1\"") && listed.contains("\"#7\"")
                && listed.contains("\"1-10 / 12\"") && !listed.contains("root.nbt"), listed);
        // Scrolling down by two rows shows rows 3 to 12, with root.nbt in the list last.
        String scrolled = host.run("scroll 200 100 -2", "screen");
        assertTrue(scrolled.contains("\"3-12 / 12\"\n") && scrolled.contains("\"root.nbt\""), scrolled);
        assertTrue(host.run("scroll 200 100 2", "screen").contains("\"1-10 / 12\"\n"));
        whiteMap(maps.resolve("t11.nbt"), 1, 1);
        // A file added after the list was made shows up only after clicking at 140,40.
        assertTrue(host.run("click 140 40", "screen").contains("\"1-10 / 13\"\n"));

        // Deleting the first row removes both t00.nbt and its progress file.
        host.run("click 360 66");
        assertFalse(Files.exists(maps.resolve("t00.nbt")) || Files.exists(maps.resolve("t00_progress.json")));
        // t01 is now the first row; loading it shows its name and 1x1 size on Main.
        assertTrue(host.run("click 150 66", Host.MAIN_TAB, "screen").contains("\"t01.nbt  (1x1)\""));

        // a_bad sorts first, so the first row is the broken file, and loading it gives a failure
        // message.
        Files.writeString(maps.resolve("a_bad.nbt"), "not a structure");
        assertTrue(host.run(Host.TASKS_TAB, "click 140 40", "click 150 66", "screen").contains("\"Failed to load: a_bad.nbt\""));

        try (Stream<Path> files = Files.walk(maps)) {
            // Reverse order deletes files before their folders, so the whole nbtmapper tree goes.
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        host.run("click 280 40");
        // The click at 280,40 expects the missing maps folder to be made again.
        assertTrue(Files.isDirectory(maps));
    }

    @Test
    void mainSetsSiteStartsPausesSetsProgressAndToggles(@TempDir File dir) throws Exception {
        whiteMap(dir.toPath().resolve("nbtmapper/g.nbt"), 3, 3);
        Host host = new Host(dir);
        host.run("tp 200 70 -30", "key 90", "tick 1", Host.MAIN_TAB);
        // Start with no map loaded only shows a message.
        assertTrue(host.run(Host.START, "screen").contains("\"Load an NBT file first!\""));

        // The click at 350,64 asks for confirmation, with No drawn at 245,149.
        assertTrue(host.run("click 350 64", "screen").contains("button 245,149 150x20 \"No\""));
        // Answering No leaves the origin X at the player's 200.
        assertTrue(host.run("click 320 159", "screen").contains("field readonly 95,56 60x18 \"200\""));
        String yes = host.run("click 350 64", "click 160 159", "screen");
        // Yes sends the sethome command and moves the origin from 200,70,-30 to 192,70,-65, which
        // is saved.
        assertTrue(yes.startsWith("[command] /sethome work\nscreen NbtMapperScreen"), yes);
        assertTrue(yes.contains("\"192\"") && yes.contains("\"70\"") && yes.contains("\"-65\""), yes);
        assertTrue(host.file("settings.json").contains("\"originX\": 192"));

        host.run(Host.TASKS_TAB, Host.FIRST_FILE, Host.MAIN_TAB);
        String started = host.run(Host.START, "screen");
        // Start with a loaded map starts the run and turns the button into Pause.
        assertTrue(started.contains("\"⏸ Pause\"") && started.contains("State: NEXT"), started);
        String paused = host.run(Host.START, "screen");
        assertTrue(paused.contains("\"▶ Start\"") && paused.contains("State: PAUSED"), paused);

        // Typing 5 in the progress field and setting it gives 5 of the 9 cells.
        assertTrue(host.run("type 150 130 5", "click 220 134", "hud").contains("Progress: 5 / 9"));
        // An empty or non-numeric entry leaves progress at 5.
        assertTrue(host.run("type 150 130", "click 220 134", "type 150 130 abc", "click 220 134", "hud").contains("Progress: 5 / 9"));
        // The button at 260,134 resets progress to 0.
        assertTrue(host.run("click 260 134", "hud").contains("Progress: 0 / 9"));

        assertTrue(host.run("click 120 172", "screen").contains("\"Auto: OFF\""));
        // The auto toggle is saved as autoNext.
        assertTrue(host.file("settings.json").contains("\"autoNext\": false"));
        assertTrue(host.run("click 360 172", "screen").contains("\"Debug: OFF\""));
        // With debug off, the HUD draws nothing.
        assertEquals("", host.run("hud"));
        assertTrue(host.run("click 360 172", "screen").contains("\"Debug: ON\""));
    }

    @Test
    void storageListsConfigAndPaletteBlocksSavesTypedChestsAndPages(@TempDir File dir) throws Exception {
        Path maps = dir.toPath().resolve("nbtmapper");
        Files.createDirectories(maps);
        // A storage file already holds a chest for stone before the host starts.
        Files.writeString(maps.resolve("storage.json"), "{\"entries\": {\"stone\": {\"chestX\": 1, \"chestY\": 2, \"chestZ\": 3}}}");
        // Air and cave_air are in the palette but are left out of the list, so the 7 blocks are
        // stone from storage plus 6 wools.
        List<String> palette = List.of("minecraft:air", "minecraft:white_wool", "minecraft:red_wool", "minecraft:cave_air",
                "minecraft:black_wool", "minecraft:blue_wool", "minecraft:lime_wool", "minecraft:pink_wool");
        int[][] blocks = new int[palette.size()][];
        for (int i = 0; i < blocks.length; i++) blocks[i] = new int[] {i, 0, 0, i};
        Host.writeMap(maps.resolve("h.nbt"), new int[] {palette.size(), 1, 1}, palette, blocks);
        Host host = new Host(dir);

        String page1 = host.run("key 90", "tick 1", Host.TASKS_TAB, Host.FIRST_FILE, Host.STORAGE_TAB, "screen");
        // Stone comes first, from the config, and its X field shows the saved 1.
        assertTrue(page1.contains("\"1. stone\"") && page1.contains("field 210,38 50x16 \"1\"")
                && page1.contains("\"2. white_wool\"") && page1.contains("\"6. lime_wool\"")
                && !page1.contains("air") && page1.contains("\"Page 1/2 (7 blocks)\""), page1);

        // Row 2, white_wool, has fields at y 64; each typed value is saved at once.
        host.run("type 215 64 10", "type 270 64 64", "type 325 64 -5");
        assertTrue(host.file("storage.json").replaceAll("\\s", "").contains("\"white_wool\":{\"chestX\":10,\"chestY\":64,\"chestZ\":-5}"));

        String next = host.run("click 370 185", "screen");
        assertTrue(next.contains("\"7. pink_wool\"") && !next.contains("\"1. stone\""), next);
        assertTrue(host.run("click 110 185", "screen").contains("\"1. stone\""));
        // Scrolling pages the list like the page buttons do.
        assertTrue(host.run("scroll 240 100 -1", "screen").contains("\"7. pink_wool\""));
        assertTrue(host.run("scroll 240 100 1", "screen").contains("\"1. stone\""));
    }

    @Test
    void settingsSavesTypedCommandsAndCyclesTheMoveMode(@TempDir File dir) throws Exception {
        Host host = new Host(dir);
        // The three fields hold the teleport, return and sethome commands, and each is saved as
        // typed.
        host.run("key 90", "tick 1", Host.SETTINGS_TAB, "type 230 38 /warp shop", "type 230 62 /home base",
                "type 230 86 /sethome base");
        String storage = host.file("storage.json");
        assertTrue(storage.contains("\"teleportCommand\": \"/warp shop\"") && storage.contains("\"returnCommand\": \"/home base\"")
                && storage.contains("\"setHomeCommand\": \"/sethome base\""), storage);

        // Each click moves to the next mode from Creative Fly; after Walk, two more clicks bring
        // it back to Creative Fly.
        for (String mode : List.of("Always Fly", "Elytra", "Walk")) {
            assertTrue(host.run("click 240 122", "screen").contains("\"Move: " + mode + "\""), mode);
        }
        assertTrue(host.file("settings.json").contains("\"moveMode\": \"WALK\""));
        assertTrue(host.run("click 240 122", "click 240 122", "screen").contains("\"Move: Creative Fly\""));
    }

    @Test
    void hudShowsStatePositionMoveModeLookedAtBlockAndStatus(@TempDir File dir) throws Exception {
        whiteMap(dir.toPath().resolve("nbtmapper/k.nbt"), 1, 1);
        Host host = new Host(dir);
        // Defaults with nothing loaded: IDLE, zero progress, the player at 0,64,0 and no looked-at
        // block; lines step 5 pixels down from y 4.
        assertEquals("""
                text 412,4 "[NbtMapper Debug]"
                text 412,9 "State: IDLE"
                text 412,14 "Progress: 0 / 0 (0.0%)"
                text 412,19 "Pos: 0.0, 64.0, 0.0"
                text 412,24 "Move: Creative Fly"
                text 412,29 "LookPos: -"
                text 412,34 "LookBlock: -"
                """, host.run("tick 1", "hud"));
        // A stone block is placed and looked at, so LookPos and LookBlock are filled; loading
        // k.nbt sets the status line.
        String looking = host.run("fill 1 63 2 1 63 2 stone", "look 1 63 2", "key 90", "tick 1", Host.TASKS_TAB,
                Host.FIRST_FILE, "hud");
        assertTrue(looking.contains("\"LookPos: 1, 63, 2\"") && looking.contains("\"LookBlock: stone\"")
                && looking.contains("\"Status: Loaded: k.nbt (1x1, 1 blocks, progress: 0)\""), looking);
    }
}
