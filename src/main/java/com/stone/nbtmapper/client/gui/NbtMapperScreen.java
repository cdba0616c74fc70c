/*
 * Drives a four-tab client panel over the shared NbtMapperController and its StorageConfig. The
 * Main tab edits the build origin, starts or pauses work and sets progress. The Tasks tab lists
 * .nbt files and loads or deletes them. The Storage tab pairs block names with chest coordinates,
 * and the Settings tab edits three commands and the move mode. The static activeTab decides which
 * tab's widgets method_25426 builds. switchTab saves storage edits before changing it, and the
 * render, click and scroll handlers branch on the same value. The task-list click and scroll
 * handlers reuse the layout fields that initTasksTab stores, so a hit lands on the row that was
 * drawn.
 */
package com.stone.nbtmapper.client.gui;

import com.google.gson.Gson;
import com.stone.nbtmapper.client.MoveMode;
import com.stone.nbtmapper.client.NbtMapParser;
import com.stone.nbtmapper.client.NbtMapperClient;
import com.stone.nbtmapper.client.NbtMapperController;
import com.stone.nbtmapper.client.StorageConfig;

import java.awt.Desktop;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Main control panel screen with 4 tabs:
 * Main (status + controls), Tasks (file browser), Storage (chest mapping), Settings (commands).
 */
@Environment(EnvType.CLIENT)
public class NbtMapperScreen extends class_437 {

    /**
     * Fetched once from NbtMapperClient in the constructor; every tab reads and changes build
     * state only through this controller.
     */
    private final NbtMapperController controller;
    /**
     * Taken from the controller; it holds the block-to-chest entries and the three command
     * strings, and the auto-save methods write it to disk after each edit.
     */
    private final StorageConfig storageConfig;

    // Persist active tab across screen instances
    private static int activeTab = 0;

    // ── Main tab widgets ──
    private class_342 xInput, yInput, zInput;
    /**
     * Assigned only in initMainTab, so it stays null if the Main tab was never built in this
     * instance; the render and toggle code check for null before relabelling it.
     */
    private class_4185 toggleButton;
    private class_342 progressInput;
    /**
     * Local copy of the controller's move mode; it is pushed back when a file is loaded, when
     * Start runs, and at once when the Settings button cycles it.
     */
    private MoveMode moveMode;
    /**
     * Read once in the constructor and passed unchanged to every loadMap call from the Tasks tab.
     */
    private int buildFlag;
    /**
     * Drawn in red just above the status bar while non-null; onToggleClicked clears it first, and
     * a successful load clears it.
     */
    private String errorMessage = null;

    // ── Task list tab ──
    private List<File> nbtFiles = new ArrayList<>();
    /**
     * Index of the first file row shown; the scroll handler keeps it between 0 and nbtFiles.size()
     * minus TASK_LIST_MAX_VISIBLE, or 0 when all files fit.
     */
    private int taskListScroll = 0;
    private static final int TASK_LIST_ITEM_HEIGHT = 20;
    /**
     * With rows 20 pixels high the list is at most 10 × 20 = 200 pixels tall; longer lists scroll
     * and show a range indicator under the rows.
     */
    private static final int TASK_LIST_MAX_VISIBLE = 10;
    // Track the list rendering bounds for click detection
    private int taskListTop;
    private int taskListLeft;
    private int taskListWidth;

    // ── Storage tab ──
    private List<BlockEntry> blockEntries = new ArrayList<>();
    /**
     * Index of the first block entry on the page; the arrows and the wheel move it one entry at a
     * time, not one page.
     */
    private int storageScrollOffset = 0;
    /**
     * Six rows at 22 pixels each take 132 pixels, so with rows starting at y 38 the arrow buttons
     * sit at 38 + 132 + 5 = 175.
     */
    private static final int STORAGE_ENTRIES_PER_PAGE = 6;

    // ── Settings tab widgets ──
    private class_342 teleportCmdInput;
    private class_342 returnCmdInput;
    private class_342 setHomeCmdInput;
    private class_4185 moveModeButton;

    // ── Tab buttons (stored to update highlight) ──
    private class_4185 tabMainBtn, tabTasksBtn, tabStorageBtn, tabSettingsBtn;

    // ── Layout constants (shared by main tab) ──
    private static final int MAIN_LEFT_OFFSET = 155;
    /**
     * The content column starts MAIN_LEFT_OFFSET left of centre and is MAIN_CONTENT_W wide, so
     * with 155 and 310 it is centred on the screen.
     */
    private static final int MAIN_CONTENT_W = 310;
    private static final int MAIN_FILE_Y = 30;
    private static final int MAIN_ORIGIN_LABEL_Y = 46;
    private static final int MAIN_INPUT_Y = 56;
    private static final int MAIN_TOGGLE_Y = 84;
    private static final int MAIN_PROGRESS_Y = 126;
    private static final int MAIN_BAR_Y = 150;
    /**
     * These y values run top to bottom: file name, origin label, origin inputs, toggle, progress
     * row, bar, then the Auto and Debug buttons.
     */
    private static final int MAIN_DEBUG_Y = 166;

    /**
     * Copies the move mode and build flag from the controller, so changes made in this screen
     * reach the controller only through the explicit setters below.
     */
    public NbtMapperScreen() {
        super(class_2561.method_43470("NbtMapper"));
        this.controller = NbtMapperClient.getController();
        this.storageConfig = controller.getStorageConfig();
        this.moveMode = controller.getMoveMode();
        this.buildFlag = controller.getBuildFlag();
        // Pause when entering GUI
        NbtMapperController.State state = controller.getState();
        // Any state other than IDLE, PAUSED or FINISHED is paused when the screen is constructed,
        // including LOADING and ERROR, so work halts while the panel is open.
        if (state != NbtMapperController.State.IDLE && state != NbtMapperController.State.PAUSED && state != NbtMapperController.State.FINISHED) {
            controller.pause();
        }
    }

