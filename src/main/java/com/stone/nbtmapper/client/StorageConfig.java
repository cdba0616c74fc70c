/*
 * Keeps client storage settings in nbtmapper/storage.json under the directory from mc.field_1697.
 * The settings are three chat command strings, a fetch amount, and a map from block name to chest
 * coordinates. The constructor builds the path and loads at once; a missing file is filled with
 * defaults and written out. Getters and setters work only on the in-memory ConfigData, so changes
 * reach disk only when save is called. A successful load replaces the whole data object with
 * Gson's parsed result.
 */
package com.stone.nbtmapper.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.stone.nbtmapper.NbtMapperMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public class StorageConfig {

    @Environment(EnvType.CLIENT)
    public static class ChestEntry {
        /**
         * These public fields are what Gson writes, so the JSON keys are chestX, chestY and
         * chestZ.
         */
        public int chestX;
        public int chestY;
        public int chestZ;

        /**
         * The no-argument constructor lets Gson create entries when reading the file.
         */
        public ChestEntry() {}

        public ChestEntry(int x, int y, int z) {
            this.chestX = x;
            this.chestY = y;
            this.chestZ = z;
        }

        public class_2338 getChestPos() {
            return new class_2338(chestX, chestY, chestZ);
        }
    }

    @Environment(EnvType.CLIENT)
    private static class ConfigData {
        String teleportCommand = "/warp 711shop";
        String returnCommand = "/home work";
        String setHomeCommand = "/sethome work";
        int fetchAmount = 64;
        Map<String, ChestEntry> entries = new HashMap<>();
    }

    private ConfigData data = new ConfigData();
    private final Path configFile;

    public StorageConfig(class_310 mc) {
        Path configDir = mc.field_1697.toPath().resolve("nbtmapper");
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            NbtMapperMod.LOGGER.error("Failed to create config directory", e);
        }
        this.configFile = configDir.resolve("storage.json");
        load();
    }

    public String getTeleportCommand() { return data.teleportCommand; }
    public void setTeleportCommand(String cmd) { data.teleportCommand = cmd; }

    public String getReturnCommand() { return data.returnCommand; }
    public void setReturnCommand(String cmd) { data.returnCommand = cmd; }

    public String getSetHomeCommand() { return data.setHomeCommand; }
    public void setSetHomeCommand(String cmd) { data.setHomeCommand = cmd; }

    public int getFetchAmount() { return data.fetchAmount; }
    public void setFetchAmount(int amount) { data.fetchAmount = amount; }

    /**
     * Returns the live map, so edits made through it are written by the next save call.
     */
    public Map<String, ChestEntry> getEntries() { return data.entries; }

    public ChestEntry getEntry(String blockName) {
        return data.entries.get(blockName);
    }

    public void setEntry(String blockName, ChestEntry entry) {
        data.entries.put(blockName, entry);
    }

    public boolean hasEntry(String blockName) {
        return data.entries.containsKey(blockName);
    }

    /**
     * Supplying needs both a chest entry and a non-empty teleport command; the return and set-home
     * commands are not checked.
     */
    public boolean canSupply(String blockName) {
        return hasEntry(blockName) && data.teleportCommand != null && !data.teleportCommand.isEmpty();
    }

    public void save() {
        try {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            // Overwrites the whole file with pretty-printed JSON of the current data; I/O errors
            // are logged and not rethrown.
            Files.writeString(configFile, gson.toJson(data));
            NbtMapperMod.LOGGER.info("Storage config saved to {}", configFile);
        } catch (IOException e) {
            NbtMapperMod.LOGGER.error("Failed to save storage config", e);
        }
    }

    public void load() {
        // On first run, defaults are filled in and written straight away so the file exists for
        // editing.
        if (!Files.exists(configFile)) {
            createDefaults();
            save();
            return;
        }

        try {
            String json = Files.readString(configFile);
            Gson gson = new Gson();
            ConfigData loaded = gson.fromJson(json, ConfigData.class);
            // Gson yields null for empty content, and in that case the current data is kept.
            if (loaded != null) {
                this.data = loaded;
                // An explicit null entries value in the JSON would leave the map null, so it is
                // replaced with an empty one.
                if (data.entries == null) data.entries = new HashMap<>();
                NbtMapperMod.LOGGER.info("Storage config loaded: {} entries", data.entries.size());
            }
        } catch (Exception e) {
            NbtMapperMod.LOGGER.error("Failed to load storage config", e);
        }
    }

    /**
     * Puts into the existing map, so any key already present is replaced and other entries are
     * kept.
     */
    private void createDefaults() {
        data.teleportCommand = "/warp 711shop";
        data.returnCommand = "/home work";
        data.setHomeCommand = "/sethome work";
        data.fetchAmount = 64;
        data.entries.put("white_carpet", new ChestEntry(1760, 66, -879));
        data.entries.put("lime_carpet", new ChestEntry(1760, 66, -880));
        data.entries.put("pink_carpet", new ChestEntry(1760, 66, -881));
        data.entries.put("blue_carpet", new ChestEntry(1760, 66, -882));
        data.entries.put("light_blue_carpet", new ChestEntry(1760, 66, -884));
        data.entries.put("cyan_carpet", new ChestEntry(1760, 66, -885));
        data.entries.put("gray_carpet", new ChestEntry(1760, 66, -886));
        data.entries.put("red_carpet", new ChestEntry(1760, 66, -887));
        data.entries.put("magenta_carpet", new ChestEntry(1760, 66, -888));
        data.entries.put("green_carpet", new ChestEntry(1760, 66, -889));
        data.entries.put("yellow_carpet", new ChestEntry(1760, 66, -890));
        data.entries.put("orange_carpet", new ChestEntry(1760, 66, -891));
        data.entries.put("cobblestone", new ChestEntry(1760, 66, -893));
        data.entries.put("light_gray_carpet", new ChestEntry(1760, 66, -878));
        data.entries.put("brown_carpet", new ChestEntry(1760, 66, -875));
        data.entries.put("purple_carpet", new ChestEntry(1760, 66, -876));
        data.entries.put("black_carpet", new ChestEntry(1760, 66, -877));
        NbtMapperMod.LOGGER.info("Storage config created with defaults");
    }
}
