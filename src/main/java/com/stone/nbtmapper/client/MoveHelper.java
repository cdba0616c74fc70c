package com.stone.nbtmapper.client;

import com.stone.nbtmapper.NbtMapperMod;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_2828;
import net.minecraft.class_2842;
import net.minecraft.class_2848;
import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * 地图资源获取专用移动助手。
 * 支持多种移动模式（步行/疾跑/创造飞行/始终创造飞行/鞘翅）+ 速度调节。
 * 功能：快速移动、导航找点、远距移动、地图取材。
 * 支持取消操作（stop），包含反作弊错误处理（速率控制、回弹检测）。
 */
@Environment(EnvType.CLIENT)
public class MoveHelper {

    private final class_310 mc;

    @Environment(EnvType.CLIENT)
    public enum MoveResult { SUCCESS, FAILED, CANCELLED }

    @Environment(EnvType.CLIENT)
    private enum Phase {
        IDLE,
        FAST_MOVING,
        MOVE_TO_ATTEMPT,
        MOVE_TO_WAIT,
        FAR_SEGMENT_DELAY,
        FAR_SEGMENT_MOVE,
        MAP_PHASE_1,
        MAP_PHASE_2,
        MAP_PHASE_3
    }

    // --- State ---
    private Phase phase = Phase.IDLE;
    private MoveResult lastResult = MoveResult.SUCCESS;
    private MoveMode mode = MoveMode.CREATIVE_FLY;
    private double speed = 3.0;

    // fastMove state
    private class_243 fastTarget;
    private class_243 fastCurrent;
    private int fastTickLimit;
    private int fastTickCounter;

    // moveTo state
    private class_243 moveToTarget;
    private int moveToAttempts;
    private static final int MOVE_TO_MAX_ATTEMPTS = 5;
    private static final double MOVE_TO_THRESHOLD = 3.0;

    // far move state
    private class_243 farTarget;
    private int farDelayTicks;
    private static final int FAR_SEGMENT_SIZE = 30;
    private static final int FAR_SEGMENT_DELAY_TICKS = 0;

    // mapMove state
    private class_243 mapTarget;

    // --- 反作弊错误处理 ---
    private class_243 lastSetPos;            // 上次发包设置的位置（回弹检测用）
    private int packetsSent = 0;             // 自上次重置以来的发包数
    private int stallTicks = 0;              // 强制等待剩余 tick
    private int rubberbandCount = 0;          // 累计回弹次数
    private static final int MAX_PACKETS_BEFORE_STALL = 200;  // 暂停前最大发包数
    private static final int STALL_DURATION = 5;              // 暂停等待 tick 数
    private static final int RUBBERBAND_STALL = 20;           // 回弹后额外等待 tick 数
    private static final double RUBBERBAND_THRESHOLD = 1.0;   // 回弹判定距离
    private static final int MAX_RUBBERBAND_COUNT = 5;         // 最大回弹次数后放弃

    public MoveHelper(class_310 mc) {
        this.mc = mc;
    }

    // ======================== 公共 API ========================

    /**
     * fastMove — 指定模式和速度直接移动到目标点。
     */
    public void startFastMove(class_243 target, MoveMode mode, double speed) {
        class_746 player = mc.field_1724;
        if (player == null) return;

        this.mode = mode;
        this.speed = speed;

        fastTarget = target;
        fastCurrent = player.method_73189();
        double dx = Math.abs(target.field_1352 - fastCurrent.field_1352);
        double dy = Math.abs(target.field_1351 - fastCurrent.field_1351);
        double dz = Math.abs(target.field_1350 - fastCurrent.field_1350);
        double maxDist = Math.max(dx, Math.max(dy, dz));
        fastTickLimit = (int) (maxDist / speed) + 1;
        fastTickCounter = 0;
        packetsSent = 0;
        stallTicks = 0;
        lastSetPos = null;
        rubberbandCount = 0;

        sendEnterPackets(player);
        phase = Phase.FAST_MOVING;

        NbtMapperMod.LOGGER.debug("fastMove to {} mode={} speed={} ticks={}", target, mode, speed, fastTickLimit);
    }

