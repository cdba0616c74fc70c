/*
 * Runs a client-side supply trip as a state machine that is advanced one step per tick: a batch
 * start queues the requested block names, sends a teleport command and registers a wait. Each
 * tick, tick() either resolves the pending wait through its success or timeout callback, or runs
 * the current state: walking to a chest, opening it, clicking matching stacks out, closing it and
 * then either moving on to the next queued chest or sending the return command. The one-shot wait
 * fields, the queue and the per-target counters are shared between tick(), the callbacks and the
 * private helpers, so a callback's state change only takes effect on the following tick. Callers
 * are expected to start a run, call tick() every tick until it returns true, then read isDone() or
 * isFailed().
 */
package com.stone.nbtmapper.client;

import com.stone.nbtmapper.NbtMapperMod;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_746;
import net.minecraft.class_7923;

/**
 * Handles fetching materials from remote storage.
 * State machine flow:
 *   IDLE -> TELEPORTING -> MOVING_TO_CHEST -> OPENING_CHEST -> TAKING_ITEMS ->
 *   CLOSING_CHEST -> RETURNING -> DONE
 */
@Environment(EnvType.CLIENT)
public class SupplyHelper {

    /**
     * Client handle; the player, world and interaction fields read through it are fetched again
     * each time rather than cached, because they can be null between ticks.
     */
    private final class_310 mc;
    /**
     * Moves the player to the stand position; MOVING_TO_CHEST polls isMoving() and drives tick()
     * on it while movement is in progress.
     */
    private final MoveHelper moveHelper;
    /**
     * Supplies the chest for each block name plus the sethome, teleport and return commands.
     */
    private final StorageConfig storageConfig;

    /**
     * Current phase of the run. IDLE, DONE and FAILED make tick() return true at once, and
     * isActive() treats every other value as running.
     */
    @Environment(EnvType.CLIENT)
    public enum SupplyState {
        IDLE,
        TELEPORTING,      // sending teleport command, waiting for arrival
        MOVING_TO_CHEST,  // walking/flying to chest
        OPENING_CHEST,    // right-clicking chest
        TAKING_ITEMS,     // taking items from chest
        CLOSING_CHEST,    // closing chest screen
        RETURNING,        // teleporting back to build site
        DONE,
        FAILED
    }

    /**
     * Passed unchanged to every startFastMove call, so changing it mid-run only affects the next
     * movement that is started.
     */
    private MoveMode moveMode = MoveMode.CREATIVE_FLY;
    private SupplyState state = SupplyState.IDLE;
    /**
     * Block name currently being fetched; compared against the name BuildHelper derives from each
     * chest stack.
     */
    private String targetBlockName;
    /**
     * Chest of the current target, taken from its storage entry; both reach checks and getStandPos
     * measure against the centre of this block.
     */
    private class_2338 chestPos;

    // Retry / timeout tracking
    private int moveRetries = 0;
    /**
     * Open attempts for the current chest; reset by setupNextTarget and when the chest comes
     * within reach, so each chest gets up to five tries.
     */
    private int openRetries = 0;

    // Timeout constants (ticks)
    private static final int TELEPORT_TIMEOUT = 200;    // 10 seconds
    /**
     * Number of ticks the screen-open condition is polled after each right-click before the
     * attempt counts as failed.
     */
    private static final int CHEST_OPEN_TIMEOUT = 60;   // 3 seconds per attempt
    /**
     * Also reused as the short settle delay after movement ends in MOVING_TO_CHEST, not just for
     * inventory sync.
     */
    private static final int ITEM_TAKE_TIMEOUT = 3;      // ticks to wait for inventory sync (~150ms)
    private static final int RETURN_TIMEOUT = 200;       // 10 seconds
    /**
     * Also reused as the short settle delay after movement ends in MOVING_TO_CHEST, not just for
     * inventory sync.
     */
    private static final double CHEST_REACH_DISTANCE = 4.5;
    private static final double SUPPLY_FLY_SPEED = 3.0;
    /**
     * Compared with moveRetries, which tpToChest sets to 1, so about nine further move or
     * re-teleport attempts are possible before the run fails.
     */
    private static final int MAX_MOVE_RETRIES = 10;
    /**
     * Default amount for cobblestone both in startSupplyRun and when a queued name has no entry in
     * fetchAmounts; other blocks default to 64.
     */
    private static final int COBBLESTONE_FETCH_AMOUNT = 256; // 4 stacks

    /**
     * Items taken for the current target only; reset per target and when the chest is
     * right-clicked.
     */
    private int itemsTaken = 0;
    /**
     * True once any stack was taken during this batch; lets a final missing block end the run
     * through CLOSING_CHEST and the return trip instead of FAILED.
     */
    private boolean tookAnyInBatch;
    /**
     * Items wanted for the current target; TAKING_ITEMS stops once itemsTaken reaches it.
     */
    private int targetAmount;

