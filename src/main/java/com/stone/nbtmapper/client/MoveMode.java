package com.stone.nbtmapper.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * 移动模式枚举（地图资源获取专用）。
 * 支持：步行 / 疾跑 / 创造飞行 / 始终创造飞行 / 鞘翅。
 */
@Environment(EnvType.CLIENT)
public enum MoveMode {
    WALK(0, "Walk", 0.19, true),
    SPRINT(1, "Sprint", 3.0, false),
    CREATIVE_FLY(2, "Creative Fly", 3.0, false),
    ALWAYS_CREATIVE_FLY(22, "Always Fly", 3.0, false),
    ELYTRA(3, "Elytra", 3.0, false);

    private final int id;
    private final String displayName;
    private final double defaultSpeed;
    private final boolean onGround;

    MoveMode(int id, String displayName, double defaultSpeed, boolean onGround) {
        this.id = id;
        this.displayName = displayName;
        this.defaultSpeed = defaultSpeed;
        this.onGround = onGround;
    }

    public int getId() { return id; }
    public String getDisplayName() { return displayName; }
    public double getDefaultSpeed() { return defaultSpeed; }
    public boolean isOnGround() { return onGround; }

    /** 下一模式（循环） */
    public MoveMode next() {
        MoveMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