    /** fastMove — 使用模式默认速度 */
    public void startFastMove(class_243 target, MoveMode mode) {
        startFastMove(target, mode, mode.getDefaultSpeed());
    }

    /** moveTo — 导航到指定点（自动重试） */
    public void startMoveTo(class_243 target, MoveMode mode) {
        moveToTarget = target;
        moveToAttempts = 0;
        this.mode = mode;
        this.speed = mode.getDefaultSpeed();
        lastSetPos = null; // 新移动开始时清除旧快照
        phase = Phase.MOVE_TO_ATTEMPT;
        NbtMapperMod.LOGGER.debug("moveTo to {} mode={}", target, mode);
    }

    /** farMove — 远距离移动（分段每段30方块） */
    public void startFarMove(class_243 target, MoveMode mode) {
        farTarget = target;
        this.mode = mode;
        this.speed = mode.getDefaultSpeed();
        lastSetPos = null; // 新移动开始时清除旧快照
        phase = Phase.FAR_SEGMENT_MOVE;
        startNextFarSegment();
        NbtMapperMod.LOGGER.debug("farMove to {} mode={}", target, mode);
    }

    /** mapMove — 地图取材移动（高空上升 → 越过地图 → 下降到目标） */
    public void startMapMove(class_243 target, MoveMode mode) {
        mapTarget = target;
        this.mode = mode;
        this.speed = mode.getDefaultSpeed();
        lastSetPos = null; // 新移动开始时清除旧快照

        class_746 player = mc.field_1724;
        if (player == null) return;

        class_243 pos = player.method_73189();

        // Phase 1: 垂直上升 80 格到安全高度
        double ascendY = Math.min(pos.field_1351 + 80, 320);
        class_243 phase1Target = new class_243(pos.field_1352, ascendY, pos.field_1350);
        startMoveToFar(phase1Target);
        phase = Phase.MAP_PHASE_1;
        NbtMapperMod.LOGGER.debug("mapMove to {} mode={}", target, mode);
    }

    // --- 默认创造飞行模式的快捷方法 ---
    public void startMove(class_243 target) { startFastMove(target, MoveMode.CREATIVE_FLY); }
    public void startMove(class_243 target, double speed) { startFastMove(target, MoveMode.CREATIVE_FLY, speed); }
    public void stop() { cancel(); }

    // ======================== 每 tick 推进 ========================

