/*
 * Calls controller and helper methods directly instead of through the panel, while the host runs.
 * A white_wool-to-red_wool replacement and build flag 1 are set on the controller before a build;
 * the built blocks and the progress file then show their effect. A SupplyHelper is then built over
 * the same client, a new MoveHelper and the controller's StorageConfig, and one supply run is
 * ticked until it reports done.
 */
package com.stone.nbtmapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stone.nbtmapper.client.MoveHelper;
import com.stone.nbtmapper.client.NbtMapperClient;
import com.stone.nbtmapper.client.NbtMapperController;
import com.stone.nbtmapper.client.StorageConfig;
import com.stone.nbtmapper.client.SupplyHelper;

import java.io.File;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The helpers' public calls that the mod itself does not make. */
class HelperCallsTest {

    @Test
    void replacementAndBuildFlagShapeTheBuildAndASingleSupplyRunFetchesOneBlock(@TempDir File dir) throws Exception {
        Host.writeMap(dir.toPath().resolve("nbtmapper/r.nbt"), new int[] {2, 1, 1}, List.of("minecraft:white_wool"),
                new int[] {0, 0, 0, 0}, new int[] {1, 0, 0, 0});
        Host host = new Host(dir);
        NbtMapperController controller = NbtMapperClient.getController();
        controller.addBlockReplacement("white_wool", "red_wool");
        controller.setBuildFlag(1);
        // Only red wool is given, so the build can finish only through the replacement; the white
        // wool chest is used only by the supply run below.
        host.run("tp 0 70 0", "give cobblestone 64", "give red_wool 10", "chest 20 70 0 white_wool 64",
                "key 90", "tick 1", Host.TASKS_TAB, Host.FIRST_FILE, Host.MAIN_TAB, Host.START, "key 256", "tick 50");

        assertEquals("0, 70, 0 red_wool\n1, 70, 0 red_wool\n", host.run("world 0 70 0 5 70 5"));
        // The build flag set before the build is saved in the map's progress file.
        assertTrue(host.file("r_progress.json").contains("\"flag\": 1"));

        StorageConfig storage = controller.getStorageConfig();
        storage.setEntry("white_wool", new StorageConfig.ChestEntry(20, 70, 0));
        SupplyHelper supply = new SupplyHelper(class_310.method_1551(), new MoveHelper(class_310.method_1551()), storage);
        // startSupplyRun returns true once the block has a chest entry, which the line above sets.
        assertTrue(supply.startSupplyRun("white_wool"));
        // tick() returns true when the run ends; the 1000-tick cap stops a run that never ends.
        for (int tick = 0; tick < 1000 && !supply.tick(); tick++) {
        }
        assertTrue(supply.isDone());
        assertTrue(host.run("inv").contains("white_wool x64"));
        // The chest is still in place after its items are taken.
        assertEquals("20, 70, 0 chest\n", host.run("world 20 70 0 20 70 0"));
    }
}
