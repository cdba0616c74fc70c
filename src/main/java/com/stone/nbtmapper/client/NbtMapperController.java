/*
 * Builds a parsed NBT map in the world one path index at a time. The work runs from tick(), a
 * state machine whose NEXT, EQUIPPING, MOVING, PLACING and SUPPLYING handlers run back to back
 * within a tick until the state settles. NEXT resolves an index through resolveBlock and
 * determinePlaceTarget, which set the shared currentBlockName, currentWorldPos and needCobblestone
 * fields that the later states act on. A non-cobblestone block with air below first gets a
 * cobblestone base, and then the same index is revisited for the block itself. Missing blocks
 * start a supply run through SupplyHelper or an auto-pause that resumes after a countdown. Per-map
 * progress and global settings are written as JSON under the nbtmapper folder, so a new session
 * reloads the last map and restarts it if it was running.
 */
package com.stone.nbtmapper.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.stone.nbtmapper.NbtMapperMod;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2842;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_7923;

/**
 * Main controller for the NBT build process.
 * Manages the state machine, coordinates movement and placement, and implements auto-resume.
 */
@Environment(EnvType.CLIENT)
public class NbtMapperController {

    /**
     * Shared with each helper built in the constructor; field_1697 is the root for the nbtmapper
     * folder, and field_1724 and field_1687 are null-checked before use.
     */
    private final class_310 mc;
    private final MoveHelper moveHelper;
    private final BuildHelper buildHelper;
    private final InventoryHelper inventoryHelper;
    private final StorageConfig storageConfig;
    /**
     * Built on the same MoveHelper and StorageConfig as the controller, so a supply run and the
     * build share one movement state and one storage setup.
     */
    private final SupplyHelper supplyHelper;

    @Environment(EnvType.CLIENT)
    public enum State {
        /**
         * Only LOADING, MOVING, EQUIPPING, PLACING, NEXT and SUPPLYING have handlers in tick();
         * IDLE, PAUSED, FINISHED and ERROR make tick() do nothing.
         */
        IDLE, LOADING, MOVING, EQUIPPING, PLACING, VERIFYING, NEXT, SUPPLYING, PAUSED, FINISHED, ERROR
    }

    private State state = State.IDLE;
    private NbtMapParser.MapData mapData;
    /**
     * Index into the path order, from 0 to totalBlocks; it advances only for a top block, never
     * for a cobblestone base.
     */
    private int progress = 0;
    private int totalBlocks = 0;
    /**
     * Passed to PathCalculator.getPosByIndex to choose the path order, and stored in both JSON
     * files.
     */
    private int buildFlag = 2;
    private MoveMode moveMode = MoveMode.CREATIVE_FLY;
    /**
     * Anchor to which each block's relative position is added; it stays class_2338.field_10980
     * until loadSettings or loadMap supplies one.
     */
    private class_2338 origin = class_2338.field_10980;
    /**
     * These three are set by determinePlaceTarget as a side effect; EQUIPPING, MOVING and PLACING
     * act on them rather than resolving the index again.
     */
    private String currentBlockName;
    private class_2338 currentWorldPos;
    /**
     * True while the target is the cobblestone base under the block at progress, rather than the
     * block itself.
     */
    private boolean needCobblestone;

    // Wait and auto-resume counters
    private int waitTicks = 0;
    /**
     * Records whether the last pause came from the user; written by pauseInternal.
     */
    private boolean userPaused = false;
    /**
     * -1 means no countdown; a positive value counts down in tick() while PAUSED and calls start()
     * when it reaches 0.
     */
    private int autoResumeCountdown = -1;
    private static final int AUTO_RESUME_DELAY = 400; // ~20 seconds

    // Retry tracking
    private int moveRetries = 0;
    /**
     * Reset to 0 for each new target in tickNext; tickPlacing skips the target once it reaches
     * MAX_RETRIES.
     */
    private int placeRetries = 0;
    /**
     * True while waiting for the return command to move the player; teleportBackPos is the
     * position at send time and teleportWaitTicks counts down from TELEPORT_TIMEOUT.
     */
    private boolean teleportingBack = false;
    private class_243 teleportBackPos;
    private int teleportWaitTicks;
    private static final int TELEPORT_TIMEOUT = 200; // ~10 seconds

    /**
     * Shared cap for moveRetries and placeRetries; reaching it skips the current target.
     */
    private static final int MAX_RETRIES = 10;
    private static final int TICKS_AFTER_PLACE = 3;
    /**
     * Values for waitTicks after an equip; tick() returns early while waitTicks > 0, so 1 skips
     * exactly the next tick.
     */
    private static final int HOTBAR_SWITCH_WAIT_TICKS = 1;
    private static final int INVENTORY_SWAP_WAIT_TICKS = 1;
    /**
     * Number of path indices scanned to build upcomingBlockHints.
     */
    private static final int LOOKAHEAD_BLOCKS = 48;
    /**
     * Prefill limits: LOOKAHEAD is how many indices after the current one are scanned, BATCH caps
     * placements per call, and RESERVE is how many items are kept back.
     */
    private static final int COBBLESTONE_PREFILL_LOOKAHEAD = 130;
    private static final int COBBLESTONE_PREFILL_BATCH = 8;
    private static final int COBBLESTONE_PREFILL_RESERVE = 8;
    private static final int BLOCK_PREFILL_LOOKAHEAD = 130;
    private static final int BLOCK_PREFILL_BATCH = 8;
    private static final int BLOCK_PREFILL_RESERVE = 4;
    /**
     * Largest distance from MoveHelper.distanceTo to the point class_243.method_24953 builds from
     * the target at which placing is tried; beyond it the player is moved.
     */
    private static final double PLACE_DISTANCE = 4.0;

    /**
     * Names needed soon; passed to inventoryHelper.equipBlockSmart together with the block to
     * equip.
     */
    private final Set<String> upcomingBlockHints = new HashSet<>();
    /**
     * Name-to-count request for one supply batch; cleared and refilled each time
     * ensureBlockAvailable starts a run.
     */
    private final Map<String, Integer> supplyAmounts = new HashMap<>();
    /**
     * Maps a palette name to the name built in its place; read by resolveBlock and filled through
     * addBlockReplacement.
     */
    private final Map<String, String> blockReplacements = new HashMap<>();

    /**
     * Per-map JSON path set by loadMap; while null, saveProgress and loadProgress do nothing.
     */
    private Path progressFile;
    private final Path settingsFile;
    /**
     * Full file name including .nbt; used to reopen the map in a new session and to find the next
     * file for autoNext.
     */
    private String lastNbtFileName = "";
    private boolean autoNext = true;
    private String statusMessage = "";
    /**
     * Cobblestone counts as available only above this count, so holding 8 or fewer starts a supply
     * run.
     */
    private static final int COBBLESTONE_LOW_THRESHOLD = 8;