    // Batch supply: queue of block names to fetch after current one
    private final Queue<String> supplyQueue = new LinkedList<>();
    /**
     * Requested amounts for the whole batch; starts as an empty map so getOrDefault works before
     * any run.
     */
    private Map<String, Integer> fetchAmounts = Map.of();

    // Wait-until-ready pattern: checked once per tick
    private BooleanSupplier waitCondition;
    /**
     * Ticks left before onWaitTimeout fires; pre-decremented in tick(), so a timeout of 3 allows
     * three failing checks and fires on the third.
     */
    private int waitTimeout;
    /**
     * Runs once when the condition first holds; may call waitFor again or change state.
     */
    private Runnable onWaitSuccess;
    /**
     * Runs once when the counter reaches zero without the condition holding.
     */
    private Runnable onWaitTimeout;

    /**
     * Registers a single pending wait, replacing any earlier one; while it is set, tick() only
     * polls it and skips the state switch.
     */
    private void waitFor(BooleanSupplier condition, int timeoutTicks, Runnable onSuccess, Runnable onTimeout) {
        this.waitCondition = condition;
        this.waitTimeout = timeoutTicks;
        this.onWaitSuccess = onSuccess;
        this.onWaitTimeout = onTimeout;
    }

    /**
     * Drops the condition and both callbacks; waitTimeout is left stale because waitFor always
     * overwrites it.
     */
    private void clearWait() {
        this.waitCondition = null;
        this.onWaitSuccess = null;
        this.onWaitTimeout = null;
    }

    /**
     * Starts in IDLE with no wait pending; nothing happens until a run is started and tick() is
     * called.
     */
    public SupplyHelper(class_310 mc, MoveHelper moveHelper, StorageConfig storageConfig) {
        this.mc = mc;
        this.moveHelper = moveHelper;
        this.storageConfig = storageConfig;
    }

    /**
     * Mode for later movements of this helper.
     */
    public void setMoveMode(MoveMode mode) {
        this.moveMode = mode;
    }

    /**
     * Start a supply run for a single block type.
     */
    public boolean startSupplyRun(String blockName) {
        // Example: "cobblestone" asks for 256 items, "stone" for 64.
        int amount = blockName.equals("cobblestone") ? COBBLESTONE_FETCH_AMOUNT : 64;
        return startSupplyRunBatch(Map.of(blockName, amount));
    }

    /**
     * Start a batch supply run: teleport to storage once, fetch all item types, return once.
     * @param fetchAmountMap map of blockName -> how many items to fetch
     */
    public boolean startSupplyRunBatch(Map<String, Integer> fetchAmountMap) {
        // Clearing first makes a new batch discard any names still queued from an earlier run.
        supplyQueue.clear();
        tookAnyInBatch = false;
        this.fetchAmounts = fetchAmountMap;

        // Queue up all suppliable block names
        for (String blockName : fetchAmountMap.keySet()) {
            // Names without storage support or with a zero or negative amount are dropped here, so
            // they never reach setupNextTarget.
            if (storageConfig.canSupply(blockName) && fetchAmountMap.get(blockName) > 0) {
                supplyQueue.add(blockName);
            }
        }

        // Returns false with the state untouched, so an earlier DONE or FAILED stays visible.
        if (supplyQueue.isEmpty()) {
            NbtMapperMod.LOGGER.warn("[NbtMapper][Supply] No suppliable blocks in batch");
            return false;
        }

        // Pop the first item to start with
        if (!setupNextTarget()) return false;

        // May be null; every use below checks it and falls back where needed.
        class_746 player = mc.field_1724;

        // Clears any wait left from an earlier run so it cannot fire into this one.
        clearWait();

        // Adds one to the queue size because setupNextTarget already removed the first target.
        NbtMapperMod.LOGGER.info("[NbtMapper][Supply] === START batch supply: {} items, first={} ===",
                supplyQueue.size() + 1, targetBlockName);

        // Save current position as the home for returning (once)
        String setHomeCmd = storageConfig.getSetHomeCommand();
        // Home is only set when a connection exists and a sethome command is configured.
        if (player != null && player.field_3944 != null && setHomeCmd != null && !setHomeCmd.isEmpty()) {
            // Measured to the first target's chest. Example: a player 300 blocks away updates
            // home; one 20 blocks away keeps the old home, so the return trip does not lead back
            // to the store.
            double distToChest = MoveHelper.distanceTo(player, class_243.method_24953(chestPos));
            if (distToChest > 50.0) {
                NbtMapperMod.LOGGER.info("[NbtMapper][Supply] updating home: {}", setHomeCmd);
                sendChatOrCommand(player, setHomeCmd);
            } else {
                NbtMapperMod.LOGGER.info("[NbtMapper][Supply] skipping sethome \u2014 too close to store (dist={})",
                        String.format("%.0f", distToChest));
            }
        }

        // Step 1: Send teleport command to storage (skipped without a network handler)
        String teleportCmd = storageConfig.getTeleportCommand();
        // With no player or connection the command is skipped but the state still moves to
        // TELEPORTING, and the wait below then runs until its timeout.
        if (player != null && player.field_3944 != null) {
            NbtMapperMod.LOGGER.info("[NbtMapper][Supply] sending teleport cmd: {}", teleportCmd);
            sendChatOrCommand(player, teleportCmd);
        }
        state = SupplyState.TELEPORTING;

        // Step 2: Wait for teleport, then go to chest
        class_243 prePos = player != null ? player.method_73189() : class_243.field_1353;
        // Arrival is detected as the player being more than 5 blocks from where they stood before
        // the command; either outcome continues with tpToChest, so a teleport that never lands
        // only delays the run by 200 ticks.
        waitFor(
                () -> {
                    class_746 p = mc.field_1724;
                    return p != null && p.method_73189().method_1022(prePos) > 5.0;
                },
                TELEPORT_TIMEOUT,
                () -> {
                    class_746 p = mc.field_1724;
                    String posStr = p != null ? String.format("[%.1f, %.1f, %.1f]", p.method_23317(), p.method_23318(), p.method_23321()) : "null";
                    NbtMapperMod.LOGGER.info("[NbtMapper][Supply] teleport arrived, playerPos={}", posStr);
                    tpToChest();
                },
                () -> {
                    NbtMapperMod.LOGGER.warn("[NbtMapper][Supply] teleport timeout ({}t), proceeding anyway", TELEPORT_TIMEOUT);
                    tpToChest();
                }
        );

        // True means the run was started; progress and failure are reported through tick() and the
        // state getters.
        return true;
    }