    public boolean tick() {
        if (phase == Phase.IDLE) return true;

        class_746 player = mc.field_1724;
        if (player == null) {
            phase = Phase.IDLE;
            lastResult = MoveResult.FAILED;
            return true;
        }

        // --- 反作弊: 强制等待(回弹/限速后) ---
        if (stallTicks > 0) {
            stallTicks--;
            return false;
        }

        // --- 反作弊: 回弹检测 ---
        // 注意: 不在 IDLE 状态下检测，避免误判
        if (lastSetPos != null) {
            class_243 actual = player.method_73189();
            double rd = actual.method_1022(lastSetPos);
            if (rd > RUBBERBAND_THRESHOLD) {
                rubberbandCount++;
                NbtMapperMod.LOGGER.warn("[NbtMapper][Move] Rubber-band #{} (expected {}, actual {})",
                    rubberbandCount, lastSetPos, actual);
                if (rubberbandCount >= MAX_RUBBERBAND_COUNT) {
                    NbtMapperMod.LOGGER.error("[NbtMapper][Move] Too many rubber-bands ({}), giving up movement", rubberbandCount);
                    sendExitPackets(player);
                    phase = Phase.IDLE;
                    lastResult = MoveResult.FAILED;
                    lastSetPos = null;
                    rubberbandCount = 0;
                    return true;
                }
                // 用服务端认可的实际位置重新计算
                fastCurrent = actual;
                recalcFastMove(actual);
                stallTicks = RUBBERBAND_STALL;
                packetsSent = 0;
                lastSetPos = null;
                return false; // 暂停，等服务端稳定
            }
        }

        // --- 反作弊: 速率控制 ---
        if (packetsSent >= MAX_PACKETS_BEFORE_STALL) {
            NbtMapperMod.LOGGER.debug("Rate limit: pausing after {} packets", packetsSent);
            stallTicks = STALL_DURATION;
            packetsSent = 0;
            return false;
        }

        switch (phase) {
            case FAST_MOVING:   return tickFastMove(player);
            case MOVE_TO_ATTEMPT: return tickMoveToAttempt(player);
            case MOVE_TO_WAIT:   return tickMoveToWait(player);
            case FAR_SEGMENT_DELAY: return tickFarDelay();
            case FAR_SEGMENT_MOVE: return tickFarSegmentMove(player);
            case MAP_PHASE_1:   return tickMapPhase1(player);
            case MAP_PHASE_2:   return tickMapPhase2(player);
            case MAP_PHASE_3:   return tickMapPhase3(player);
            default:            return true;
        }
    }

    // --- 取消 ---
    public void cancel() {
        if (phase != Phase.IDLE) {
            class_746 player = mc.field_1724;
            if (player != null) sendExitPackets(player);
            phase = Phase.IDLE;
            lastResult = MoveResult.CANCELLED;
            lastSetPos = null;
            packetsSent = 0;
            stallTicks = 0;
        }
    }

    // --- 查询 ---
    public boolean isMoving() { return phase != Phase.IDLE; }
    public MoveResult getLastResult() { return lastResult; }

    // ======================== 快速移动逻辑 ========================

    private boolean tickFastMove(class_746 player) {
        fastTickCounter++;
        if (fastTickCounter > fastTickLimit) {
            sendPositionPacket(player, fastTarget.field_1352, fastTarget.field_1351, fastTarget.field_1350);
            player.method_5814(fastTarget.field_1352, fastTarget.field_1351, fastTarget.field_1350);
            sendExitPackets(player); // 到达后清理飞行状态
            phase = Phase.IDLE;
            lastResult = MoveResult.SUCCESS;
            return true;
        }

        double newX = moveAxis(fastCurrent.field_1352, fastTarget.field_1352, speed);
        double newY = moveAxis(fastCurrent.field_1351, fastTarget.field_1351, speed);
        double newZ = moveAxis(fastCurrent.field_1350, fastTarget.field_1350, speed);

        sendPositionPacket(player, newX, newY, newZ);
        player.method_5814(newX, newY, newZ);
        fastCurrent = new class_243(newX, newY, newZ);
        return false;
    }

    // ======================== MoveTo 逻辑 ========================

    private boolean tickMoveToAttempt(class_746 player) {
        if (moveToAttempts >= MOVE_TO_MAX_ATTEMPTS) {
            sendExitPackets(player);
            phase = Phase.IDLE;
            lastResult = MoveResult.FAILED;
            NbtMapperMod.LOGGER.warn("moveTo failed after {} attempts", moveToAttempts);
            return true;
        }
        double dist = player.method_73189().method_1022(moveToTarget);
        if (dist <= MOVE_TO_THRESHOLD) {
            phase = Phase.IDLE;
            lastResult = MoveResult.SUCCESS;
            return true;
        }
        moveToAttempts++;
        startFastMoveInternal(moveToTarget);
        phase = Phase.MOVE_TO_WAIT;
        return false;
    }