    /**
     * The helpers are built before loadSettings, because loadSettings may call loadMap and
     * start(), which use them.
     */
    public NbtMapperController(class_310 mc) {
        this.mc = mc;
        this.moveHelper = new MoveHelper(mc);
        this.buildHelper = new BuildHelper(mc);
        this.inventoryHelper = new InventoryHelper(mc);
        this.storageConfig = new StorageConfig(mc);
        this.supplyHelper = new SupplyHelper(mc, moveHelper, storageConfig);

        // Initialize settings file
        Path configDir = mc.field_1697.toPath().resolve("nbtmapper");
        // A failure is only logged; later reads and writes of the settings file then fail and are
        // logged in turn.
        try { Files.createDirectories(configDir); } catch (IOException e) {
            NbtMapperMod.LOGGER.error("[NbtMapper] Failed to create config directory", e);
        }
        this.settingsFile = configDir.resolve("settings.json");
        loadSettings();
    }

    /**
     * One resolved target: the name after replacement, the target Y as stored in the map, and the
     * relative position from the path order.
     */
    @Environment(EnvType.CLIENT)
    private record BlockInfo(String name, int y, class_2338 relPos) {}

    /**
     * Resolve the target block at a given index, with replacements applied.
     */
    private BlockInfo resolveBlock(int index) {
        // An unloaded map or an out-of-range index yields null, which callers treat as nothing to
        // build at that index.
        if (mapData == null || index < 0 || index >= totalBlocks) return null;
        class_2338 relPos = PathCalculator.getPosByIndex(index, mapData.sizeX, mapData.sizeZ, buildFlag);
        // Entries are keyed by the relative X and Z joined with an underscore, for example 3_7, so
        // each column holds one block.
        String key = relPos.method_10263() + "_" + relPos.method_10260();
        String blockData = mapData.data.get(key);
        if (blockData == null) return null;
        // Entry format is paletteIndex:y, so 2:65 gives palette entry 2 at Y 65; Integer.parseInt
        // throws on a non-numeric part, and that is not caught here.
        String[] parts = blockData.split(":");
        if (parts.length < 2) return null;
        int paletteIndex = Integer.parseInt(parts[0]);
        int y = Integer.parseInt(parts[1]);
        if (paletteIndex < 0 || paletteIndex >= mapData.names.size()) return null;
        // The replacement is looked up by palette name; with no entry, the palette name itself is
        // used.
        String name = blockReplacements.getOrDefault(mapData.names.get(paletteIndex), mapData.names.get(paletteIndex));
        if (isAirBlock(name)) return null;
        // Names not found through class_7923.field_41175.method_10250 are skipped like air, so
        // such names never reach placement.
        if (!class_7923.field_41175.method_10250(class_2960.method_60656(name))) {
            return null;
        }
        return new BlockInfo(name, y, relPos);
    }

    /**
     * Check if a block is air (including void_air, cave_air) which should never be placed.
     */
    private static boolean isAirBlock(String name) {
        // The comparison is exact and case-sensitive on the resolved name.
        return name.equals("air") || name.equals("void_air") ||
               name.equals("cave_air") || name.equals("structure_void");
    }

    /**
     * On a parse failure, sets ERROR and returns false without touching progressFile or origin. On
     * success the map starts in PAUSED, and start() or loadNextMap moves it on.
     */
    public boolean loadMap(File nbtFile, class_2338 origin, int flag) {
        this.mapData = NbtMapParser.parse(nbtFile);
        if (mapData == null) {
            statusMessage = "Failed to parse NBT file";
            state = State.ERROR;
            return false;
        }

        this.totalBlocks = mapData.getTotalBlocks();
        // replace removes every .nbt occurrence, so map.nbt gives map_progress.json.
        String fileName = nbtFile.getName().replace(".nbt", "");
        Path configDir = mc.field_1697.toPath().resolve("nbtmapper");
        try { Files.createDirectories(configDir); } catch (IOException e) {
            NbtMapperMod.LOGGER.error("Failed to create config directory", e);
        }
        this.progressFile = configDir.resolve(fileName + "_progress.json");
        // Reset first so a map with no saved progress starts at 0; loadProgress then overwrites
        // the value if the file exists.
        this.progress = 0;

        loadProgress();
        this.origin = origin;
        this.buildFlag = flag;
        statusMessage = String.format("Loaded: %s (%dx%d, %d blocks, progress: %d)",
            nbtFile.getName(), mapData.sizeX, mapData.sizeZ, totalBlocks, progress);
        NbtMapperMod.LOGGER.info(statusMessage);
        // Written back at once, so the progress file records the new origin, flag and move mode.
        saveProgress();
        lastNbtFileName = nbtFile.getName();
        saveSettings();
        state = State.PAUSED;
        return true;
    }

    public void start() {
        if (mapData == null) {
            statusMessage = "No map loaded";
            return;
        }
        // Only PAUSED, LOADING or ERROR move to NEXT; in any other state the call changes nothing.
        // saveSettings then stores running as true.
        if (state == State.PAUSED || state == State.LOADING || state == State.ERROR) {
            state = State.NEXT;
            statusMessage = "Building started";
            saveSettings();
        }
    }

    public void pause() { pauseInternal(true); }

    /**
     * Returns early when the state is already idle, paused or finished, so a repeated auto-pause
     * keeps the first countdown. State becomes PAUSED before saveSettings so that running is saved
     * as false.
     */
    private void pauseInternal(boolean isUserPause) {
        if (state == State.IDLE || state == State.PAUSED || state == State.FINISHED) return;
        state = State.PAUSED;
        moveHelper.stop();
        supplyHelper.reset();
        teleportingBack = false;
        saveProgress();
        saveSettings();
        userPaused = isUserPause;
        if (isUserPause) {
            autoResumeCountdown = -1;
            statusMessage = "Paused at block " + progress + "/" + totalBlocks;
        } else {
            // 400 ticks at 20 ticks per second gives the 20 seconds in the message.
            autoResumeCountdown = AUTO_RESUME_DELAY;
            statusMessage = "Auto-paused, resuming in 20s...";
            NbtMapperMod.LOGGER.warn("[NbtMapper] Auto-paused, will resume in 20s");
        }
    }

    /**
     * Resets to IDLE from any state. start() does not leave IDLE, so the build continues only
     * after loadMap puts it back in PAUSED.
     */
    public void stop() {
        state = State.IDLE;
        moveHelper.stop();
        supplyHelper.reset();
        teleportingBack = false;
        saveProgress();
        statusMessage = "Stopped";
    }