    @Override
    protected void method_25426() {
        // The parent call runs first; the tab buttons and the active tab's widgets are then added
        // on top of whatever it sets up.
        super.method_25426();
        int centerX = this.field_22789 / 2;

        // ── Tab bar ──
        int tabY = 6;
        int tabW = 60;
        int tabGap = 2;
        // Four 60-pixel tabs with three 2-pixel gaps give 4 × 60 + 3 × 2 = 246 pixels, so
        // tabStartX is centerX − 123 and the bar is centred.
        int totalTabW = tabW * 4 + tabGap * 3;
        int tabStartX = centerX - totalTabW / 2;

        // Each tab button's field is kept so highlightActiveTab can set its field_22763 on every
        // frame; each button's action only calls switchTab with its index.
        tabMainBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("Main"), b -> switchTab(0))
                .method_46434(tabStartX, tabY, tabW, 16).method_46431());
        tabTasksBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("Tasks"), b -> switchTab(1))
                .method_46434(tabStartX + tabW + tabGap, tabY, tabW, 16).method_46431());
        tabStorageBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("Storage"), b -> switchTab(2))
                .method_46434(tabStartX + (tabW + tabGap) * 2, tabY, tabW, 16).method_46431());
        tabSettingsBtn = this.method_37063(class_4185.method_46430(class_2561.method_43470("Settings"), b -> switchTab(3))
                .method_46434(tabStartX + (tabW + tabGap) * 3, tabY, tabW, 16).method_46431());

        // Init the active tab's widgets
        switch (activeTab) {
            // Only the active tab's widgets are built; fields that belong to other tabs keep
            // values from an earlier build in this instance or stay null.
            case 0 -> initMainTab();
            case 1 -> initTasksTab();
            case 2 -> initStorageTab();
            case 3 -> initSettingsTab();
        }
    }

    /**
     * The storage entries are written to the config before activeTab changes, because the tab
     * rebuild replaces the Storage widgets that hold unsaved coordinates.
     */
    private void switchTab(int tab) {
        // Save storage data before leaving storage tab
        if (activeTab == 2) saveVisibleStorageEntriesToConfig();
        activeTab = tab;
        // Called after activeTab has its new value; method_25426 reads activeTab to decide which
        // init method runs.
        this.method_41843();
    }

    // ══════════════════════════════════════════════════════════════════════
    // Tab 0: Main
    // ══════════════════════════════════════════════════════════════════════

    private void initMainTab() {
        int centerX = this.field_22789 / 2;
        // All Main tab widgets and labels are placed relative to this left edge; renderMainTab
        // computes the same value so its labels line up with them.
        int left = centerX - MAIN_LEFT_OFFSET;

        // Origin inputs
        int inputW = 60;
        // The three origin inputs sit at left + 10, + 88 and + 166, each 60 wide; renderMainTab
        // draws the X, Y and Z letters at left, + 78 and + 156, just before each one.
        xInput = new class_342(this.field_22793, left + 10, MAIN_INPUT_Y, inputW, 18, class_2561.method_43470("X"));
        xInput.method_1852("0"); xInput.method_1888(false); this.method_37063(xInput);

        yInput = new class_342(this.field_22793, left + 88, MAIN_INPUT_Y, inputW, 18, class_2561.method_43470("Y"));
        yInput.method_1852("0"); yInput.method_1888(false); this.method_37063(yInput);

        zInput = new class_342(this.field_22793, left + 166, MAIN_INPUT_Y, inputW, 18, class_2561.method_43470("Z"));
        zInput.method_1852("0"); zInput.method_1888(false); this.method_37063(zInput);

        // New Site button
        this.method_37063(class_4185.method_46430(class_2561.method_43470("New Site"), button -> {
            // Both the client and its player must exist, because the position and the command
            // sender come from field_22787.field_1724.
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                String setHomeCmd = storageConfig.getSetHomeCommand();
                String msg = "This will:\n- Auto-calculate build origin from current position\n- Execute: " +
                    (setHomeCmd != null ? setHomeCmd : "(none)");
                // setHomeCmd and the message are captured when the button is pressed, so a command
                // edited later is not the one run by this dialog.
                this.field_22787.method_1507(new class_410(confirmed -> {
                    if (confirmed && this.field_22787.field_1724 != null) {
                        // Compute origin from current player position
                        int px = (int) Math.floor(this.field_22787.field_1724.method_23317());
                        int pz = (int) Math.floor(this.field_22787.field_1724.method_23321());
                        // Snaps X to the −64 corner of the 128-wide cell holding the player: px
                        // 100 gives floorDiv(164, 128) = 1, so 128 − 64 = 64; px −10 gives
                        // floorDiv(54, 128) = 0, so −64.
                        int newX = Math.floorDiv(px + 64, 128) * 128 - 64;
                        // Y is cast rather than floored, so it truncates toward zero, unlike X and
                        // Z, which use Math.floor.
                        int newY = (int) this.field_22787.field_1724.method_23318();
                        // Z snaps the same way and then shifts one more block: pz 100 gives 64 − 1
                        // = 63, and pz −10 gives −64 − 1 = −65.
                        int newZ = Math.floorDiv(pz + 64, 128) * 128 - 64 - 1;
                        controller.setOrigin(new class_2338(newX, newY, newZ));
                        // Execute sethome command
                        if (setHomeCmd != null && !setHomeCmd.isEmpty()) {
                            // A leading slash is stripped before sending, so "/sethome work" is
                            // sent as "sethome work"; a null or empty command sends nothing.
                            this.field_22787.field_1724.field_3944.method_45730(
                                setHomeCmd.startsWith("/") ? setHomeCmd.substring(1) : setHomeCmd);
                        }
                    }
                    // Runs after either answer; a fresh NbtMapperScreen is opened, which rereads
                    // the origin from the controller and, through the static activeTab, comes back
                    // on Main.
                    this.field_22787.method_1507(new NbtMapperScreen());
                },
                    class_2561.method_43470("Set New Worksite?"),
                    class_2561.method_43470(msg)
                ));
            }
        }).method_46434(left + MAIN_CONTENT_W - 80, MAIN_INPUT_Y, 80, 18).method_46431());

        // Populate origin
        class_2338 origin = controller.getOrigin();
        // A stored origin is shown unless it is null or equals class_2338.field_10980; otherwise
        // the player's position is cast to int, so −3.7 shows as −3.
        if (origin != null && !origin.equals(class_2338.field_10980)) {
            xInput.method_1852(String.valueOf(origin.method_10263()));
            yInput.method_1852(String.valueOf(origin.method_10264()));
            zInput.method_1852(String.valueOf(origin.method_10260()));
        } else if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            xInput.method_1852(String.valueOf((int) this.field_22787.field_1724.method_23317()));
            yInput.method_1852(String.valueOf((int) this.field_22787.field_1724.method_23318()));
            zInput.method_1852(String.valueOf((int) this.field_22787.field_1724.method_23321()));
        }

        // Toggle button
        this.toggleButton = this.method_37063(
                class_4185.method_46430(class_2561.method_43470(getToggleLabel()), button -> onToggleClicked())
                        .method_46434(left, MAIN_TOGGLE_Y, MAIN_CONTENT_W, 32).method_46431());

        // Progress input
        progressInput = new class_342(this.field_22793, left + 60, MAIN_PROGRESS_Y, 60, 16, class_2561.method_43470("Progress"));
        // Starts with the controller's progress; typing here changes nothing until Set is pressed.
        progressInput.method_1852(String.valueOf(controller.getProgress())); this.method_37063(progressInput);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Set"), button -> {
            try {
                // Only a non-negative whole number is applied: "250" sets progress 250, while
                // "-5", "" or "abc" are ignored and the controller keeps its value.
                int p = Integer.parseInt(progressInput.method_1882().trim());
                if (p >= 0) controller.setProgress(p);
            } catch (NumberFormatException ignored) {}
        }).method_46434(left + 124, MAIN_PROGRESS_Y, 30, 16).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Reset"), button -> {
            // Sets the controller and the input together, so the field does not keep showing a
            // value the controller no longer has.
            controller.setProgress(0); progressInput.method_1852("0");
        }).method_46434(left + 158, MAIN_PROGRESS_Y, 40, 16).method_46431());

        // Auto-next toggle
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Auto: " + (controller.isAutoNext() ? "ON" : "OFF")), button -> {
            // The label is rebuilt from the controller after toggling, so it shows the value
            // actually stored rather than a local guess.
            controller.setAutoNext(!controller.isAutoNext());
            button.method_25355(class_2561.method_43470("Auto: " + (controller.isAutoNext() ? "ON" : "OFF")));
        }).method_46434(left, MAIN_DEBUG_Y, 70, 14).method_46431());

        // Debug toggle
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Debug: " + (NbtMapperClient.isDebugMode() ? "ON" : "OFF")), button -> {
            // Debug mode lives in NbtMapperClient, not the controller; the label is read back from
            // it after toggling.
            NbtMapperClient.toggleDebugMode();
            button.method_25355(class_2561.method_43470("Debug: " + (NbtMapperClient.isDebugMode() ? "ON" : "OFF")));
        }).method_46434(left + MAIN_CONTENT_W - 70, MAIN_DEBUG_Y, 70, 14).method_46431());
    }

    // ══════════════════════════════════════════════════════════════════════
    // Tab 1: Tasks (NBT file list)
    // ══════════════════════════════════════════════════════════════════════

    private void initTasksTab() {
        // The Refresh and Open buttons share row y = 30; the file list starts 26 pixels below, at
        // y = 56.
        int centerX = this.field_22789 / 2;
        int y = 30;

        // Refresh button
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh"), button -> {
            // Rescans first so the rebuilt widgets and the next frame use the new file list.
            scanNbtFiles();
            this.method_41843();
        }).method_46434(centerX - 140, y, 80, 20).method_46431());

        // Open folder button
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Open NBT Folder"), button -> {
            if (this.field_22787 != null) {
                // The folder is created before opening, so Open works on first use; any failure,
                // including java.awt.Desktop being unsupported, is swallowed and the button does
                // nothing.
                Path dir = this.field_22787.field_1697.toPath().resolve("nbtmapper");
                try {
                    Files.createDirectories(dir);
                    Desktop.getDesktop().open(dir.toFile());
                } catch (Exception e) {
                    // ignore
                }
            }
        }).method_46434(centerX - 56, y, 196, 20).method_46431());

        y += 26;

        // Scan NBT files
        scanNbtFiles();

        // Store layout for rendering
        this.taskListTop = y;
        // Left edge and width match the buttons above: centerX − 140 to centerX + 140.
        this.taskListLeft = centerX - 140;
        this.taskListWidth = 280;
    }

    private void scanNbtFiles() {
        // The list is cleared before any check, so a missing client or a failed listing leaves it
        // empty or holding only the files found so far.
        nbtFiles.clear();
        if (this.field_22787 == null) return;

        // Scan nbtmapper/ directory
        Path configDir = this.field_22787.field_1697.toPath().resolve("nbtmapper");
        try {
            // The nbtmapper directory is created if absent, so a first scan finds an empty folder
            // instead of failing.
            Files.createDirectories(configDir);
            try (Stream<Path> stream = Files.list(configDir)) {
                // Files are kept when the full path string ends with ".nbt" and are sorted by file
                // name within this directory; these come before any files from the game directory.
                stream.filter(p -> p.toString().endsWith(".nbt"))
                      .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                      .forEach(p -> nbtFiles.add(p.toFile()));
            }
        } catch (Exception e) {
            // ignore
        }

        // Also check game root directory for .nbt files
        Path gameDir = this.field_22787.field_1697.toPath();
        // Game directory files are appended after the nbtmapper ones and sorted on their own, so
        // the two groups are never interleaved and a name can appear twice.
        try (Stream<Path> stream = Files.list(gameDir)) {
            stream.filter(p -> p.toString().endsWith(".nbt"))
                  .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                  .forEach(p -> nbtFiles.add(p.toFile()));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Pairs the saved progress count with the completed flag read from a file's progress JSON.
     */
    @Environment(EnvType.CLIENT)
    private record FileProgress(int progress, boolean completed) {}

    /**
     * Reads progress data from the JSON progress file for a given NBT file.
     * @return null if no progress file exists, or a FileProgress record
     */
    private FileProgress readProgressForFile(File nbtFile) {
        // The progress file sits beside the .nbt file: "house.nbt" maps to "house_progress.json";
        // replace removes every ".nbt" in the name, not only the last one.
        String baseName = nbtFile.getName().replace(".nbt", "");
        Path progressFile = nbtFile.toPath().getParent().resolve(baseName + "_progress.json");
        if (!Files.exists(progressFile)) return null;
        try {
            String json = Files.readString(progressFile);
            Gson gson = new Gson();
            @SuppressWarnings("unchecked")
            Map<String, Object> data = gson.fromJson(json, Map.class);
            if (data == null || !data.containsKey("progress")) return null;
            int prog = ((Number) data.get("progress")).intValue();
            // Only a JSON boolean true counts as completed; a missing key, false or the string
            // "true" all give false.
            boolean completed = data.containsKey("completed") && Boolean.TRUE.equals(data.get("completed"));
            return new FileProgress(prog, completed);
        } catch (Exception e) {
            // Any read or parse failure, such as a non-numeric progress value, is treated the same
            // as having no progress file.
            return null;
        }
    }

    /**
     * An index outside the current list is ignored, which covers clicks made against a list that
     * has since been rescanned shorter.
     */
    private void selectAndLoadFile(int index) {
        if (index < 0 || index >= nbtFiles.size()) return;
        File nbtFile = nbtFiles.get(index);
        class_2338 origin = controller.getOrigin();
        // No origin set yet: load at the player's place, which the Main tab shows
        if ((origin == null || origin.equals(class_2338.field_10980)) && this.field_22787 != null && this.field_22787.field_1724 != null) {
            origin = new class_2338((int) this.field_22787.field_1724.method_23317(),
                    (int) this.field_22787.field_1724.method_23318(), (int) this.field_22787.field_1724.method_23321());
        }
        // The screen's move mode is pushed before loadMap so the load starts with the mode shown
        // in Settings.
        controller.setMoveMode(moveMode);
        // On failure the message stays visible until the next toggle click or a later successful
        // load.
        if (!controller.loadMap(nbtFile, origin, buildFlag)) {
            errorMessage = "Failed to load: " + nbtFile.getName();
        } else {
            errorMessage = null;
            this.method_41843();
        }
    }

    /**
     * Deletes the .nbt file and then its progress file, both through deleteIfExists, so a missing
     * file is not an error.
     */
    private void deleteNbtFile(int index) {
        if (index < 0 || index >= nbtFiles.size()) return;
        File file = nbtFiles.get(index);
        try {
            Files.deleteIfExists(file.toPath());
            // Also delete associated progress file
            String baseName = file.getName().replace(".nbt", "");
            // Uses the same name rule as readProgressForFile, so the progress file removed is the
            // one the list read.
            Path progressFile = file.toPath().getParent().resolve(baseName + "_progress.json");
            Files.deleteIfExists(progressFile);
        } catch (Exception e) {
            // ignore
        }
        // The list is rescanned even when deletion failed, so the rows always reflect what is on
        // disk.
        scanNbtFiles();
        this.method_41843();
    }

    // ══════════════════════════════════════════════════════════════════════
    // Tab 2: Storage
    // ══════════════════════════════════════════════════════════════════════

    private void initStorageTab() {
        // Save current visible entries' data before rebuilding
        saveVisibleStorageEntriesToConfig();

        // The save call above must run before collectBlockNames, because that method discards the
        // BlockEntry objects whose widgets hold the typed coordinates.
        int centerX = this.field_22789 / 2;
        int y = 38;

        // Build entry list (all block names)
        collectBlockNames();
        // Widgets are built only for the six entries on the current page; every other entry keeps
        // null inputs.
        createStorageEntryWidgets(y);

        // Page navigation
        int scrollY = y + (STORAGE_ENTRIES_PER_PAGE * 22) + 5;
        // Back button
        this.method_37063(class_4185.method_46430(class_2561.method_43470("<"), button -> {
            // Moves back one entry, not one page, and does nothing at offset 0.
            if (storageScrollOffset > 0) {
                storageScrollOffset--;
                this.method_41843();
            }
        }).method_46434(centerX - 140, scrollY, 20, 20).method_46431());

        // Forward button
        this.method_37063(class_4185.method_46430(class_2561.method_43470(">"), button -> {
            // Moves forward one entry only while an entry lies past the page, so with 10 entries
            // the largest offset is 4, showing entries 5 to 10.
            if (storageScrollOffset + STORAGE_ENTRIES_PER_PAGE < blockEntries.size()) {
                storageScrollOffset++;
                this.method_41843();
            }
        }).method_46434(centerX + 120, scrollY, 20, 20).method_46431());
    }

    private void collectBlockNames() {
        // LinkedHashSet keeps insertion order and drops repeats, so names already in the config
        // come first and map names are appended only if new.
        Set<String> names = new LinkedHashSet<>();
        for (String name : storageConfig.getEntries().keySet()) {
            names.add(name);
        }
        NbtMapParser.MapData mapData = controller.getMapData();
        if (mapData != null) {
            // Air-like names are checked before replacement, so they are skipped even if the
            // replacement map would rename them.
            for (String name : mapData.names) {
                // Skip air-like blocks
                if (name.equals("air") || name.equals("void_air") || name.equals("cave_air") || name.equals("structure_void")) continue;
                // Apply block replacements for display
                Map<String, String> replacements = controller.getBlockReplacements();
                // Names are shown after replacement; two source names that map to the same name
                // give one entry.
                String effectiveName = replacements.getOrDefault(name, name);
                names.add(effectiveName);
            }
        }
        // Each BlockEntry is new, so any widget references from the previous build are dropped
        // here.
        blockEntries.clear();
        for (String name : names) {
            blockEntries.add(new BlockEntry(name));
        }
    }

    private void createStorageEntryWidgets(int startY) {
        int centerX = this.field_22789 / 2;
        // The page end is capped at the list size: offset 4 with 7 entries gives end 7, so rows
        // are built for indices 4, 5 and 6.
        int end = Math.min(storageScrollOffset + STORAGE_ENTRIES_PER_PAGE, blockEntries.size());
        for (int i = storageScrollOffset; i < end; i++) {
            BlockEntry entry = blockEntries.get(i);
            // Rows are placed relative to the page, so index 4 at offset 4 draws in the first row
            // at startY.
            int y = startY + (i - storageScrollOffset) * 22;
            entry.xInput = new class_342(this.field_22793, centerX - 30, y, 50, 16, class_2561.method_43470("X"));
            entry.xInput.method_1880(7);
            entry.xInput.method_47404(class_2561.method_43470("X"));
            // Each of the three inputs calls autoSaveStorageConfig on change, so the config on
            // disk follows the typing without a Save button.
            entry.xInput.method_1863(text -> autoSaveStorageConfig());
            entry.yInput = new class_342(this.field_22793, centerX + 25, y, 50, 16, class_2561.method_43470("Y"));
            entry.yInput.method_1880(7);
            entry.yInput.method_47404(class_2561.method_43470("Y"));
            entry.yInput.method_1863(text -> autoSaveStorageConfig());
            entry.zInput = new class_342(this.field_22793, centerX + 80, y, 50, 16, class_2561.method_43470("Z"));
            entry.zInput.method_1880(7);
            entry.zInput.method_47404(class_2561.method_43470("Z"));
            entry.zInput.method_1863(text -> autoSaveStorageConfig());

            // Only names already stored get their coordinates filled in; new names start with
            // three empty inputs.
            StorageConfig.ChestEntry existing = storageConfig.getEntry(entry.blockName);
            if (existing != null) {
                entry.xInput.method_1852(String.valueOf(existing.chestX));
                entry.yInput.method_1852(String.valueOf(existing.chestY));
                entry.zInput.method_1852(String.valueOf(existing.chestZ));
            }
            this.method_37063(entry.xInput);
            this.method_37063(entry.yInput);
            this.method_37063(entry.zInput);
        }
    }

    private void saveVisibleStorageEntriesToConfig() {
        // Walks every entry but acts only on those with widgets, which after a rebuild are the
        // ones on the current page.
        for (BlockEntry entry : blockEntries) {
            if (entry.xInput == null) continue;
            try {
                int x = Integer.parseInt(entry.xInput.method_1882().trim());
                int y = Integer.parseInt(entry.yInput.method_1882().trim());
                int z = Integer.parseInt(entry.zInput.method_1882().trim());
                // All three fields must parse; if any is blank or non-numeric the entry is not
                // written and any earlier stored value stays.
                storageConfig.setEntry(entry.blockName, new StorageConfig.ChestEntry(x, y, z));
            } catch (NumberFormatException ignored) {}
        }
    }

    /** Auto-save after each input change */
    private void autoSaveStorageConfig() {
        saveVisibleStorageEntriesToConfig();
        // Saved to disk after every change to any storage input.
        storageConfig.save();
    }

    // ══════════════════════════════════════════════════════════════════════
    // Tab 3: Settings
    // ══════════════════════════════════════════════════════════════════════

    private void initSettingsTab() {
        // The y values 34, 58 and 82 match the labels that renderSettingsTab draws at centerX −
        // 140 to the left of each input.
        int centerX = this.field_22789 / 2;
        int y = 34;

        // Teleport command
        teleportCmdInput = new class_342(this.field_22793, centerX - 20, y, 160, 16, class_2561.method_43470("TP Store"));
        teleportCmdInput.method_1880(100);
        // The stored text is set before the change listener is attached, so filling in the current
        // value happens before autoSaveSettings is wired up.
        teleportCmdInput.method_1852(storageConfig.getTeleportCommand());
        teleportCmdInput.method_47404(class_2561.method_43470("/home store"));
        // Each of the three command inputs saves all three commands on every change.
        teleportCmdInput.method_1863(text -> autoSaveSettings());
        this.method_37063(teleportCmdInput);

        y += 24;
        // Return command
        returnCmdInput = new class_342(this.field_22793, centerX - 20, y, 160, 16, class_2561.method_43470("TP Back"));
        returnCmdInput.method_1880(100);
        returnCmdInput.method_1852(storageConfig.getReturnCommand());
        returnCmdInput.method_47404(class_2561.method_43470("/home work"));
        returnCmdInput.method_1863(text -> autoSaveSettings());
        this.method_37063(returnCmdInput);

        y += 24;
        // Sethome command
        setHomeCmdInput = new class_342(this.field_22793, centerX - 20, y, 160, 16, class_2561.method_43470("SetHome"));
        setHomeCmdInput.method_1880(100);
        setHomeCmdInput.method_1852(storageConfig.getSetHomeCommand());
        setHomeCmdInput.method_47404(class_2561.method_43470("/sethome work"));
        setHomeCmdInput.method_1863(text -> autoSaveSettings());
        this.method_37063(setHomeCmdInput);

        y += 30;
        // Move mode
        moveModeButton = this.method_37063(
                class_4185.method_46430(class_2561.method_43470("Move: " + moveMode.getDisplayName()), button -> {
                    // Cycles through the modes using next() and sends the new mode to the
                    // controller at once, not only on the next Start.
                    moveMode = moveMode.next();
                    button.method_25355(class_2561.method_43470("Move: " + moveMode.getDisplayName()));
                    controller.setMoveMode(moveMode);
                }).method_46434(centerX - 140, y, 280, 20).method_46431());
    }

    private void autoSaveSettings() {
        // The null checks skip inputs not yet built in this instance, because a listener can run
        // before the later inputs exist; values are trimmed before storing.
        if (teleportCmdInput != null) storageConfig.setTeleportCommand(teleportCmdInput.method_1882().trim());
        if (returnCmdInput != null) storageConfig.setReturnCommand(returnCmdInput.method_1882().trim());
        if (setHomeCmdInput != null) storageConfig.setSetHomeCommand(setHomeCmdInput.method_1882().trim());
        storageConfig.save();
    }

    // ══════════════════════════════════════════════════════════════════════
    // Shared logic
    // ══════════════════════════════════════════════════════════════════════

    private void onToggleClicked() {
        // Cleared first, so an old message goes away even when this click changes nothing.
        errorMessage = null;
        NbtMapperController.State state = controller.getState();

        // With nothing loaded there is nothing to start, so only the hint is shown.
        if (state == NbtMapperController.State.IDLE) {
            errorMessage = "Load an NBT file first!";
            return;
        }

        // PAUSED, LOADING and ERROR start work after pushing the screen's move mode and the origin
        // typed in the X, Y and Z inputs.
        if (state == NbtMapperController.State.PAUSED || state == NbtMapperController.State.LOADING
                || state == NbtMapperController.State.ERROR) {
            controller.setMoveMode(moveMode);
            // An unparsable origin field leaves the controller's current origin as is, and start
            // still runs.
            saveOriginToController();
            controller.start();
        } else if (state == NbtMapperController.State.FINISHED) {
            // stay
        } else {
            // Any other state is treated as running and paused; FINISHED, above, changes nothing.
            controller.pause();
        }

        // Relabelled at once from the new state instead of waiting for the next frame.
        if (toggleButton != null) {
            toggleButton.method_25355(class_2561.method_43470(getToggleLabel()));
        }
    }

    private String getToggleLabel() {
        NbtMapperController.State state = controller.getState();
        // Five states show Start, matching the states onToggleClicked answers with a hint, a start
        // or nothing; every other state shows Pause.
        if (state == NbtMapperController.State.IDLE || state == NbtMapperController.State.PAUSED
                || state == NbtMapperController.State.LOADING || state == NbtMapperController.State.ERROR
                || state == NbtMapperController.State.FINISHED) {
            return "▶ Start";
        }
        return "⏸ Pause";
    }

    /**
     * Each coordinate is parsed after trimming; if any fails the origin is not changed at all.
     */
    private void saveOriginToController() {
        try {
            int x = Integer.parseInt(xInput.method_1882().trim());
            int y = Integer.parseInt(yInput.method_1882().trim());
            int z = Integer.parseInt(zInput.method_1882().trim());
            controller.setOrigin(new class_2338(x, y, z));
        } catch (NumberFormatException ignored) {}
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The parent draws first, so all the text drawn below lands on top of the background and
        // widgets.
        super.method_25394(context, mouseX, mouseY, delta); // renders background + widgets

        int centerX = this.field_22789 / 2;

        // Dynamically update toggle label (Main tab)
        if (activeTab == 0 && toggleButton != null) {
            // Refreshed every frame so the label follows state changes made by the controller
            // while the screen is open.
            toggleButton.method_25355(class_2561.method_43470(getToggleLabel()));
        }

        // Highlight active tab
        highlightActiveTab();

        // Tab-specific rendering
        switch (activeTab) {
            case 0 -> renderMainTab(context, mouseX, mouseY);
            case 1 -> renderTasksTab(context, mouseX, mouseY);
            case 2 -> renderStorageTab(context, mouseX, mouseY);
            case 3 -> renderSettingsTab(context, mouseX, mouseY);
        }

        // ── Bottom status bar (common to all tabs) ──
        int statusY = this.field_22790 - 32;
        String stateStr = "State: " + controller.getState().name();
        // The percentage comes from the controller and is printed with one decimal, for example
        // 250 of 1000 shows 25.0%.
        String progressStr = String.format("Progress: %d / %d (%.1f%%)",
                controller.getProgress(), controller.getTotalBlocks(), controller.getProgressPercent());
        String msg = controller.getStatusMessage();

        // Colours are ARGB with full alpha; the error line is centred 12 pixels above the state
        // line.
        context.method_25303(this.field_22793, stateStr, centerX - 140, statusY, 0xFFFFFFFF);
        context.method_25303(this.field_22793, progressStr, centerX - 140, statusY + 11, 0xFFFFFF55);
        if (msg != null && !msg.isEmpty()) {
            context.method_25303(this.field_22793, msg, centerX - 140, statusY + 22, 0xFFAAAAAA);
        }
        if (errorMessage != null) {
            context.method_25300(this.field_22793, errorMessage, centerX, statusY - 12, 0xFFFF5555);
        }
    }

    private void highlightActiveTab() {
        // field_22763 is set false only on the active tab's button and true on the other three, on
        // every frame.
        if (tabMainBtn != null) tabMainBtn.field_22763 = (activeTab != 0);
        if (tabTasksBtn != null) tabTasksBtn.field_22763 = (activeTab != 1);
        if (tabStorageBtn != null) tabStorageBtn.field_22763 = (activeTab != 2);
        if (tabSettingsBtn != null) tabSettingsBtn.field_22763 = (activeTab != 3);
    }

    private void renderMainTab(class_332 context, int mouseX, int mouseY) {
        int centerX = this.field_22789 / 2;
        int left = centerX - MAIN_LEFT_OFFSET;

        // Current NBT file info
        String fileName = controller.getLastNbtFileName();
        NbtMapParser.MapData mapData = controller.getMapData();
        String fileInfo;
        // A file name with map data also shows sizeX × sizeZ, for example "house.nbt  (128x128)".
        if (fileName != null && !fileName.isEmpty()) {
            if (mapData != null) {
                fileInfo = fileName + "  (" + mapData.sizeX + "x" + mapData.sizeZ + ")";
            } else {
                fileInfo = fileName;
            }
        } else {
            fileInfo = "No file loaded (select in Tasks tab)";
        }
        context.method_25303(this.field_22793, fileInfo, left, MAIN_FILE_Y, 0xFF55FF55);

        // Build origin label + separate X/Y/Z labels
        context.method_25303(this.field_22793, "Build Origin", left, MAIN_ORIGIN_LABEL_Y, 0xFFAAAAAA);
        // These letters are drawn 5 pixels below the input row so they sit level with the text
        // inside the 18-pixel inputs.
        context.method_25303(this.field_22793, "X", left, MAIN_INPUT_Y + 5, 0xFFFFFFFF);
        context.method_25303(this.field_22793, "Y", left + 78, MAIN_INPUT_Y + 5, 0xFFFFFFFF);
        context.method_25303(this.field_22793, "Z", left + 156, MAIN_INPUT_Y + 5, 0xFFFFFFFF);

        // Progress setter label + current progress
        context.method_25303(this.field_22793, "Progress:", left, MAIN_PROGRESS_Y + 4, 0xFFAAAAAA);
        int total = controller.getTotalBlocks();
        int progress = controller.getProgress();
        // With no total the text is "N/A", and the bar below is left unfilled, so nothing is
        // divided by zero.
        String progressText = total > 0
            ? String.format("%d / %d (%.1f%%)", progress, total, controller.getProgressPercent())
            : "N/A";
        context.method_25303(this.field_22793, progressText, left + 210, MAIN_PROGRESS_Y + 4, 0xFFFFFF55);

        // Progress bar
        int barX = left;
        int barY = MAIN_BAR_Y;
        int barWidth = MAIN_CONTENT_W;
        int barHeight = 8;

        context.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF333333);
        if (total > 0) {
            // Multiplying as long keeps 310 × progress from overflowing int; 500 of 1000 blocks
            // gives 310 × 500 / 1000 = 155 pixels filled.
            int filled = (int) ((long) barWidth * progress / total);
            if (filled > 0) {
                context.method_25294(barX, barY, barX + filled, barY + barHeight, 0xFF55CC55);
            }
        }
    }

    private void renderTasksTab(class_332 context, int mouseX, int mouseY) {
        int centerX = this.field_22789 / 2;

        if (nbtFiles.isEmpty()) {
            context.method_25300(this.field_22793, "No .nbt files found",
                    centerX, taskListTop + 20, 0xFFFFAA55);
        } else {
            // At most 10 rows are drawn; fewer files make the backdrop shorter, for example 4
            // files give 80 pixels.
            int visible = Math.min(TASK_LIST_MAX_VISIBLE, nbtFiles.size());
            int listHeight = visible * TASK_LIST_ITEM_HEIGHT;

            // Background
            context.method_25294(taskListLeft, taskListTop,
                    taskListLeft + taskListWidth, taskListTop + listHeight, 0x80222222);

            String currentFile = controller.getLastNbtFileName();
            for (int i = 0; i < visible; i++) {
                // Rows show files from taskListScroll on; the break stops early if the list is
                // shorter than scroll plus rows.
                int fileIdx = taskListScroll + i;
                if (fileIdx >= nbtFiles.size()) break;
                File file = nbtFiles.get(fileIdx);

                int itemY = taskListTop + i * TASK_LIST_ITEM_HEIGHT;
                // The hover area ends 30 pixels before the right edge, leaving the delete X column
                // out of the row highlight.
                boolean hovered = mouseX >= taskListLeft && mouseX < taskListLeft + taskListWidth - 30
                        && mouseY >= itemY && mouseY < itemY + TASK_LIST_ITEM_HEIGHT;
                // The match is on file name alone, so a file with the same name in both scanned
                // directories shows as loaded twice.
                boolean isLoaded = file.getName().equals(currentFile);

                // Highlight
                if (hovered) {
                    context.method_25294(taskListLeft, itemY,
                            taskListLeft + taskListWidth - 30, itemY + TASK_LIST_ITEM_HEIGHT, 0xFF444466);
                } else if (isLoaded) {
                    context.method_25294(taskListLeft, itemY,
                            taskListLeft + taskListWidth - 30, itemY + TASK_LIST_ITEM_HEIGHT, 0xFF335533);
                }

                // File name with progress
                String name = truncate(file.getName(), 28);
                // The progress file is read from disk for each visible row on every frame, so
                // external updates show without pressing Refresh.
                FileProgress fp = readProgressForFile(file);
                boolean completed = fp != null && fp.completed;
                // Dim completed files
                int nameColor = completed ? 0xFF888888 : (isLoaded ? 0xFF55FF55 : (hovered ? 0xFFFFFFFF : 0xFFCCCCCC));
                String prefix = completed ? "[done] " : "";
                context.method_25303(this.field_22793, prefix + name,
                        taskListLeft + 4, itemY + 6, nameColor);

                // Progress display
                if (fp != null) {
                    // Shows the saved block count, for example "#1200", 75 pixels in from the
                    // right edge.
                    String progStr = "#" + fp.progress;
                    int progColor = completed ? 0xFF55FF55 : 0xFFFFFF55;
                    context.method_25303(this.field_22793, progStr,
                            taskListLeft + taskListWidth - 75, itemY + 6, progColor);
                }

                // Delete button (small X)
                boolean delHovered = mouseX >= taskListLeft + taskListWidth - 28
                        && mouseX < taskListLeft + taskListWidth
                        && mouseY >= itemY && mouseY < itemY + TASK_LIST_ITEM_HEIGHT;
                // The X turns bright red when the pointer is over the last 28 pixels of the row,
                // the same zone method_25402 treats as delete.
                int delColor = delHovered ? 0xFFFF5555 : 0xFF885555;
                context.method_25303(this.field_22793, "X",
                        taskListLeft + taskListWidth - 18, itemY + 6, delColor);
            }

            // Scroll indicator
            if (nbtFiles.size() > TASK_LIST_MAX_VISIBLE) {
                // With 15 files and scroll 5 this reads "6-15 / 15".
                String scrollInfo = String.format("%d-%d / %d",
                        taskListScroll + 1,
                        Math.min(taskListScroll + TASK_LIST_MAX_VISIBLE, nbtFiles.size()),
                        nbtFiles.size());
                context.method_25300(this.field_22793, scrollInfo,
                        centerX, taskListTop + visible * TASK_LIST_ITEM_HEIGHT + 4, 0xFF888888);
            }
        }

        // Hint text
        context.method_25300(this.field_22793, "Place .nbt files in nbtmapper/ directory",
                centerX, this.field_22790 - 52, 0xFF666666);
    }

    private void renderStorageTab(class_332 context, int mouseX, int mouseY) {
        int centerX = this.field_22789 / 2;
        int y = 38;

        // Column headers sit 10 pixels above the first row and line up with the inputs built in
        // createStorageEntryWidgets.
        context.method_25303(this.field_22793, "Block", centerX - 140, y - 10, 0xFFFFFF55);
        context.method_25303(this.field_22793, "Chest X", centerX - 30, y - 10, 0xFFFFFF55);
        context.method_25303(this.field_22793, "Y", centerX + 35, y - 10, 0xFFFFFF55);
        context.method_25303(this.field_22793, "Z", centerX + 90, y - 10, 0xFFFFFF55);

        // An empty list happens only when the config has no entries and no map is loaded, or the
        // map holds only air-like names.
        if (blockEntries.isEmpty()) {
            context.method_25303(this.field_22793, "No entries. Load an NBT file first.",
                    centerX - 140, y + 4, 0xFFFFAA55);
        }

        // Render entry labels
        int end = Math.min(storageScrollOffset + STORAGE_ENTRIES_PER_PAGE, blockEntries.size());
        for (int i = storageScrollOffset; i < end; i++) {
            BlockEntry entry = blockEntries.get(i);
            int entryY = y + (i - storageScrollOffset) * 22;
            // Names are numbered from 1 and cut to 20 characters: "12. minecraft_oak_planks"
            // becomes "12. minecraft_oak_" plus "..".
            String displayName = (i + 1) + ". " + entry.blockName;
            if (displayName.length() > 20) displayName = displayName.substring(0, 18) + "..";
            context.method_25303(this.field_22793, displayName, centerX - 140, entryY + 4, 0xFF55FF55);
        }

        // Page info
        int scrollY = y + (STORAGE_ENTRIES_PER_PAGE * 22) + 10;
        // Ceiling division with a floor of 1: 13 entries give (13 + 5) / 6 = 3 pages, and 0
        // entries give 1.
        int totalPages = Math.max(1, (blockEntries.size() + STORAGE_ENTRIES_PER_PAGE - 1) / STORAGE_ENTRIES_PER_PAGE);
        // Since the offset moves one entry at a time, the page shown is the one holding the first
        // row: offset 7 gives page 2.
        int currentPage = (storageScrollOffset / STORAGE_ENTRIES_PER_PAGE) + 1;
        String pageInfo = String.format("Page %d/%d (%d blocks)", currentPage, totalPages, blockEntries.size());
        context.method_25300(this.field_22793, pageInfo, centerX, scrollY, 0xFFAAAAAA);
    }

    private void renderSettingsTab(class_332 context, int mouseX, int mouseY) {
        int centerX = this.field_22789 / 2;
        int y = 34;

        // Teleport command label
        context.method_25303(this.field_22793, "TP to store:", centerX - 140, y + 4, 0xFFAAAAAA);

        // Return command label
        y += 24;
        context.method_25303(this.field_22793, "TP to worksite:", centerX - 140, y + 4, 0xFFAAAAAA);

        // Sethome command label
        y += 24;
        context.method_25303(this.field_22793, "Update home:", centerX - 140, y + 4, 0xFFAAAAAA);

        // Move mode has its own button
    }

    // ── Input handling ──

    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        double mouseX = event.comp_4798();
        double mouseY = event.comp_4799();

        // Task list click
        if (activeTab == 1 && !nbtFiles.isEmpty()) {
            int visible = Math.min(TASK_LIST_MAX_VISIBLE, nbtFiles.size());
            int listHeight = visible * TASK_LIST_ITEM_HEIGHT;
            // Handled only on the Tasks tab while files exist and the click falls inside the drawn
            // rows; other clicks go to the parent.
            if (mouseX >= taskListLeft && mouseX < taskListLeft + taskListWidth
                    && mouseY >= taskListTop && mouseY < taskListTop + listHeight) {
                // Rows are 20 pixels high, so a click 45 pixels below taskListTop falls in row 2,
                // which is file taskListScroll + 2.
                int clickedRow = (int) ((mouseY - taskListTop) / TASK_LIST_ITEM_HEIGHT);
                int fileIdx = taskListScroll + clickedRow;
                // Clicks in the last 28 pixels of a row delete that file; clicks anywhere else in
                // the row load it.
                if (fileIdx >= 0 && fileIdx < nbtFiles.size()) {
                    // Check if click was on the delete X button
                    if (mouseX >= taskListLeft + taskListWidth - 28) {
                        deleteNbtFile(fileIdx);
                    } else {
                        selectAndLoadFile(fileIdx);
                    }
                    // The click is consumed, so the parent never sees it.
                    return true;
                }
            }
        }

        return super.method_25402(event, doubled);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Task list scroll
        if (activeTab == 1 && !nbtFiles.isEmpty()) {
            int visible = Math.min(TASK_LIST_MAX_VISIBLE, nbtFiles.size());
            int listHeight = visible * TASK_LIST_ITEM_HEIGHT;
            if (mouseX >= taskListLeft && mouseX < taskListLeft + taskListWidth
                    && mouseY >= taskListTop && mouseY < taskListTop + listHeight) {
                // With 15 files the scroll can reach at most 5; with 10 or fewer it stays 0.
                int maxScroll = Math.max(0, nbtFiles.size() - TASK_LIST_MAX_VISIBLE);
                // Wheel up gives a positive scrollY and lowers the index; from scroll 3, a notch
                // down gives 4, and the result is clamped between 0 and maxScroll.
                taskListScroll = Math.max(0, Math.min(maxScroll, taskListScroll - (int) scrollY));
                return true;
            }
        }
        // Storage tab scroll
        if (activeTab == 2) {
            // On the Storage tab the wheel works anywhere on screen and, like the arrows, moves
            // one entry and rebuilds the page.
            if (scrollY > 0 && storageScrollOffset > 0) {
                storageScrollOffset--;
                this.method_41843();
                return true;
            } else if (scrollY < 0 && storageScrollOffset + STORAGE_ENTRIES_PER_PAGE < blockEntries.size()) {
                storageScrollOffset++;
                this.method_41843();
                return true;
            }
        }
        // Scrolls not consumed above, including a storage scroll already at either end, fall
        // through to the parent.
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    private static String truncate(String s, int maxLen) {
        // Longer names keep maxLen − 3 characters plus "...": a 30-character name with maxLen 28
        // becomes 25 characters and "...", 28 in all.
        if (s.length() <= maxLen) return s;
        return s.substring(0, maxLen - 3) + "...";
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    // ── BlockEntry ──

    @Environment(EnvType.CLIENT)
    private static class BlockEntry {
        /**
         * Holds one block name and, while that entry is on the current page, its three coordinate
         * inputs; entries off the page keep null inputs, which saveVisibleStorageEntriesToConfig
         * skips.
         */
        String blockName;
        class_342 xInput, yInput, zInput;

        BlockEntry(String blockName) {
            this.blockName = blockName;
        }
    }
}