    private boolean tickMoveToWait(class_746 player) {
        boolean fastDone = tickFastMoveRaw(player);
        if (fastDone) {
            double dist = player.method_73189().method_1022(moveToTarget);
            if (dist <= MOVE_TO_THRESHOLD) {
                sendExitPackets(player); // 导航完成后清理飞行状态
                phase = Phase.IDLE;
                lastResult = MoveResult.SUCCESS;
                return true;
            }
            phase = Phase.MOVE_TO_ATTEMPT;
            return false;
        }
        return false;
    }

    // ======================== FarMove 逻辑 ========================

    private void startNextFarSegment() {
        class_746 player = mc.field_1724;
        if (player == null) return;

        class_243 pos = player.method_73189();
        double dx = farTarget.field_1352 - pos.field_1352;
        double dy = farTarget.field_1351 - pos.field_1351;
        double dz = farTarget.field_1350 - pos.field_1350;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

        if (dist <= FAR_SEGMENT_SIZE) {
            moveToTarget = farTarget;
            moveToAttempts = 0;
            phase = Phase.FAR_SEGMENT_MOVE;
            startMoveToInternal(farTarget);
            return;
        }

        double ratio = FAR_SEGMENT_SIZE / dist;
        class_243 segTarget = new class_243(pos.field_1352 + dx * ratio, pos.field_1351 + dy * ratio, pos.field_1350 + dz * ratio);
        startMoveToInternal(segTarget);
    }

    private boolean tickFarDelay() {
        farDelayTicks--;
        if (farDelayTicks <= 0) {
            phase = Phase.FAR_SEGMENT_MOVE;
            startNextFarSegment();
        }
        return false;
    }

    private boolean tickFarSegmentMove(class_746 player) {
        boolean done = tickMoveTo(player);
        if (done) {
            double dist = player.method_73189().method_1022(farTarget);
            if (dist <= MOVE_TO_THRESHOLD) {
                sendExitPackets(player); // 远距导航完成后清理飞行状态
                phase = Phase.IDLE;
                lastResult = MoveResult.SUCCESS;
                return true;
            }
            farDelayTicks = FAR_SEGMENT_DELAY_TICKS;
            phase = Phase.FAR_SEGMENT_DELAY;
            return false;
        }
        return false;
    }

    private boolean tickMoveTo(class_746 player) {
        if (phase == Phase.FAR_SEGMENT_MOVE) {
            return tickMoveToSub(player);
        }
        return true;
    }

    // ======================== MapMove 逻辑 ========================

    private boolean tickMapPhase1(class_746 player) {
        // 等待垂直上升到位
        boolean done = tickFarMoveInternal(player);
        if (done) {
            // 水平飞到目标上方，再下降到目标高度
            double horizY = Math.min(mapTarget.field_1351 + 70, 320);
            class_243 phase2Target = new class_243(mapTarget.field_1352, horizY, mapTarget.field_1350);
            startMoveToFar(phase2Target);
            phase = Phase.MAP_PHASE_2;
            return false;
        }
        return false;
    }

    private boolean tickMapPhase2(class_746 player) {
        boolean done = tickFarMoveInternal(player);
        if (done) {
            // 下降到目标
            startMoveToFar(mapTarget);
            phase = Phase.MAP_PHASE_3;
            return false;
        }
        return false;
    }

    private boolean tickMapPhase3(class_746 player) {
        boolean done = tickFarMoveInternal(player);
        if (done) {
            sendExitPackets(player); // 地图取材完成后清理飞行状态
            phase = Phase.IDLE;
            lastResult = MoveResult.SUCCESS;
            return true;
        }
        return false;
    }

    // ======================== 分段移动子操作 ========================

    @Environment(EnvType.CLIENT)
    private enum FarSub { SEGMENT_MOVE, SEGMENT_DELAY }
    private FarSub farSub = FarSub.SEGMENT_MOVE;

    private void startMoveToFar(class_243 target) {
        farTarget = target;
        farSub = FarSub.SEGMENT_MOVE;
        startNextFarSegmentInternal();
    }