    /**
     * Pop next item from the supply queue and set up targetBlockName, chestPos, targetAmount.
     * @return true if there's a next target, false if queue is empty
     */
    private boolean setupNextTarget() {
        // Takes the head of the queue; an empty queue gives null and false.
        String next = supplyQueue.poll();
        if (next == null) return false;

        StorageConfig.ChestEntry entry = storageConfig.getEntry(next);
        // Names without a chest entry are skipped by recursing to the next queued name, so a queue
        // of unknown names ends with false.
        if (entry == null) return setupNextTarget(); // skip this one, try next

        targetBlockName = next;
        chestPos = entry.getChestPos();
        // Batch amounts win; the cobblestone/64 default only applies to names that reached the
        // queue without a key in fetchAmounts.
        targetAmount = fetchAmounts.getOrDefault(next, 
                next.equals("cobblestone") ? COBBLESTONE_FETCH_AMOUNT : 64);
        // Counters restart for each target so the retry limits and status text apply to one chest
        // at a time.
        itemsTaken = 0;
        moveRetries = 0;
        openRetries = 0;
        NbtMapperMod.LOGGER.info("[NbtMapper][Supply] target: block={}, chestPos=[{},{},{}], amount={}",
                next, chestPos.method_10263(), chestPos.method_10264(), chestPos.method_10260(), targetAmount);
        return true;
    }

