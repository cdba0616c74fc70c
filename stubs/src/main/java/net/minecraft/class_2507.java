// Stand-in for the game's NBT file reader; the reading is handed to adventure-nbt. Not the game's code.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Path;

import net.kyori.adventure.nbt.BinaryTagIO;

public final class class_2507 {
    private class_2507() {}

    /** Reads a gzip-compressed NBT file. */
    public static class_2487 method_30613(Path path, class_2505 tracker) throws IOException {
        return new class_2487(BinaryTagIO.reader(tracker.maxBytes).read(path, BinaryTagIO.Compression.GZIP));
    }
}
