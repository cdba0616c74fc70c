package com.stone.nbtmapper.client;

import com.stone.nbtmapper.NbtMapperMod;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2505;
import net.minecraft.class_2507;

@Environment(EnvType.CLIENT)
public class NbtMapParser {

    @Environment(EnvType.CLIENT)
    public static class MapData {
        public final List<String> names;
        public final Map<String, String> data;
        public final int sizeX, sizeY, sizeZ;

        public MapData(List<String> names, Map<String, String> data, int x, int y, int z) {
            this.names = names;
            this.data = data;
            this.sizeX = x;
            this.sizeY = y;
            this.sizeZ = z;
        }

        public int getTotalBlocks() {
            return sizeX * sizeZ;
        }
    }

    /**
     * Parse a .nbt structure file into block name palette and sparse position data.
     * @return MapData, or null on failure
     */
    public static MapData parse(File nbtFile) {
        try {
            class_2487 root = class_2507.method_30613(nbtFile.toPath(), class_2505.method_53898());

            // Size: list with 3 Int elements (x, y, z)
            class_2499 sizeList = root.method_68569("size");
            int sizeX = sizeList.method_68576(0, 0);
            int sizeY = sizeList.method_68576(1, 0);
            int sizeZ = sizeList.method_68576(2, 0);

            // Palette: list of compounds with "Name" and optional "Properties"
            class_2499 paletteList = root.method_68569("palette");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < paletteList.size(); i++) {
                class_2487 entry = paletteList.method_68582(i);
                String fullName = entry.method_68564("Name", "");
                if (fullName.contains(":")) {
                    names.add(fullName.substring(fullName.indexOf(':') + 1));
                } else {
                    names.add(fullName);
                }
            }

            // Blocks: list of compounds with "pos" (list of 3 ints) and "state" (int)
            class_2499 blocksList = root.method_68569("blocks");
            Map<String, String> data = new HashMap<>();

            // Track highest block Y per column to find ground
            Map<String, Integer> maxY = new HashMap<>();

            for (int i = 0; i < blocksList.size(); i++) {
                class_2487 block = blocksList.method_68582(i);
                class_2499 posList = block.method_68569("pos");
                int x = posList.method_68576(0, 0);
                int y = posList.method_68576(1, 0);
                int z = posList.method_68576(2, 0);
                int state = block.method_68083("state", 0);

                String key = x + "_" + z;
                if (!maxY.containsKey(key) || y > maxY.get(key)) {
                    maxY.put(key, y);
                    data.put(key, state + ":" + y);
                }
            }

            NbtMapperMod.LOGGER.info("Parsed NBT: size={}x{}x{}, palette={}, blocks={}",
                    sizeX, sizeY, sizeZ, names.size(), data.size());

            return new MapData(names, data, sizeX, sizeY, sizeZ);
        } catch (Exception e) {
            NbtMapperMod.LOGGER.error("Failed to parse NBT file: {}", nbtFile.getAbsolutePath(), e);
            return null;
        }
    }
}