    /**
     * Tick the supply state machine. Call every game tick.
     * @return true if supply is finished or in a state that needs no ticking
     */
    public boolean tick() {
        // Terminal and idle states need no work, and true tells the caller it can stop ticking.
        if (state == SupplyState.IDLE || state == SupplyState.DONE || state == SupplyState.FAILED) {
            return true;
        }

        class_746 player = mc.field_1724;
        // Returns false and waits for the player to exist again without changing state or counting
        // down any wait.
        if (player == null) return false;

        // Check condition-based wait
        if (waitCondition != null) {
            // The callback is read before clearWait because clearWait nulls it, and it is cleared
            // before running so a callback that registers a new wait (as the re-teleport path
            // does) is not wiped afterwards.
            if (waitCondition.getAsBoolean()) {
                Runnable cb = onWaitSuccess;
                clearWait();
                cb.run();
            } else if (--waitTimeout <= 0) {
                Runnable cb = onWaitTimeout;
                clearWait();
                cb.run();
            }
            // No state work is done on a tick that handles a wait, so a state set by a callback is
            // acted on from the next tick.
            return false;
        }

        switch (state) {
            case MOVING_TO_CHEST -> {
                // MOVING_TO_CHEST only checks the distance after the move helper reports that it
                // has stopped; until then it just ticks the helper.
                if (!moveHelper.isMoving()) {
                    // Movement finished; wait briefly (or until the player moves) before checking distance.
                    class_243 pos = player.method_73189();
                    // Waits up to 3 ticks, or less if the player drifts more than 0.5 blocks, so
                    // the position has settled before proceedMovingToChest measures it; both
                    // outcomes lead to the same check.
                    waitFor(
                            () -> {
                                class_746 p = mc.field_1724;
                                if (p == null) return true;
                                return p.method_73189().method_1022(pos) > 0.5;
                            },
                            ITEM_TAKE_TIMEOUT,
                            () -> proceedMovingToChest(),
                            () -> proceedMovingToChest()
                    );
                } else {
                    moveHelper.tick();
                }
            }

            case OPENING_CHEST -> {
                // Verify we're near the chest before attempting to open.
                double dist = MoveHelper.distanceTo(player, class_243.method_24953(chestPos));
                // A player pushed out of reach goes back to MOVING_TO_CHEST, which starts a new
                // move towards the stand position.
                if (dist > CHEST_REACH_DISTANCE) {
                    NbtMapperMod.LOGGER.warn("[NbtMapper][Supply] too far from chest ({}), back to MOVING", String.format("%.1f", dist));
                    state = SupplyState.MOVING_TO_CHEST;
                    return false;
                }

                // Log block at chest position
                String worldBlock = "unknown";
                // Block and held item are only read for the log line; the world may be null, in
                // which case "unknown" is logged.
                if (mc.field_1687 != null) {
                    class_2680 bs = mc.field_1687.method_8320(chestPos);
                    worldBlock = class_7923.field_41175.method_10221(bs.method_26204()).toString();
                }

                // Log held item
                class_1799 heldItem = player.method_6047();
                String heldName = heldItem.method_7960() ? "empty" : class_7923.field_41178.method_10221(heldItem.method_7909()).toString();

                NbtMapperMod.LOGGER.info("[NbtMapper][Supply] OPENING_CHEST: attempt={}, dist={}, blockAtChest={}, holding={}, playerPos=[{},{},{}]",
                        openRetries + 1, String.format("%.1f", dist), worldBlock, heldName, player.method_23317(), player.method_23318(), player.method_23321());

                // Switch to empty hotbar slot to avoid placing blocks
                for (int i = 0; i < 9; i++) {
                    // Scans hotbar indices 0 to 8 and stops at the first empty one; hotbar index i
                    // is menu slot 36 + i, so index 3 is slot 39. If no slot is empty, the held
                    // item stays in hand.
                    if (player.method_31548().method_5438(i).method_7960()) {
                        if (mc.field_1761 != null) {
                            mc.field_1761.method_2906(player.field_7512.field_7763, 36 + i,
                                    player.method_31548().method_67532(), class_1713.field_7791, player);
                        }
                        NbtMapperMod.LOGGER.info("[NbtMapper][Supply] switched to empty slot {}", i);
                        break;
                    }
                }

                // Right-click the chest
                class_3965 hitResult = new class_3965(
                        class_243.method_24953(chestPos), class_2350.field_11036, chestPos, false);
                // Right-clicks the top face at the centre of the chest block with the main hand;
                // without an interaction handler nothing is sent and the wait below simply times
                // out.
                if (mc.field_1761 != null) {
                    mc.field_1761.method_2896(player, class_1268.field_5808, hitResult);
                    NbtMapperMod.LOGGER.info("[NbtMapper][Supply] sent useItemOn for chest");
                }
                // Starts this chest's count from zero before any item is taken.
                itemsTaken = 0;

                // Wait for chest screen to open
                waitFor(
                        () -> {
                            class_746 p = mc.field_1724;
                            return p != null && p.field_7512 != p.field_7498;
                        },
                        CHEST_OPEN_TIMEOUT,
                        () -> {
                            class_746 p = mc.field_1724;
                            int slots = p != null ? p.field_7512.field_7761.size() : 0;
                            NbtMapperMod.LOGGER.info("[NbtMapper][Supply] chest OPENED! menu slots={}", slots);
                            state = SupplyState.TAKING_ITEMS;
                        },
                        () -> {
                            // A timeout sets OPENING_CHEST again, so the next tick repeats the
                            // distance check, slot switch and right-click; after the fifth timeout
                            // the run fails.
                            openRetries++;
                            NbtMapperMod.LOGGER.warn("[NbtMapper][Supply] chest open TIMEOUT (attempt {})", openRetries);
                            if (openRetries < 5) {
                                state = SupplyState.OPENING_CHEST;
                            } else {
                                NbtMapperMod.LOGGER.error("[NbtMapper][Supply] FAILED: chest didn't open after {} attempts", openRetries);
                                state = SupplyState.FAILED;
                            }
                        }
                );
            }

            case TAKING_ITEMS -> {
                class_1703 menu = player.field_7512;
                // If the current menu is the player's own, the chest screen is gone and the run
                // fails immediately.
                if (menu == player.field_7498) {
                    NbtMapperMod.LOGGER.error("[NbtMapper][Supply] container closed unexpectedly!");
                    state = SupplyState.FAILED;
                    return true;
                }
                // Scan all slots for the target block type and take it
                int totalSlots = menu.field_7761.size();
                // The last 36 menu slots belong to the player, so only the slots before them are
                // searched; a 63-slot menu gives container slots 0 to 26.
                int containerSlots = totalSlots - 36;

                NbtMapperMod.LOGGER.info("[NbtMapper][Supply] TAKING_ITEMS: looking for '{}', totalSlots={}, containerSlots={}",
                        targetBlockName, totalSlots, containerSlots);

                boolean foundItem = false;
                // At most one matching stack is taken per tick; the method returns after a take
                // and the next tick rescans from slot 0 once the wait below ends.
                for (int i = 0; i < containerSlots; i++) {
                    class_1799 stack = menu.method_7611(i).method_7677();
                    if (!stack.method_7960()) {
                        String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
                        // Only items that place a block are compared; other items are logged and
                        // skipped.
                        if (stack.method_7909() instanceof class_1747 blockItem) {
                            String blockName = BuildHelper.getBlockName(blockItem.method_7711());
                            NbtMapperMod.LOGGER.info("[NbtMapper][Supply] slot {}: {} x{} (blockName='{}')",
                                    i, itemId, stack.method_7947(), blockName);
                            if (blockName.equals(targetBlockName)) {
                                // Take only as many as we still need
                                int count = stack.method_7947();
                                // Example: targetAmount 100 and itemsTaken 64 give remaining 36; a
                                // stack of 64 then yields toTake 36, while a stack of 20 is taken
                                // whole.
                                int remaining = targetAmount - itemsTaken;
                                int toTake = Math.min(count, remaining);
                                foundItem = true;
                                if (mc.field_1761 != null) {
                                    if (toTake < count) {
                                        // Only take part of the stack: pick up, put back excess, move partial to player inv
                                        // Step 1: pick up the stack
                                        mc.field_1761.method_2906(menu.field_7763, i, 0, class_1713.field_7790, player);
                                        // Step 2: put back excess (one at a time with right-click = place 1)
                                        int putBack = count - toTake;
                                        // Continuing the example, putBack is 64 - 36 = 28, so 28
                                        // single right-click placements return the excess to the
                                        // chest slot and leave 36 on the cursor.
                                        for (int p = 0; p < putBack; p++) {
                                            mc.field_1761.method_2906(menu.field_7763, i, 1, class_1713.field_7790, player);
                                        }
                                        // Step 3: place remaining cursor stack into player inventory
                                        // Find an empty or matching slot in player inventory
                                        int playerStart = totalSlots - 36;
                                        int targetSlot = -1;
                                        // Find existing stack to merge
                                        for (int p = playerStart; p < totalSlots; p++) {
                                            // Prefers a player slot holding the same item with
                                            // room for toTake under 64, so the partial stack
                                            // merges instead of using a new slot.
                                            class_1799 ps = menu.method_7611(p).method_7677();
                                            if (!ps.method_7960() && ps.method_7909() == stack.method_7909()
                                                    && ps.method_7947() + toTake <= 64) {
                                                targetSlot = p;
                                                break;
                                            }
                                        }
                                        // Falls back to the first empty player slot; with neither
                                        // found the click is not sent and the items stay on the
                                        // cursor.
                                        if (targetSlot == -1) {
                                            for (int p = playerStart; p < totalSlots; p++) {
                                                if (menu.method_7611(p).method_7677().method_7960()) {
                                                    targetSlot = p;
                                                    break;
                                                }
                                            }
                                        }
                                        if (targetSlot >= 0) {
                                            mc.field_1761.method_2906(menu.field_7763, targetSlot, 0, class_1713.field_7790, player);
                                        }
                                    } else {
                                        // Shift-click (take whole stack)
                                        mc.field_1761.method_2906(menu.field_7763, i, 0, class_1713.field_7794, player);
                                    }
                                }
                                // itemsTaken grows by the computed amount, whether or not the
                                // clicks were sent.
                                itemsTaken += toTake;
                                tookAnyInBatch = true;
                                NbtMapperMod.LOGGER.info("[NbtMapper][Supply] TOOK slot {}: {} x{} (of {}), total={}/{}",
                                        i, blockName, toTake, count, itemsTaken, targetAmount);
                                // Reaching the target moves straight to CLOSING_CHEST without
                                // waiting for the slot to update.
                                if (itemsTaken >= targetAmount) {
                                    NbtMapperMod.LOGGER.info("[NbtMapper][Supply] got enough: {}/{}", itemsTaken, targetAmount);
                                    state = SupplyState.CLOSING_CHEST;
                                    return false;
                                }
                                // Wait for server inventory sync, then re-enter TAKING_ITEMS.
                                final int slotIndex = i;
                                // Expected count left in the chest slot: zero after a whole-stack
                                // take, or the returned excess after a partial one.
                                final int expectedCount = count - toTake;
                                // The callbacks do nothing, so the state stays TAKING_ITEMS; once
                                // the slot shows the lower count, or after 3 ticks, the next tick
                                // rescans without counting the same stack twice.
                                waitFor(
                                        () -> menu.method_7611(slotIndex).method_7677().method_7947() <= expectedCount,
                                        ITEM_TAKE_TIMEOUT,
                                        () -> {},
                                        () -> {}
                                );
                                return false;
                            }
                        } else {
                            NbtMapperMod.LOGGER.info("[NbtMapper][Supply] slot {}: {} x{} (not a block)", i, itemId, stack.method_7947());
                        }
                    }
                }

                if (!foundItem) {
                    // A chest that ran out after some items were taken still counts as success and
                    // is closed normally.
                    if (itemsTaken > 0) {
                        // Got some but not all — chest depleted
                        NbtMapperMod.LOGGER.info("[NbtMapper][Supply] chest depleted, got {} of {}", itemsTaken, targetBlockName);
                        state = SupplyState.CLOSING_CHEST;
                    } else if (!supplyQueue.isEmpty()) {
                        // Chest doesn't have this item, skip to next in queue
                        NbtMapperMod.LOGGER.warn("[NbtMapper][Supply] skipping '{}' (not in chest), moving to next", targetBlockName);
                        // The chest is closed directly because CLOSING_CHEST is skipped on this
                        // path; the next target's chest is then walked to.
                        if (player.field_7512 != player.field_7498) {
                            player.method_7346();
                        }
                        // This branch needs a non-empty queue, but setupNextTarget can still
                        // return false when every remaining name lacks a chest entry, which ends
                        // the run as DONE without the return command.
                        if (setupNextTarget()) {
                            state = SupplyState.MOVING_TO_CHEST;
                        } else {
                            // Queue exhausted
                            state = SupplyState.DONE;
                        }
                    } else if (tookAnyInBatch) {
                        // Earlier items of the batch were fetched: close the chest and return with them
                        NbtMapperMod.LOGGER.warn("[NbtMapper][Supply] skipping '{}' (not in chest), returning", targetBlockName);
                        // Going through CLOSING_CHEST sends the return command for the items
                        // fetched earlier in the batch.
                        state = SupplyState.CLOSING_CHEST;
                    } else {
                        // Chest doesn't have this item at all
                        NbtMapperMod.LOGGER.warn("[NbtMapper][Supply] FAILED: no '{}' found in chest at all!", targetBlockName);
                        if (player.field_7512 != player.field_7498) {
                            player.method_7346();
                        }
                        state = SupplyState.FAILED;
                        return true;
                    }
                }
            }

            case CLOSING_CHEST -> {
                // Consolidation runs before closing because it clicks slots of the still-open
                // container menu.
                if (player.field_7512 != player.field_7498) {
                    consolidateInventory(player);
                    player.method_7346();
                    NbtMapperMod.LOGGER.info("[NbtMapper][Supply] closed chest, got {} of {}", itemsTaken, targetBlockName);
                }

                // Check if there are more items in the batch queue
                if (!supplyQueue.isEmpty() && setupNextTarget()) {
                    // Another queued target sends the player to the next chest without teleporting
                    // home in between; setupNextTarget has already replaced chestPos.
                    NbtMapperMod.LOGGER.info("[NbtMapper][Supply] next in batch: {} (remaining: {})", 
                            targetBlockName, supplyQueue.size());
                    state = SupplyState.MOVING_TO_CHEST;
                    return false;
                }

                // All items fetched — return home
                String returnCmd = storageConfig.getReturnCommand();
                // Without a connection or return command, the state still becomes RETURNING and
                // the wait below ends by timeout.
                if (player.field_3944 != null && returnCmd != null && !returnCmd.isEmpty()) {
                    NbtMapperMod.LOGGER.info("[NbtMapper][Supply] sending return cmd: {}", returnCmd);
                    sendChatOrCommand(player, returnCmd);
                }
                state = SupplyState.RETURNING;

                // Wait for teleport back
                class_243 prePos = player.method_73189();
                // Same more-than-5-blocks arrival test as the outbound teleport; success and
                // timeout both end in DONE, so a failed return is not reported as a failure.
                waitFor(
                        () -> {
                            class_746 p = mc.field_1724;
                            return p != null && p.method_73189().method_1022(prePos) > 5.0;
                        },
                        RETURN_TIMEOUT,
                        () -> {
                            NbtMapperMod.LOGGER.info("[NbtMapper][Supply] === BATCH DONE ===");
                            state = SupplyState.DONE;
                        },
                        () -> {
                            // Proceed after timeout
                            NbtMapperMod.LOGGER.warn("[NbtMapper][Supply] return timeout, proceeding");
                            state = SupplyState.DONE;
                        }
                );
            }

            default -> {
                // TELEPORTING and RETURNING only reach this branch when no wait is pending; in
                // normal flow their wait handles them, and true then tells the caller that nothing
                // more will happen.
                return true;
            }
        }

        // False means the run is still in progress and tick() must be called again.
        return false;
    }

