/*
 * Starts the host on an empty directory and checks what start-up alone does: a controller exists,
 * storage.json is written with a default teleport command and a cobblestone entry, and key 90
 * followed by a tick opens NbtMapperScreen.
 */
package com.stone.nbtmapper;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.stone.nbtmapper.client.NbtMapperClient;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadTest {

    @Test
    void startFromFabricModJsonRegistersZMakesControllerAndWritesStorage(@TempDir File dir) throws Exception {
        Host host = new Host(dir);

        assertNotNull(NbtMapperClient.getController());
        String storage = host.file("storage.json");
        assertTrue(storage.contains("\"teleportCommand\": \"/warp 711shop\""), storage);
        assertTrue(storage.contains("\"cobblestone\""), storage);
        // The panel opens only after a tick following the key press.
        assertTrue(host.run("key 90", "tick 1", "screen").startsWith("screen NbtMapperScreen"));
    }
}
