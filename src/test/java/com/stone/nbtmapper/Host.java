/*
 * Starts an ExampleHost on a game directory and sends it command strings, capturing what it
 * prints. run() clears the capture before each batch, so each call returns only that batch's
 * output. file() reads the files the mod writes under dir/nbtmapper. writeMap builds a gzip NBT
 * compound with size, palette and blocks lists and writes it to the path given, which may lie
 * outside nbtmapper.
 */
package com.stone.nbtmapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.minecraft.ExampleHost;

/** The example host started over a game directory, as the README starts it; run() returns what the commands print. */
public final class Host {
    /** Clicks on the panel's tab buttons and the Main tab's Start button. */
    public static final String MAIN_TAB = "click 147 14", TASKS_TAB = "click 209 14", STORAGE_TAB = "click 271 14",
            SETTINGS_TAB = "click 333 14", START = "click 240 100", FIRST_FILE = "click 150 62";

    /**
     * Root game directory; file() resolves names under its nbtmapper subfolder.
     */
    public final File dir;
    /**
     * Collects everything the host prints, across commands, until the next run() resets it.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final ExampleHost host;

    public Host(File dir) throws Exception {
        this.dir = dir;
        // Autoflush is on, so printed text is already in the buffer when run() reads it.
        this.host = ExampleHost.start(dir, new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    public String run(String... commands) {
        // Clearing first keeps output from earlier calls, such as start-up, out of this result.
        printed.reset();
        for (String command : commands) {
            host.run(command);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    public String file(String name) throws IOException {
        // Throws NoSuchFileException when the mod has not written the file.
        return Files.readString(dir.toPath().resolve("nbtmapper").resolve(name));
    }

    /** Writes a structure file: size, palette of names, and blocks as {x, y, z, state}. */
    public static void writeMap(Path file, int[] size, List<String> palette, int[]... blocks) throws IOException {
        ListBinaryTag.Builder<BinaryTag> names = ListBinaryTag.builder();
        // Each palette entry is a compound holding only its "Name" string, in the given order, so
        // a block's state is its palette index.
        palette.forEach(name -> names.add(CompoundBinaryTag.builder().putString("Name", name).build()));
        ListBinaryTag.Builder<BinaryTag> list = ListBinaryTag.builder();
        for (int[] b : blocks) {
            // pos is a list of three ints, and state is the block's palette index.
            list.add(CompoundBinaryTag.builder().put("pos", ints(b[0], b[1], b[2])).putInt("state", b[3]).build());
        }
        // Creates nbtmapper or another parent folder, so maps can be written before the host first
        // runs.
        Files.createDirectories(file.getParent());
        BinaryTagIO.writer().write(CompoundBinaryTag.builder()
                .put("size", ints(size)).put("palette", names.build()).put("blocks", list.build()).build(),
                file, BinaryTagIO.Compression.GZIP);
    }

    /**
     * Wraps ints as an NBT list of IntBinaryTag, the form used for size and pos.
     */
    private static ListBinaryTag ints(int... values) {
        ListBinaryTag.Builder<BinaryTag> list = ListBinaryTag.builder();
        for (int v : values) list.add(IntBinaryTag.intBinaryTag(v));
        return list.build();
    }
}