    /**
     * Main tick method called every game tick.
     */
    public void tick() {
        // Handle auto-resume countdown
        if (state == State.PAUSED && autoResumeCountdown > 0) {
            // Example: counting down from 400, the message changes at 380 to 19s and so on. At 0,
            // start() sets NEXT, but this tick still returns, so building begins on the next tick.
            autoResumeCountdown--;
            if (autoResumeCountdown % 20 == 0) {
                statusMessage = "Auto-paused, resuming in " + (autoResumeCountdown / 20) + "s...";
            }
            if (autoResumeCountdown <= 0) {
                NbtMapperMod.LOGGER.info("[NbtMapper] Auto-resuming after safety pause");
                start();
            }
            return;
        }

        if (state == State.IDLE || state == State.PAUSED || state == State.FINISHED || state == State.ERROR) return;

        class_746 player = mc.field_1724;
        if (player == null) return;

        // Wait ticks (e.g., after inventory swap or hotbar switch)
        if (waitTicks > 0) {
            // Each waiting tick uses up one unit and does nothing else.
            waitTicks--;
            return;
        }

        // Loop: execute multiple state transitions per tick
        int loopCount = 0;
        // Runs handlers back to back so a chain such as NEXT, EQUIPPING, PLACING can finish in one
        // tick. It stops when a handler leaves the state unchanged, sets waitTicks, or reaches a
        // stopping state.
        while (true) {
            // More than 1000 passes in one tick is treated as a stuck cycle and auto-pauses, which
            // schedules the usual resume.
            if (loopCount++ > 1000) {
                NbtMapperMod.LOGGER.error("[NbtMapper][Controller] loop safety limit reached, auto-pausing");
                pauseInternal(false);
                return;
            }

            NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] tick: state={}, progress={}/{}",
                state, progress, totalBlocks);

            State before = state;
            switch (state) {
                case LOADING -> { state = State.NEXT; }
                case MOVING -> tickMoving(player);
                case EQUIPPING -> tickEquipping(player);
                case PLACING -> tickPlacing(player);
                case NEXT -> tickNext(player);
                case SUPPLYING -> tickSupplying(player);
            }