    public SupplyState getState() { return state; }

    /**
     * Text for display; the per-state details come from the current target and counters.
     */
    public String getStatusMessage() {
        return switch (state) {
            case IDLE -> "";
            case TELEPORTING -> "Teleporting to storage...";
            case MOVING_TO_CHEST -> "Moving to chest for " + targetBlockName;
            case OPENING_CHEST -> "Opening chest (attempt " + (openRetries + 1) + ")...";
            case TAKING_ITEMS -> "Taking " + targetBlockName + " (" + itemsTaken + "/" + targetAmount + ")";
            case CLOSING_CHEST -> "Closing chest...";
            case RETURNING -> "Returning to build site...";
            case DONE -> "Supply run complete";
            case FAILED -> "Supply run failed!";
        };
    }

    /**
     * DONE is also reached when the queue is exhausted while skipping missing items.
     */
    public boolean isDone() { return state == SupplyState.DONE; }
    public boolean isFailed() { return state == SupplyState.FAILED; }
    /**
     * True from the start of a run until DONE or FAILED.
     */
    public boolean isActive() {
        return state != SupplyState.IDLE && state != SupplyState.DONE && state != SupplyState.FAILED;
    }
    /**
     * Stops movement and drops any pending wait; the queue and target fields are kept, but the
     * next batch start clears or overwrites them.
     */
    public void reset() {
        state = SupplyState.IDLE;
        clearWait();
        moveHelper.stop();
    }