    private void startNextFarSegmentInternal() {
        class_746 player = mc.field_1724;
        if (player == null) return;

        class_243 pos = player.method_73189();
        double dx = farTarget.field_1352 - pos.field_1352;
        double dy = farTarget.field_1351 - pos.field_1351;
        double dz = farTarget.field_1350 - pos.field_1350;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);

        if (dist <= FAR_SEGMENT_SIZE) {
            startMoveToInternal(farTarget);
        } else {
            double ratio = FAR_SEGMENT_SIZE / dist;
            class_243 segTarget = new class_243(pos.field_1352 + dx * ratio, pos.field_1351 + dy * ratio, pos.field_1350 + dz * ratio);
            startMoveToInternal(segTarget);
        }
        farSub = FarSub.SEGMENT_MOVE;
    }

    /** 推进远距/地图移动的子阶段，返回 true 表示整体完成 */
    private boolean tickFarMoveInternal(class_746 player) {
        switch (farSub) {
            case SEGMENT_MOVE:
                boolean done = tickMoveToSub(player);
                if (done) {
                    double dist = player.method_73189().method_1022(farTarget);
                    if (dist <= MOVE_TO_THRESHOLD) {
                        return true;
                    }
                    farDelayTicks = FAR_SEGMENT_DELAY_TICKS;
                    farSub = FarSub.SEGMENT_DELAY;
                }
                return false;
            case SEGMENT_DELAY:
                farDelayTicks--;
                if (farDelayTicks <= 0) {
                    startNextFarSegmentInternal();
                }
                return false;
            default:
                return true;
        }
    }

    // ======================== moveTo 子状态机 ========================

    @Environment(EnvType.CLIENT)
    private enum MoveToSub { ATTEMPT, FAST_MOVING }
    private MoveToSub moveToSub = MoveToSub.ATTEMPT;

    private void startMoveToInternal(class_243 target) {
        moveToTarget = target;
        moveToAttempts = 0;
        moveToSub = MoveToSub.ATTEMPT;
    }

    private boolean tickMoveToSub(class_746 player) {
        switch (moveToSub) {
            case ATTEMPT:
                if (moveToAttempts >= MOVE_TO_MAX_ATTEMPTS) {
                    lastResult = MoveResult.FAILED;
                    return true;
                }
                double dist = player.method_73189().method_1022(moveToTarget);
                if (dist <= MOVE_TO_THRESHOLD) {
                    lastResult = MoveResult.SUCCESS;
                    return true;
                }
                moveToAttempts++;
                startFastMoveInternal(moveToTarget);
                moveToSub = MoveToSub.FAST_MOVING;
                return false;
            case FAST_MOVING:
                boolean done = tickFastMoveRaw(player);
                if (done) {
                    double dist2 = player.method_73189().method_1022(moveToTarget);
                    if (dist2 <= MOVE_TO_THRESHOLD) {
                        lastResult = MoveResult.SUCCESS;
                        return true;
                    }
                    moveToSub = MoveToSub.ATTEMPT;
                    return false;
                }
                return false;
            default:
                return true;
        }
    }

    private void startFastMoveInternal(class_243 target) {
        class_746 player = mc.field_1724;
        if (player == null) return;
        fastTarget = target;
        fastCurrent = player.method_73189();
        double dx = Math.abs(target.field_1352 - fastCurrent.field_1352);
        double dy = Math.abs(target.field_1351 - fastCurrent.field_1351);
        double dz = Math.abs(target.field_1350 - fastCurrent.field_1350);
        double maxDist = Math.max(dx, Math.max(dy, dz));
        fastTickLimit = (int) (maxDist / speed) + 1;
        fastTickCounter = 0;
        packetsSent = 0;
        lastSetPos = null; // 新移动开始时清除旧快照
        sendEnterPackets(player);
    }

    private boolean tickFastMoveRaw(class_746 player) {
        fastTickCounter++;
        if (fastTickCounter > fastTickLimit) {
            sendPositionPacket(player, fastTarget.field_1352, fastTarget.field_1351, fastTarget.field_1350);
            player.method_5814(fastTarget.field_1352, fastTarget.field_1351, fastTarget.field_1350);
            return true;
        }
        double newX = moveAxis(fastCurrent.field_1352, fastTarget.field_1352, speed);
        double newY = moveAxis(fastCurrent.field_1351, fastTarget.field_1351, speed);
        double newZ = moveAxis(fastCurrent.field_1350, fastTarget.field_1350, speed);
        sendPositionPacket(player, newX, newY, newZ);
        player.method_5814(newX, newY, newZ);
        fastCurrent = new class_243(newX, newY, newZ);
        return false;
    }

    // ======================== 网络包发送 ========================

    private void sendEnterPackets(class_746 player) {
        if (player.field_3944 == null) return;

        switch (mode) {
            case SPRINT:
                player.field_3944.method_52787(
                    new class_2848(player, class_2848.class_2849.field_12981));
                break;
            case CREATIVE_FLY:
            case ALWAYS_CREATIVE_FLY:
                player.method_31549().field_7479 = true;
                player.field_3944.method_52787(
                    new class_2842(player.method_31549()));
                break;
            case ELYTRA:
                player.field_3944.method_52787(
                    new class_2848(player, class_2848.class_2849.field_12982));
                break;
            case WALK:
            default:
                break;
        }
    }

    private void sendExitPackets(class_746 player) {
        if (player.field_3944 == null) return;
        switch (mode) {
            case SPRINT:
                player.field_3944.method_52787(
                    new class_2848(player, class_2848.class_2849.field_12985));
                break;
            case CREATIVE_FLY:
                // ALWAYS_CREATIVE_FLY 不关状态
                player.method_31549().field_7479 = false;
                player.field_3944.method_52787(
                    new class_2842(player.method_31549()));
                break;
            case ELYTRA:
                break;
            case WALK:
            default:
                break;
        }
    }

    private void sendPositionPacket(class_746 player, double x, double y, double z) {
        if (player.field_3944 == null) return;
        boolean onGround = mode.isOnGround();

        if (onGround) {
            double dx = fastTarget.field_1352 - x;
            double dz = fastTarget.field_1350 - z;
            float yaw = (float)(Math.atan2(-dx, dz) * (180.0 / Math.PI));
            float pitch = 0;
            player.field_3944.method_52787(
                new class_2828.class_2830(x, y, z, yaw, pitch, true, false));
        } else {
            player.field_3944.method_52787(
                new class_2828.class_2829(x, y, z, false, false));
        }

        // --- 反作弊: 记录发包 ---
        lastSetPos = new class_243(x, y, z);
        packetsSent++;
    }

    // ======================== 回弹恢复 ========================

    /** 回弹后，用实际位置重算剩余移动 */
    private void recalcFastMove(class_243 currentPos) {
        if (fastTarget == null) return;
        double dx = Math.abs(fastTarget.field_1352 - currentPos.field_1352);
        double dy = Math.abs(fastTarget.field_1351 - currentPos.field_1351);
        double dz = Math.abs(fastTarget.field_1350 - currentPos.field_1350);
        double maxDist = Math.max(dx, Math.max(dy, dz));
        fastTickLimit = (int) (maxDist / speed) + 1;
        fastTickCounter = 0;
    }

    // ======================== 工具方法 ========================

    private double moveAxis(double current, double target, double step) {
        if (Math.abs(target - current) <= step) return target;
        return current + step * (target > current ? 1 : -1);
    }

    public static double distanceTo(class_746 player, class_243 target) {
        return player.method_73189().method_1022(target);
    }

    public static double horizontalDistanceTo(class_746 player, class_243 target) {
        double dx = player.method_23317() - target.field_1352;
        double dz = player.method_23321() - target.field_1350;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