            if (state == before || waitTicks > 0 || state == State.IDLE ||
                    state == State.PAUSED || state == State.FINISHED || state == State.ERROR) {
                break;
            }
        }
    }

    // ==================== State: NEXT ====================

    private void tickNext(class_746 player) {
        // Reached when progress is at or past the end: loadNextMap either switches to the next
        // file in NEXT, or the run ends in FINISHED.
        if (progress >= totalBlocks) {
            NbtMapperMod.LOGGER.info("[NbtMapper] Build complete! {} blocks placed.", totalBlocks);
            saveProgress();
            if (!loadNextMap()) {
                state = State.FINISHED;
                statusMessage = "All builds complete!";
            }
            return;
        }

        // === Retroactive verification: re-check earlier blocks after placing ===
        if (justPlaced && progress >= 20) {
            // Runs only once 20 indices lie behind, matching the window retroactiveCheck scans. A
            // rewind leaves the state at NEXT, so the tick loop stops and the rewound index is
            // handled on the next tick.
            if (retroactiveCheck()) {
                return;
            }
        }

        // Skip blocks that are already correct
        while (progress < totalBlocks) {
            // determinePlaceTarget is also called for its side effects: the first index with work
            // leaves currentBlockName, currentWorldPos and needCobblestone set for it. Null
            // entries (air, missing or unknown names) are skipped like finished ones.
            BlockInfo check = resolveBlock(progress);
            if (check != null && determinePlaceTarget(check)) {
                break;
            }
            progress++;
            saveProgressPeriodically();
        }
        if (progress >= totalBlocks) {
            NbtMapperMod.LOGGER.info("[NbtMapper] Build complete! {} blocks placed.", totalBlocks);
            saveProgress();
            if (!loadNextMap()) {
                state = State.FINISHED;
                statusMessage = "All builds complete!";
            }
            return;
        }

        // Resolve current block info
        BlockInfo info = resolveBlock(progress);
        // The same index that stopped the skip loop, so currentBlockName and currentWorldPos
        // already describe it.
        if (info == null) return;

        NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] NEXT: block={} at worldPos={}, relPos={}_{}",
            currentBlockName, currentWorldPos.method_23854(), info.relPos.method_10263(), info.relPos.method_10260());

        statusMessage = String.format("[%d/%d] %s at %s", progress, totalBlocks, currentBlockName, currentWorldPos.method_23854());
        // Retry counters are per target, so they start over whenever NEXT picks one.
        moveRetries = 0;
        placeRetries = 0;

        // Check inventory
        if (!ensureBlockAvailable(player)) return;

        transitionFromNext(player);
    }

    /**
     * Retroactive check: verify the blocks between 20 and 10 positions behind the current block.
     * If a block has fallen/removed, rewind progress to that block.
     * Only checks loaded chunks to avoid false positives from unloaded terrain.
     * @return true if progress was rewound
     */
    private boolean retroactiveCheck() {
        // The window is inclusive at both ends: with progress 50, indices 30 through 40 are
        // checked.
        final int CHECK_COUNT = 10;
        final int CHECK_SKIP = 20; // start checking from 20 blocks behind
        for (int i = progress - CHECK_SKIP; i <= (progress - CHECK_COUNT); i++) {
            if (i < 0) continue;
            BlockInfo check = resolveBlock(i);
            if (check == null) continue;
            // Only the top position is checked, and only for air; a different but non-air block
            // there does not trigger a rewind.
            class_2338 checkTopPos = origin.method_10069(check.relPos.method_10263(), check.y, check.relPos.method_10260());
            if (!isChunkLoaded(checkTopPos)) continue;
            if (buildHelper.isAir(checkTopPos)) {
                NbtMapperMod.LOGGER.warn("[NbtMapper][Controller] NEXT: retroactive check failed at idx={}, block={}, rewinding", i, check.name);
                // Progress goes back to the first empty index found, so every index after it is
                // walked again; indices that are already correct pass quickly through the skip
                // loop.
                progress = i;
                // Keeps the check from running again until the next placement.
                justPlaced = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Determine the current placement target (cobblestone base or top block).
     * @return true if there is a block to place
     */
    private boolean determinePlaceTarget(BlockInfo info) {
        // Cobblestone blocks serve as their own base, so they never get the base check.
        boolean needBase = !info.name.equals("cobblestone");
        class_2338 basePos = needBase
            ? origin.method_10069(info.relPos.method_10263(), info.y - 1, info.relPos.method_10260())
            : null;
        class_2338 topPos = origin.method_10069(info.relPos.method_10263(), info.y, info.relPos.method_10260());

        // Check if cobblestone base is needed (skip for cobblestone blocks)
        if (needBase && buildHelper.isAir(basePos)) {
            // The base comes first. Progress stays on this index, and after the base is placed
            // advanceAfterPlace only clears needCobblestone, so the same index is resolved again
            // for its top block.
            needCobblestone = true;
            currentBlockName = "cobblestone";
            currentWorldPos = basePos;
            return true;
        }

        // Check if top block already exists
        if (!buildHelper.verifyBlock(topPos, info.name)) {
            // verifyBlock failing means the top is missing or different, so it becomes the target.
            needCobblestone = false;
            currentBlockName = info.name;
            currentWorldPos = topPos;
            return true;
        }

        NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] NEXT: all layers correct at {}_{}, skipping",
            info.relPos.method_10263(), info.relPos.method_10260());
        return false;
    }

    /**
     * Ensure the required block is available (in inventory or via supply run).
     * Sets state to SUPPLYING or PAUSED if blocks are missing.
     * @return true if block is available and we can continue
     */
    private boolean ensureBlockAvailable(class_746 player) {
        // Check inventory
        if (currentBlockName.equals("cobblestone")) {
            // The count must be strictly above 8: with exactly 8 cobblestone, a supply run starts
            // even though some remain.
            if (inventoryHelper.countBlock("cobblestone") > COBBLESTONE_LOW_THRESHOLD) return true;
        } else {
            // Any amount of another block is enough; isHolding is checked first.
            if (inventoryHelper.isHolding(currentBlockName) || inventoryHelper.hasBlock(currentBlockName)) return true;
        }

        // Check if storage can supply this block
        NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] NEXT: missing block {}, canSupply={}", currentBlockName, storageConfig.canSupply(currentBlockName));
        if (storageConfig.canSupply(currentBlockName)) {
            supplyAmounts.clear();
            // Request sizes are 256 for cobblestone and 64 for any other block.
            supplyAmounts.put(currentBlockName, currentBlockName.equals("cobblestone") ? 256 : 64);
            findBlocksToTopUp();
            statusMessage = "Missing block: " + currentBlockName + " - fetching from storage";
            supplyHelper.setMoveMode(moveMode);
            // If the run fails to start, the build auto-pauses. The message is set after
            // pauseInternal so it replaces the pause text.
            if (supplyHelper.startSupplyRunBatch(supplyAmounts)) {
                state = State.SUPPLYING;
            } else {
                pauseInternal(false);
                statusMessage = "Missing block: " + currentBlockName + " - supply failed";
            }
        } else {
            pauseInternal(false);
            statusMessage = "Missing block: " + currentBlockName;
        }
        // Always false here, so tickNext stops for this pass whether a run started or the build
        // paused.
        return false;
    }

    /**
     * Scan upcoming blocks and queue low-stock blocks for supply.
     */
    private void findBlocksToTopUp() {
        // Scans the next 130 indices from progress. Each block storage can supply with 50 or fewer
        // in inventory is topped up to 64; for example, holding 20 queues 44. Names already queued
        // keep their amount, so the current block keeps 64 or 256.
        Set<String> upcoming = collectUpcomingBlockHints(progress, 130);
        for (String blockName : upcoming) {
            if (supplyAmounts.containsKey(blockName)) continue;
            if (!storageConfig.canSupply(blockName)) continue;
            int count = inventoryHelper.countBlock(blockName);
            if (count <= 50) {
                int needed = 64 - count;
                supplyAmounts.put(blockName, needed);
                NbtMapperMod.LOGGER.info("[NbtMapper][Controller] top-up queued: {} (have {}, need {})", blockName, count, needed);
            }
        }
    }

    private void transitionFromNext(class_746 player) {
        upcomingBlockHints.clear();
        // The hints cover the next 48 indices plus the current target, which may be cobblestone
        // and so not among the path names.
        upcomingBlockHints.addAll(collectUpcomingBlockHints(progress, LOOKAHEAD_BLOCKS));
        upcomingBlockHints.add(currentBlockName);

        double dist = MoveHelper.distanceTo(player, class_243.method_24953(currentWorldPos));

        // Fast-path: already holding the right block
        if (inventoryHelper.isHolding(currentBlockName)) {
            NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] NEXT fast-path: already holding {}, dist={}",
                currentBlockName, String.format("%.1f", dist));
            // When already holding the block, equipping is skipped and only the distance decides
            // between MOVING and PLACING.
            state = dist > PLACE_DISTANCE ? State.MOVING : State.PLACING;
        } else {
            NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] NEXT -> EQUIPPING: has block in inventory");
            state = State.EQUIPPING;
        }
    }

    // ==================== State: EQUIPPING ====================

    private void tickEquipping(class_746 player) {
        // Out of the block: returning to NEXT lets ensureBlockAvailable start a supply run or
        // pause.
        if (!inventoryHelper.isHolding(currentBlockName)) {
            if (!inventoryHelper.hasBlock(currentBlockName)) {
                NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] EQUIPPING: {} ran out, back to NEXT", currentBlockName);
                state = State.NEXT;
                return;
            }
            NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] EQUIPPING: switching to {}", currentBlockName);
            // A false result returns to NEXT for a fresh check. On success waitTicks may be set,
            // which stops the loop until the equip settles, after which this handler sees
            // isHolding.
            if (!equipCurrentBlock()) {
                state = State.NEXT;
            }
            return;
        }
        double dist = MoveHelper.distanceTo(player, class_243.method_24953(currentWorldPos));
        NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] EQUIPPING: holding correct block, dist={}, threshold={}", String.format("%.1f", dist), PLACE_DISTANCE);
        if (dist > PLACE_DISTANCE) {
            NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] EQUIPPING -> MOVING");
            state = State.MOVING;
        } else {
            NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] EQUIPPING -> PLACING");
            state = State.PLACING;
        }
    }

    // ==================== State: MOVING ====================

    private void tickMoving(class_746 player) {
        // While MoveHelper reports an active move, each tick advances it. Arriving beyond
        // PLACE_DISTANCE leaves the state at MOVING, so a later tick starts a fresh move and
        // counts a retry.
        if (moveHelper.isMoving()) {
            boolean done = moveHelper.tick();
            if (done) {
                double dist = MoveHelper.distanceTo(player, class_243.method_24953(currentWorldPos));
                NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] MOVING: move done, dist={}", dist);
                if (dist <= PLACE_DISTANCE) {
                    state = State.PLACING;
                }
                // else stay in MOVING, will retry
            }
            return;
        }

        // Not moving, check if we need to start a new move
        double dist = MoveHelper.distanceTo(player, class_243.method_24953(currentWorldPos));
        NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] MOVING: not moving, dist={}, retries={}", dist, moveRetries);

        if (dist <= PLACE_DISTANCE) {
            NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] MOVING -> PLACING");
            state = State.PLACING;
            return;
        }

        // After MAX_RETRIES started moves or teleport attempts, the index is skipped by
        // incrementing progress directly.
        if (moveRetries >= MAX_RETRIES) {
            NbtMapperMod.LOGGER.warn("[NbtMapper][Controller] MOVING: max retries, skipping");
            statusMessage = "Failed to reach target position - skipping";
            progress++;
            state = State.NEXT;
            return;
        }

        // Teleport back if too far and return command is configured
        if (dist > 128 && !teleportingBack) {
            // Tried only when not already waiting, and only with a non-empty return command and a
            // non-null field_3944.
            String returnCmd = storageConfig.getReturnCommand();
            if (returnCmd != null && !returnCmd.isEmpty() && player.field_3944 != null) {
                NbtMapperMod.LOGGER.info("[NbtMapper][Controller] MOVING: too far ({}), teleporting back with: {}",
                    String.format("%.0f", dist), returnCmd);
                sendChatOrCommand(player, returnCmd);
                teleportingBack = true;
                // The position at send time is the reference for detecting arrival.
                teleportBackPos = player.method_73189();
                teleportWaitTicks = TELEPORT_TIMEOUT;
                // The teleport attempt counts as a move retry.
                moveRetries++;
                return;
            }
        }

        if (teleportingBack) {
            class_243 pos = player.method_73189();
            // Moving more than 5 from the send position counts as arrival; returning here lets the
            // next tick measure the distance again from the new position.
            if (pos.method_1022(teleportBackPos) > 5) {
                teleportingBack = false;
                NbtMapperMod.LOGGER.info("[NbtMapper][Controller] MOVING: teleport arrived");
                return;
            }
            // Waits up to 200 ticks; each tick in between returns without starting a move.
            if (--teleportWaitTicks > 0) return;
            // The return command did not move the player (e.g. no permission): fly there instead
            teleportingBack = false;
            NbtMapperMod.LOGGER.warn("[NbtMapper][Controller] MOVING: teleport timeout ({}t), flying instead", TELEPORT_TIMEOUT);
        }

        // === Smart Y targeting with collision detection ===
        // Aim at the block two steps ahead, offset along X
        int lookAhead = Math.min(progress + 2, totalBlocks - 1);
        // Targets the column two indices ahead of progress, clamped at the last index.
        class_2338 aheadRel = PathCalculator.getPosByIndex(lookAhead, mapData.sizeX, mapData.sizeZ, buildFlag);
        // X gets +2.5 and Z gets +0.5; with origin X 100 and relative X 10, the target X is 112.5.
        double targetX = origin.method_10263() + aheadRel.method_10263() + 2.5;
        double targetZ = origin.method_10260() + aheadRel.method_10260() + 0.5;

        // Start from the target block's Y, find nearest clear air position above block
        double targetY = currentWorldPos.method_10264();
        // Tries 5 heights starting at the current target's Y and takes the first with air both
        // there and one above; if none qualify, targetY stays at the block's own Y. Example: air
        // first found at dy 2 gives targetY = Y + 2.
        for (int dy = 0; dy < 5; dy++) {
            int checkX = (int) Math.floor(targetX);
            int checkY = (int) targetY + dy;
            int checkZ = (int) Math.floor(targetZ);
            class_2338 checkPos = new class_2338(checkX, checkY, checkZ);
            class_2338 checkAbove = checkPos.method_10084();
            if (buildHelper.isAir(checkPos) && buildHelper.isAir(checkAbove)) {
                targetY += dy;
                break;
            }
        }

        class_243 target = new class_243(targetX, targetY, targetZ);

        // Distances over 50 use startFarMove and closer ones use startMoveTo; either way one retry
        // is counted.
        if (dist > 50) {
            NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] MOVING: startFarMove, dist={}", dist);
            moveHelper.startFarMove(target, moveMode);
        } else {
            NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] MOVING: startMoveTo, dist={}", dist);
            moveHelper.startMoveTo(target, moveMode);
        }
        moveRetries++;
    }

    // ==================== State: PLACING ====================

    private void tickPlacing(class_746 player) {
        // === Self-protection: check if player is stuck inside a block ===
        class_2338 playerBlockPos = player.method_24515();
        // If the player's own block position is not air, startFastMove goes 3 up and the state
        // returns to MOVING, which carries on once that move ends.
        if (!buildHelper.isAir(playerBlockPos)) {
            // Player is inside a block! Push upward
            class_243 escapePos = new class_243(player.method_23317(), player.method_23318() + 3, player.method_23321());
            NbtMapperMod.LOGGER.warn("[NbtMapper][Controller] PLACING: player stuck at {}, flying up to {}",
                playerBlockPos.method_23854(), escapePos);
            moveHelper.startFastMove(escapePos, moveMode);
            state = State.MOVING;
            return;
        }

        // Skip if the target block is already correct
        if (buildHelper.verifyBlock(currentWorldPos, currentBlockName)) {
            // A target that already matches counts as done, including one filled by an earlier
            // prefill.
            NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] PLACING: block already correct, skipping");
            advanceAfterPlace();
            state = State.NEXT;
            return;
        }

        // At MAX_RETRIES the target is skipped as though placed.
        if (placeRetries >= MAX_RETRIES) {
            NbtMapperMod.LOGGER.warn("[NbtMapper][Controller] PLACING: max retries, skipping");
            statusMessage = "Failed to place block after retries - skipping";
            advanceAfterPlace();
            state = State.NEXT;
            return;
        }

        // Ensure correct block is held
        if (!inventoryHelper.isHolding(currentBlockName)) {
            // A failed equip falls back to NEXT. On success this pass ends, and the loop stops if
            // waitTicks was set.
            NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] PLACING: re-equipping {}", currentBlockName);
            if (!equipCurrentBlock()) { state = State.NEXT; }
            return;
        }

        // Place! Debug: print actual block state before placing
        String actualBlock = buildHelper.getBlockNameAt(currentWorldPos);
        NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] PLACING: placing {} at {}, retry={}, playerPos=[{},{},{}], holding={}, actualBlock={}",
            currentBlockName, currentWorldPos.method_23854(), placeRetries,
            String.format("%.1f", player.method_23317()),
            String.format("%.1f", player.method_23318()),
            String.format("%.1f", player.method_23321()),
            inventoryHelper.getHeldBlockName(),
            actualBlock);
        // Placement is not confirmed here: the index advances at once, and columns left empty are
        // caught later by retroactiveCheck.
        buildHelper.placeBlock(currentWorldPos);

        // Uses the held stack to fill more targets within reach before moving on: more bases when
        // placing a base, otherwise more copies of the same block.
        if (needCobblestone) {
            int prefilled = prefillNearbyCobblestoneBases(player, progress);
            if (prefilled > 0) {
                NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] PLACING: prefilled {} nearby cobblestone bases", prefilled);
            }
        } else {
            int prefilled = prefillNearbySameBlocks(player, progress, currentBlockName);
            if (prefilled > 0) {
                NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] PLACING: prefilled {} nearby {} blocks", prefilled, currentBlockName);
            }
        }

        // Called after the prefill so that prefill scans from the index being worked on; for a
        // base it keeps the index, and for a top block it advances.
        advanceAfterPlace();
        // Enables retroactiveCheck on the next NEXT pass.
        justPlaced = true;
        state = State.NEXT;
    }

    // ==================== State: SUPPLYING ====================

    private void tickSupplying(class_746 player) {
        statusMessage = "Supplying: " + supplyHelper.getStatusMessage();
        NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] SUPPLYING: {}", supplyHelper.getStatusMessage());

        // supplyHelper.tick returns true once the run ends. isDone then tells success from
        // failure, and reset clears the helper for the next run.
        boolean finished = supplyHelper.tick();
        if (finished) {
            boolean success = supplyHelper.isDone();
            supplyHelper.reset();
            if (success) {
                NbtMapperMod.LOGGER.debug("[NbtMapper][Controller] Supply run complete");
                // After a successful run in CREATIVE_FLY or ALWAYS_CREATIVE_FLY mode, field_7479
                // of method_31549() is set true and, if field_3944 exists, a class_2842 built from
                // method_31549() is sent.
                if (moveMode == MoveMode.CREATIVE_FLY || moveMode == MoveMode.ALWAYS_CREATIVE_FLY) {
                    player.method_31549().field_7479 = true;
                    if (player.field_3944 != null) {
                        player.field_3944.method_52787(
                            new class_2842(player.method_31549()));
                    }
                }
                // NEXT checks the inventory again and carries on with the same index.
                state = State.NEXT;
            } else {
                NbtMapperMod.LOGGER.warn("[NbtMapper][Controller] Supply run failed");
                pauseInternal(false);
                // Set after pauseInternal so it replaces the auto-pause text.
                statusMessage = "Supply run failed for " + currentBlockName;
            }
        }
    }

    // ==================== Helpers ====================

    private void advanceAfterPlace() {
        // A base placement clears the flag without advancing, so the next NEXT revisits the same
        // index; a top placement advances and may save.
        if (needCobblestone) {
            needCobblestone = false;
        } else {
            progress++;
            saveProgressPeriodically();
        }
    }

    private boolean equipCurrentBlock() {
        // HOTBAR_SWITCHED and SWAPPED_TO_HOTBAR succeed but set waitTicks so the next tick is
        // skipped. FAILED also waits before NEXT tries again, and NOT_FOUND returns false at once.
        return switch (inventoryHelper.equipBlockSmart(currentBlockName, upcomingBlockHints)) {
            case ALREADY_HOLDING -> true;
            case HOTBAR_SWITCHED -> {
                waitTicks = HOTBAR_SWITCH_WAIT_TICKS;
                yield true;
            }
            case SWAPPED_TO_HOTBAR -> {
                waitTicks = INVENTORY_SWAP_WAIT_TICKS;
                yield true;
            }
            case NOT_FOUND -> false;
            case FAILED -> {
                waitTicks = INVENTORY_SWAP_WAIT_TICKS;
                yield false;
            }
        };
    }

    private Set<String> collectUpcomingBlockHints(int fromIndex, int lookahead) {
        Set<String> hints = new HashSet<>();
        if (mapData == null) return hints;
        // Scans at least one index and never past totalBlocks; for example, fromIndex 990,
        // lookahead 48 and total 1000 scan 990 to 999.
        int end = Math.min(totalBlocks, fromIndex + Math.max(1, lookahead));
        for (int i = fromIndex; i < end; i++) {
            BlockInfo info = resolveBlock(i);
            if (info != null) {
                // The set drops duplicates, so each name appears once however often it occurs.
                hints.add(info.name);
            }
        }
        return hints;
    }

    private int prefillNearbyCobblestoneBases(class_746 player, int fromIndex) {
        // Does nothing unless a world exists and cobblestone is already held, since each placement
        // uses the held item.
        if (mc.field_1687 == null) return 0;
        if (!inventoryHelper.isHolding("cobblestone")) return 0;

        int availableCobblestone = inventoryHelper.countBlock("cobblestone");
        // Keeps 8 back: 12 cobblestone allows at most 4 placements, 100 allows 8, and 8 or fewer
        // allows none.
        int maxPlacements = Math.min(COBBLESTONE_PREFILL_BATCH,
            Math.max(0, availableCobblestone - COBBLESTONE_PREFILL_RESERVE));
        if (maxPlacements <= 0) return 0;

        int placed = 0;
        int end = Math.min(totalBlocks, fromIndex + 1 + COBBLESTONE_PREFILL_LOOKAHEAD);
        // Starts after the current index, scans 130 more, and stops once the cap is reached.
        for (int i = fromIndex + 1; i < end && placed < maxPlacements; i++) {
            BlockInfo info = resolveBlock(i);
            // Cobblestone entries need no base.
            if (info == null || info.name.equals("cobblestone")) continue;

            class_2338 basePos = origin.method_10069(info.relPos.method_10263(), info.y - 1, info.relPos.method_10260());
            // Only bases with X below the player's truncated X are filled; (int) truncates toward
            // zero, so a player at X -3.7 compares against -3.
            if (basePos.method_10263() >= (int) player.method_23317()) continue;
            // Skips positions in unloaded chunks and positions that are not air.
            if (!isChunkLoaded(basePos) || !buildHelper.isAir(basePos)) continue;
            if (MoveHelper.distanceTo(player, class_243.method_24953(basePos)) > PLACE_DISTANCE) continue;
            // Stops if the stack ran out during the batch.
            if (!inventoryHelper.isHolding("cobblestone")) break;

            buildHelper.placeBlock(basePos);
            placed++;
        }
        return placed;
    }

    private int prefillNearbySameBlocks(class_746 player, int fromIndex, String blockName) {
        if (mc.field_1687 == null) return 0;
        // Cobblestone is handled by prefillNearbyCobblestoneBases.
        if (blockName.equals("cobblestone")) return 0; // cobblestone has its own prefill logic

        if (!inventoryHelper.isHolding(blockName)) {
            NbtMapperMod.LOGGER.info("[NbtMapper][Prefill] skip: not holding {}", blockName);
            return 0;
        }

        int available = inventoryHelper.countBlock(blockName);
        // Keeps 4 back: 6 held allows 2 placements, and 20 allows 8.
        int maxPlacements = Math.min(BLOCK_PREFILL_BATCH,
            Math.max(0, available - BLOCK_PREFILL_RESERVE));
        NbtMapperMod.LOGGER.info("[NbtMapper][Prefill] block={}, available={}, maxPlacements={}, fromIndex={}",
            blockName, available, maxPlacements, fromIndex);
        if (maxPlacements <= 0) return 0;

        int placed = 0;
        int skippedName = 0, skippedVerified = 0, skippedNoBase = 0, skippedDistance = 0;
        int end = Math.min(totalBlocks, fromIndex + 1 + BLOCK_PREFILL_LOOKAHEAD);
        for (int i = fromIndex + 1; i < end && placed < maxPlacements; i++) {
            BlockInfo info = resolveBlock(i);
            if (info == null) continue;
            if (!info.name.equals(blockName)) { skippedName++; continue; }

            class_2338 topPos = origin.method_10069(info.relPos.method_10263(), info.y, info.relPos.method_10260());
            // Same X rule as the cobblestone prefill: only targets with X below the player's
            // truncated X; these are counted under distance.
            if (topPos.method_10263() >= (int) player.method_23317()) { skippedDistance++; continue; }
            if (buildHelper.verifyBlock(topPos, blockName)) { skippedVerified++; continue; } // already placed

            // Only place if the block below at y-1 is terrain (not air)
            class_2338 basePos = origin.method_10069(info.relPos.method_10263(), info.y - 1, info.relPos.method_10260());
            // Needs a loaded, non-air position below, so nothing is placed without support. An air
            // base is left to the normal NEXT path, which places cobblestone first.
            if (!isChunkLoaded(basePos)) { skippedNoBase++; continue; }
            if (buildHelper.isAir(basePos)) { skippedNoBase++; continue; }

            double dist = MoveHelper.distanceTo(player, class_243.method_24953(topPos));
            if (dist > PLACE_DISTANCE) { skippedDistance++; continue; }
            // Stops if the stack ran out during the batch.
            if (!inventoryHelper.isHolding(blockName)) break;

            NbtMapperMod.LOGGER.info("[NbtMapper][Prefill] placing {} at {} (idx={}, dist={:.1f})",
                blockName, topPos.method_23854(), i, dist);
            buildHelper.placeBlock(topPos);
            placed++;
        }
        NbtMapperMod.LOGGER.info("[NbtMapper][Prefill] result: placed={}, skipped: name={}, verified={}, noBase={}, distance={}",
            placed, skippedName, skippedVerified, skippedNoBase, skippedDistance);
        return placed;
    }

    private static void sendChatOrCommand(class_746 player, String text) {
        if (player.field_3944 == null) return;
        // Text with a leading slash has the slash stripped and goes through method_45730; other
        // text goes through method_45729 unchanged. Without field_3944, nothing is sent.
        if (text.startsWith("/")) {
            player.field_3944.method_45730(text.substring(1));
        } else {
            player.field_3944.method_45729(text);
        }
    }

    /**
     * Starts at 0, so the first periodic save happens at once.
     */
    private long lastSaveTime = 0;
    private static final long SAVE_INTERVAL_MS = 10000; // save every 10 seconds

    private void saveProgressPeriodically() {
        long now = System.currentTimeMillis();
        // Saves at most once per 10 seconds; in between, progress lives only in memory until an
        // explicit saveProgress on pause, stop, completion or load.
        if (now - lastSaveTime >= SAVE_INTERVAL_MS) {
            saveProgress();
            lastSaveTime = now;
        }
    }

    /**
     * Rewrites the whole snapshot each time. completed is true only when totalBlocks is positive
     * and progress has reached it.
     */
    private void saveProgress() {
        if (progressFile == null) return;
        try {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Map<String, Object> data = new HashMap<>();
            data.put("progress", progress);
            data.put("totalBlocks", totalBlocks);
            data.put("completed", progress >= totalBlocks && totalBlocks > 0);
            data.put("originX", origin.method_10263());
            data.put("originY", origin.method_10264());
            data.put("originZ", origin.method_10260());
            data.put("flag", buildFlag);
            data.put("moveMode", moveMode.name());
            Files.writeString(progressFile, gson.toJson(data));
        } catch (IOException e) {
            NbtMapperMod.LOGGER.error("Failed to save progress", e);
        }
    }

    /**
     * Only progress is read back; origin, flag and move mode come from the caller and the
     * settings. Gson reads untyped numbers as Double, hence the Number cast. Any read or parse
     * error is logged, and progress keeps its current value.
     */
    private void loadProgress() {
        if (progressFile == null || !Files.exists(progressFile)) return;
        try {
            String json = Files.readString(progressFile);
            Gson gson = new Gson();
            Map<String, Object> data = gson.fromJson(json, Map.class);
            if (data == null) return;
            if (data.containsKey("progress")) {
                progress = ((Number) data.get("progress")).intValue();
            }
        } catch (Exception e) {
            NbtMapperMod.LOGGER.error("Failed to load progress", e);
        }
    }

    /**
     * running is true only for active states, which makes loadSettings restart the build in the
     * next session.
     */
    private void saveSettings() {
        try {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Map<String, Object> data = new HashMap<>();
            data.put("originX", origin.method_10263());
            data.put("originY", origin.method_10264());
            data.put("originZ", origin.method_10260());
            data.put("buildFlag", buildFlag);
            data.put("moveMode", moveMode.name());
            data.put("lastNbtFile", lastNbtFileName);
            data.put("autoNext", autoNext);
            data.put("running", state != State.IDLE && state != State.PAUSED && state != State.FINISHED && state != State.ERROR);
            Files.writeString(settingsFile, gson.toJson(data));
            NbtMapperMod.LOGGER.info("[NbtMapper] Settings saved: origin=[{},{},{}]",
                origin.method_10263(), origin.method_10264(), origin.method_10260());
        } catch (IOException e) {
            NbtMapperMod.LOGGER.error("[NbtMapper] Failed to save settings", e);
        }
    }

    /**
     * Each key is optional, and a missing one keeps the current value. An unknown moveMode name is
     * ignored.
     */
    private void loadSettings() {
        if (!Files.exists(settingsFile)) {
            return;
        }
        try {
            String json = Files.readString(settingsFile);
            Gson gson = new Gson();
            Map<String, Object> data = gson.fromJson(json, Map.class);
            if (data == null) return;
            if (data.containsKey("originX") && data.containsKey("originY") && data.containsKey("originZ")) {
                int ox = ((Number) data.get("originX")).intValue();
                int oy = ((Number) data.get("originY")).intValue();
                int oz = ((Number) data.get("originZ")).intValue();
                origin = new class_2338(ox, oy, oz);
            }
            if (data.containsKey("buildFlag")) {
                buildFlag = ((Number) data.get("buildFlag")).intValue();
            }
            if (data.containsKey("moveMode")) {
                try { moveMode = MoveMode.valueOf((String) data.get("moveMode")); }
                catch (IllegalArgumentException ignored) {}
            }
            if (data.containsKey("lastNbtFile")) {
                lastNbtFileName = (String) data.get("lastNbtFile");
            }
            if (data.containsKey("autoNext")) {
                // Only a JSON true counts; any other value turns autoNext off.
                this.autoNext = Boolean.TRUE.equals(data.get("autoNext"));
            }
            NbtMapperMod.LOGGER.info("[NbtMapper] Settings loaded: origin=[{},{},{}], moveMode={}, lastNbt={}",
                origin.method_10263(), origin.method_10264(), origin.method_10260(), moveMode.name(), lastNbtFileName);

            // Reload the last NBT file if it exists, and start it if it was running
            boolean wasRunning = data.containsKey("running") && Boolean.TRUE.equals(data.get("running"));
            // Looks in the nbtmapper folder first, then the game folder root; if neither has the
            // file, nothing is loaded.
            if (lastNbtFileName != null && !lastNbtFileName.isEmpty()) {
                // Try to find the nbt file in config directory or game directory
                Path configDir = mc.field_1697.toPath().resolve("nbtmapper");
                File nbtFile = configDir.resolve(lastNbtFileName).toFile();
                if (!nbtFile.exists()) {
                    nbtFile = mc.field_1697.toPath().resolve(lastNbtFileName).toFile();
                }
                if (nbtFile.exists()) {
                    // loadMap rewrites both JSON files; with wasRunning true, start() then saves
                    // running again.
                    loadMap(nbtFile, origin, buildFlag);
                    if (wasRunning) {
                        start();
                        NbtMapperMod.LOGGER.info("[NbtMapper] Auto-resumed from previous session");
                    }
                }
            }
        } catch (Exception e) {
            // A value of the wrong type throws, for example a ClassCastException, which skips all
            // later keys and the map reload and is only logged.
            NbtMapperMod.LOGGER.error("[NbtMapper] Failed to load settings", e);
        }
    }

    /**
     * Auto-load the next NBT map on the same layer when current build completes.
     */
    private boolean loadNextMap() {
        // Needs autoNext, a loaded map and a known current file name.
        if (!autoNext) return false;
        if (mapData == null || lastNbtFileName == null || lastNbtFileName.isEmpty()) return false;
        Path configDir = mc.field_1697.toPath().resolve("nbtmapper");
        List<File> nbtFiles = new ArrayList<>();
        try (Stream<Path> stream = Files.list(configDir)) {
            // Files are ordered by name, so map_1.nbt follows map_0.nbt. If the current file is
            // not in the nbtmapper folder, or is the last one, the chain ends.
            stream.filter(p -> p.toString().endsWith(".nbt"))
                   .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                   .forEach(p -> nbtFiles.add(p.toFile()));
        } catch (Exception e) {
            return false;
        }

        // Find current index
        int currentIdx = -1;
        for (int i = 0; i < nbtFiles.size(); i++) {
            if (nbtFiles.get(i).getName().equals(lastNbtFileName)) { currentIdx = i; break; }
        }
        if (currentIdx < 0 || currentIdx + 1 >= nbtFiles.size()) return false;

        File nextFile = nbtFiles.get(currentIdx + 1);
        // The next map is placed right after this one along X: origin (100, 64, 0) with sizeX 128
        // gives (228, 64, 0).
        int offsetX = mapData.sizeX;
        class_2338 nextOrigin = new class_2338(
            origin.method_10263() + offsetX,
            origin.method_10264(),
            origin.method_10260()
        );
        NbtMapperMod.LOGGER.info("[NbtMapper] Auto-loading next map: {} at origin [{},{},{}]",
            nextFile.getName(), nextOrigin.method_10263(), nextOrigin.method_10264(), nextOrigin.method_10260());
        // loadMap leaves PAUSED, which is overridden to NEXT so the build carries on without a
        // start() call. loadMap also updates lastNbtFileName, so the chain continues from the new
        // file.
        if (loadMap(nextFile, nextOrigin, buildFlag)) {
            state = State.NEXT;
            statusMessage = "Auto-started: " + nextFile.getName();
            return true;
        }
        return false;
    }

    public State getState() { return state; }
    public int getProgress() { return progress; }
    public int getTotalBlocks() { return totalBlocks; }
    public String getStatusMessage() { return statusMessage; }
    public NbtMapParser.MapData getMapData() { return mapData; }
    /**
     * Returns the map itself, so edits through it change what resolveBlock builds.
     */
    public Map<String, String> getBlockReplacements() { return blockReplacements; }
    public StorageConfig getStorageConfig() { return storageConfig; }
    public MoveMode getMoveMode() { return moveMode; }
    public class_2338 getOrigin() { return origin; }
    public int getBuildFlag() { return buildFlag; }
    public String getLastNbtFileName() { return lastNbtFileName; }

    /**
     * Each setter saves settings at once; the progress file picks up the new values only at the
     * next saveProgress.
     */
    public void setOrigin(class_2338 pos) { this.origin = pos; saveSettings(); }
    public void setMoveMode(MoveMode mode) { this.moveMode = mode; saveSettings(); }
    public void setBuildFlag(int flag) { this.buildFlag = flag; saveSettings(); }
    /** Manually set build progress. If currently finished, returns to paused. */
    public void setProgress(int progress) {
        // No range check is made; a value at or past totalBlocks makes the next NEXT pass treat
        // the map as complete.
        this.progress = progress;
        if (state == State.FINISHED) state = State.PAUSED;
        saveProgress();
    }
    public boolean isAutoNext() { return autoNext; }
    public void setAutoNext(boolean autoNext) { this.autoNext = autoNext; saveSettings(); }

    /**
     * Takes effect on the next resolveBlock call, including for the current map; it is not saved
     * to disk.
     */
    public void addBlockReplacement(String from, String to) {
        blockReplacements.put(from, to);
    }

    public float getProgressPercent() {
        if (totalBlocks == 0) return 0;
        // Example: 250 of 1000 gives 25.0; a zero total returns 0 instead of dividing.
        return (float) progress / totalBlocks * 100;
    }

    /**
     * Set after each placement in tickPlacing and cleared only by a rewind in retroactiveCheck; it
     * gates that check in tickNext.
     */
    private boolean justPlaced = false;

    private boolean isChunkLoaded(class_2338 pos) {
        // False when no world is loaded. Otherwise method_33598 is asked with X and Z only, so Y
        // plays no part.
        return mc.field_1687 != null && mc.field_1687.method_33598(pos.method_10263(), pos.method_10260());
    }
}