    // ========== Internal logic ==========

    private void proceedMovingToChest() {
        // Called from wait callbacks, so the player may have disappeared since the wait was
        // registered.
        class_746 player = mc.field_1724;
        if (player == null) return;

        double dist = MoveHelper.distanceTo(player, class_243.method_24953(chestPos));
        NbtMapperMod.LOGGER.info("[NbtMapper][Supply] MOVING_TO_CHEST: playerPos=[{},{},{}], chestPos=[{},{},{}], dist={}, retry={}",
                player.method_23317(), player.method_23318(), player.method_23321(),
                chestPos.method_10263(), chestPos.method_10264(), chestPos.method_10260(),
                String.format("%.1f", dist), moveRetries);

        // The chest is in reach when the distance to its block centre is at most 4.5; opening
        // starts with a fresh attempt count.
        if (dist <= CHEST_REACH_DISTANCE) {
            NbtMapperMod.LOGGER.info("[NbtMapper][Supply] close enough to chest, opening");
            openRetries = 0;
            state = SupplyState.OPENING_CHEST;
            return;
        }

        // Checked before any new move, so the run fails once 10 moves or re-teleports have been
        // used for this chest.
        if (moveRetries >= MAX_MOVE_RETRIES) {
            NbtMapperMod.LOGGER.error("[NbtMapper][Supply] FAILED: can't reach chest after {} retries, dist={}",
                    moveRetries, String.format("%.1f", dist));
            state = SupplyState.FAILED;
            return;
        }

        // If we're far away, re-teleport first
        if (dist > 128.0) {
            // More than 128 blocks away counts as not having arrived at the store; the teleport is
            // sent again, if a command and connection exist, otherwise the code falls through to a
            // normal move.
            String teleportCmd = storageConfig.getTeleportCommand();
            if (player.field_3944 != null && teleportCmd != null && !teleportCmd.isEmpty()) {
                NbtMapperMod.LOGGER.info("[NbtMapper][Supply] MOVING_TO_CHEST: too far ({}), re-teleporting: {}",
                        String.format("%.0f", dist), teleportCmd);
                sendChatOrCommand(player, teleportCmd);

                // Wait for teleport, then retry
                class_243 prePos = player.method_73189();
                // Either outcome keeps MOVING_TO_CHEST and counts a retry, so the next tick sees
                // the move helper idle and measures again after the short settle wait.
                waitFor(
                        () -> {
                            class_746 p = mc.field_1724;
                            return p != null && p.method_73189().method_1022(prePos) > 5.0;
                        },
                        RETURN_TIMEOUT,
                        () -> {
                            state = SupplyState.MOVING_TO_CHEST;
                            moveRetries++;
                        },
                        () -> {
                            state = SupplyState.MOVING_TO_CHEST;
                            moveRetries++;
                        }
                );
                return;
            }
        }

        // Each move aims at a stand position recomputed from the current position, so successive
        // retries can approach from a different corner.
        class_243 target = getStandPos(player.method_73189());
        moveHelper.startFastMove(target, moveMode, SUPPLY_FLY_SPEED);
        // Counted even when the move later succeeds; the reach check on the next pass decides
        // whether another retry is needed.
        moveRetries++;
    }

