// Example host: a stand-in for the game and the Fabric loader. It starts a mod from its
// fabric.mod.json as they do, then runs commands read one a line from standard input.
// Usage: ExampleHost GAME_DIR. Not the game's or Fabric's code.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public final class ExampleHost {
    private static final int ESCAPE = 256;

    private final class_310 client;
    private final PrintStream out;
    private int mouseX, mouseY;

    private ExampleHost(class_310 client, PrintStream out) {
        this.client = client;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ExampleHost GAME_DIR");
            System.exit(2);
        }
        ExampleHost host = start(new File(args[0]), System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            host.run(line);
        }
    }

    /** Starts the mod over a game directory: a new client, then each entry point of fabric.mod.json. */
    public static ExampleHost start(File gameDirectory, PrintStream out) throws Exception {
        ClientTickEvents.END_CLIENT_TICK.clear();
        HudRenderCallback.EVENT.clear();
        gameDirectory.mkdirs();
        class_310 client = new class_310(gameDirectory, out);
        JsonObject entrypoints;
        try (Reader reader = new InputStreamReader(
                ExampleHost.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        // Each entry is read as a plain class name and built with its no-argument constructor, and
        // a missing main or client array fails here. Fabric also takes entry objects with an
        // adapter and Class::member references, and treats a missing array as none.
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) create(name.getAsString())).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(name.getAsString())).onInitializeClient();
        }
        return new ExampleHost(client, out);
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Runs one command line. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            switch (w[0]) {
                case "" -> {}
                case "tick" -> {
                    // A tick here only calls the end-tick listeners. The game also updates the
                    // world, the player and the open screen on each tick.
                    for (int i = 0; i < Integer.parseInt(w[1]); i++) {
                        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
                            listener.onEndTick(client);
                        }
                    }
                }
                case "key" -> key(Integer.parseInt(w[1]));
                case "click" -> {
                    pointer(w);
                    if (client.field_1755 != null) client.field_1755.method_25402(new class_11909(mouseX, mouseY), false);
                }
                case "scroll" -> {
                    pointer(w);
                    if (client.field_1755 != null) client.field_1755.method_25401(mouseX, mouseY, 0, Double.parseDouble(w[3]));
                }
                case "type" -> {
                    String[] parts = line.trim().split("\\s+", 4);
                    type(Integer.parseInt(w[1]), Integer.parseInt(w[2]), parts.length == 4 ? parts[3] : "");
                }
                case "screen" -> {
                    if (client.field_1755 == null) {
                        out.println("no screen");
                        return;
                    }
                    class_332 context = new class_332();
                    out.println("screen " + client.field_1755.getClass().getSimpleName());
                    client.field_1755.method_25394(context, mouseX, mouseY, 0);
                    context.drawn.forEach(out::println);
                }
                case "hud" -> {
                    class_332 context = new class_332();
                    for (HudRenderCallback callback : HudRenderCallback.EVENT.listeners()) {
                        callback.onHudRender(context, new class_9779() {});
                    }
                    context.drawn.forEach(out::println);
                }
                case "give" -> {
                    int left = class_1735.insert(client.field_1724.method_31548().slots, item(w[1]), Integer.parseInt(w[2]));
                    if (left > 0) out.println("inventory full, " + left + " left over");
                }
                case "fill" -> {
                    class_2248 block = block(w[7]);
                    box(pos(w, 1), pos(w, 4), pos -> client.field_1687.set(pos, block));
                }
                case "chest" -> {
                    class_2338 pos = pos(w, 1);
                    client.field_1687.set(pos, block("chest"));
                    int left = class_1735.insert(class_1735.over(client.field_1687.chest(pos), 0, 27), item(w[4]), Integer.parseInt(w[5]));
                    if (left > 0) out.println("chest full, " + left + " left over");
                }
                case "tp" -> client.field_1724.method_5814(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                case "look" -> {
                    class_2338 pos = pos(w, 1);
                    // The crosshair target always hits the top face at the block's centre,
                    // wherever the player stands. The game casts a ray from the player's eyes and
                    // reports the face and point it actually hits.
                    client.field_1765 = new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false);
                }
                case "world" -> world(pos(w, 1), pos(w, 4));
                case "inv" -> {
                    class_1661 inventory = client.field_1724.method_31548();
                    out.println("selected " + inventory.method_67532());
                    for (int i = 0; i < inventory.method_5439(); i++) {
                        if (!inventory.method_5438(i).method_7960()) out.println("slot " + i + ": " + inventory.method_5438(i));
                    }
                }
                default -> out.println("unknown command: " + w[0]);
            }
        } catch (RuntimeException e) {
            out.println("bad command: " + line + " (" + e + ")");
        }
        // A frame, as the game draws the open screen again after each input and tick.
        if (client.field_1755 != null) client.field_1755.method_25394(new class_332(), mouseX, mouseY, 0);
    }

    private void key(int code) {
        if (client.field_1755 != null) {
            // With a screen open, only Escape does anything here, by closing the screen. The game
            // hands key presses to the open screen, which can act on them.
            if (code == ESCAPE) client.method_1507(null);
            return;
        }
        for (class_304 binding : client.keyBindings) {
            if (binding.code == code) binding.press();
        }
    }

    private void pointer(String[] w) {
        mouseX = Integer.parseInt(w[1]);
        mouseY = Integer.parseInt(w[2]);
    }

    /** Types into the editable text field at x, y of the open screen. */
    private void type(int x, int y, String text) {
        if (client.field_1755 == null) return;
        for (class_339 widget : client.field_1755.widgets()) {
            if (widget instanceof class_342 field && field.editable && widget.isOver(x, y)) {
                field.method_1852(text);
                return;
            }
        }
        out.println("no text field at " + x + " " + y);
    }

    private void world(class_2338 a, class_2338 b) {
        box(a, b, pos -> {
            class_2680 state = client.field_1687.method_8320(pos);
            if (state.method_26215()) return;
            StringBuilder line = new StringBuilder(pos.method_23854() + " " + class_7923.field_41175.method_10221(state.method_26204()).method_12832());
            class_1799[] chest = client.field_1687.chest(pos);
            if (chest != null) {
                Arrays.stream(chest).filter(s -> !s.method_7960()).forEach(s -> line.append(" [").append(s).append("]"));
            }
            out.println(line);
        });
    }

    /** Each position of the box between two corners, x then y then z. */
    private static void box(class_2338 a, class_2338 b, Consumer<class_2338> action) {
        for (int x = Math.min(a.method_10263(), b.method_10263()); x <= Math.max(a.method_10263(), b.method_10263()); x++)
            for (int y = Math.min(a.method_10264(), b.method_10264()); y <= Math.max(a.method_10264(), b.method_10264()); y++)
                for (int z = Math.min(a.method_10260(), b.method_10260()); z <= Math.max(a.method_10260(), b.method_10260()); z++)
                    action.accept(new class_2338(x, y, z));
    }

    private static class_2338 pos(String[] w, int from) {
        return new class_2338(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private static class_2248 block(String name) {
        class_2248 block = class_7923.field_41175.get(name);
        if (block == null) throw new IllegalArgumentException("unknown block " + name);
        return block;
    }

    private static class_1792 item(String name) {
        class_1792 item = class_7923.field_41178.get(name);
        if (item == null) throw new IllegalArgumentException("unknown item " + name);
        return item;
    }
}