    /**
     * Starts the first walk after the teleport wait; a missing player uses the chest centre, which
     * puts the stand position on the negative x and z side.
     */
    private void tpToChest() {
        class_746 player = mc.field_1724;
        class_243 target = getStandPos(player != null ? player.method_73189() : class_243.method_24953(chestPos));

        NbtMapperMod.LOGGER.info("[NbtMapper][Supply] walking to chest, standPos=[{},{},{}]",
                String.format("%.1f", target.field_1352), String.format("%.1f", target.field_1351), String.format("%.1f", target.field_1350));

        moveHelper.startFastMove(target, moveMode, SUPPLY_FLY_SPEED);
        state = SupplyState.MOVING_TO_CHEST;
        // Set to 1 rather than incremented, so the retry budget restarts for each chest approached
        // through this method.
        moveRetries = 1;
    }

    /**
     * Compute a stand position 2 blocks diagonally from the chest, on the player's side.
     */
    private class_243 getStandPos(class_243 playerPos) {
        // Works from the chest block centre: the x and z offsets are each +2 or -2 depending on
        // which side the player is on.
        double cx = chestPos.method_10263() + 0.5;
        double cz = chestPos.method_10260() + 0.5;
        // Stand 2 blocks away from chest on the player's side
        double ox = (playerPos.field_1352 > cx) ? 2.0 : -2.0;
        // Example: chest at (10, 64, -5) and player at x = 20, z = -20 gives centre (10.5, -4.5),
        // offsets +2 and -2, and a stand position of (12.5, 64.5, -6.5).
        double oz = (playerPos.field_1350 > cz) ? 2.0 : -2.0;
        return new class_243(cx + ox, chestPos.method_10264() + 0.5, cz + oz);
    }

    /**
     * Consolidate split item stacks in the player inventory part of the open container.
     * Merges partial stacks of the same item by picking one up and dropping it onto the other.
     */
    private void consolidateInventory(class_746 player) {
        // Only works while a container is open, since it uses that menu's slot numbering for the
        // player's inventory.
        class_1703 menu = player.field_7512;
        if (menu == player.field_7498) return; // no container open

        int totalSlots = menu.field_7761.size();
        int playerStart = totalSlots - 36;

        // Scan all player inventory slots for partial stacks
        // Try to merge slot j into slot i when they match and fit in a single click
        int merged = 0;
        // Only the last 36 menu slots, the player's part, are scanned; chest slots are never
        // touched.
        for (int i = playerStart; i < totalSlots; i++) {
            class_1799 stackA = menu.method_7611(i).method_7677();
            if (stackA.method_7960()) continue;

            for (int j = i + 1; j < totalSlots; j++) {
                class_1799 stackB = menu.method_7611(j).method_7677();
                if (stackB.method_7960()) continue;
                if (stackA.method_7909() != stackB.method_7909()) continue;
                // Merges only when both stacks fit in one; example with a limit of 64: 20 and 30
                // merge into 50, while 40 and 30 are left alone.
                if (stackA.method_7947() + stackB.method_7947() > stackA.method_7914()) continue;

                // Pick up stackB, then drop it onto stackA's slot
                if (mc.field_1761 != null) {
                    // Picks up stack j and drops it onto slot i, which adds it to stack i because
                    // both hold the same item.
                    mc.field_1761.method_2906(menu.field_7763, j, 0, class_1713.field_7790, player);
                    mc.field_1761.method_2906(menu.field_7763, i, 0, class_1713.field_7790, player);
                }
                merged++;
                // Re-reads slot i so later comparisons in the inner loop use the merged count
                // rather than the stack read before the clicks.
                stackA = menu.method_7611(i).method_7677(); // refresh
            }
        }
        if (merged > 0) {
            NbtMapperMod.LOGGER.info("[NbtMapper][Supply] consolidated {} split stacks", merged);
        }
    }

    /**
     * Send a message to the chat or as a command, depending on whether it starts with '/'.
     */
    private static void sendChatOrCommand(class_746 player, String text) {
        // A leading slash is stripped and the rest is sent as a command, so "/home" sends "home";
        // any other text is sent as a chat message. The caller must make sure the connection is
        // not null.
        if (text.startsWith("/")) {
            player.field_3944.method_45730(text.substring(1));
        } else {
            player.field_3944.method_45729(text);
        }
    }
}
