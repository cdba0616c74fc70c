/*
 * Client entry point that registers a key binding, creates one shared NbtMapperController, and
 * hooks it into the client's tick and HUD events. At the end of each client tick, once field_1724
 * is set, the bound key opens NbtMapperScreen while field_1755 is null, and then the controller is
 * ticked. While debugMode is on, a HUD callback draws a small right-aligned text panel. The panel
 * shows the controller's state, progress, move mode and status, plus player and look-at data. The
 * controller is held statically, so other classes reach it through getController.
 */
package com.stone.nbtmapper.client;

import com.stone.nbtmapper.NbtMapperMod;
import com.stone.nbtmapper.client.gui.NbtMapperScreen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_3965;

@Environment(EnvType.CLIENT)
public class NbtMapperClient implements ClientModInitializer {

    /**
     * Static, so screens and other classes share the one instance; it stays null until
     * onInitializeClient runs.
     */
    private static NbtMapperController controller;
    private static class_304 mainKey;
    /**
     * Starts true, so the debug panel shows from launch until toggleDebugMode flips it.
     */
    private static boolean debugMode = true;

    @Override
    public void onInitializeClient() {
        mainKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.nbtmapper.main",
                class_3675.class_307.field_1668,
                90, // Z key
                class_304.class_11900.field_62556
        ));

        // Created before the tick callback is registered, so the tick lambda can call
        // controller.tick() without a null check.
        controller = new NbtMapperController(class_310.method_1551());

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Skips both key handling and controller ticking while field_1724 is null.
            if (client.field_1724 == null) return;

            if (client.field_1755 == null) {
                while (mainKey.method_1436()) {
                    client.method_1507(new NbtMapperScreen());
                }
            }

            controller.tick();
        });

        HudRenderCallback.EVENT.register((context, tickCounter) -> {
            if (debugMode && controller != null) {
                renderDebugHud(context);
            }
        });

        NbtMapperMod.LOGGER.info("NbtMapper client initialized");
    }

    public static NbtMapperController getController() {
        return controller;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void toggleDebugMode() {
        debugMode = !debugMode;
    }

    private static void renderDebugHud(class_332 context) {
        class_310 mc = class_310.method_1551();
        // Draws nothing while field_1724 is null, since the Pos line reads from it.
        if (mc.field_1724 == null) return;

        float scale = 0.5f;
        int lineHeight = 10;
        int padding = 4;
        int screenW = mc.method_22683().method_4486();
        int color = 0xFFCCCCCC;
        int headerColor = 0xFF55FFFF;

        String lookPos = "LookPos: -";
        String lookBlock = "LookBlock: -";
        // LookPos and LookBlock keep their "-" placeholders unless the hit is a class_3965 of type
        // field_1332 and field_1687 is available to read the block from.
        class_239 hit = mc.field_1765;
        if (hit instanceof class_3965 blockHit
                && mc.field_1687 != null && hit.method_17783() == class_239.class_240.field_1332) {
            class_2338 pos = blockHit.method_17777();
            String blockName = BuildHelper.getBlockName(mc.field_1687.method_8320(pos).method_26204());
            lookPos = String.format("LookPos: %d, %d, %d", pos.method_10263(), pos.method_10264(), pos.method_10260());
            lookBlock = "LookBlock: " + blockName;
        }

        List<String> lines = new ArrayList<>();
        lines.add("[NbtMapper Debug]");
        lines.add("State: " + controller.getState().name());
        lines.add(String.format("Progress: %d / %d (%.1f%%)",
                controller.getProgress(), controller.getTotalBlocks(), controller.getProgressPercent()));
        lines.add(String.format("Pos: %.1f, %.1f, %.1f",
                mc.field_1724.method_23317(), mc.field_1724.method_23318(), mc.field_1724.method_23321()));
        lines.add(String.format("Move: %s", controller.getMoveMode().getDisplayName()));
        lines.add(lookPos);
        lines.add(lookBlock);

        // The status line is added only when non-empty, so the panel has seven or eight lines.
        String status = controller.getStatusMessage();
        if (status != null && !status.isEmpty()) {
            lines.add("Status: " + status);
        }

        // Widest line in unscaled text units; drawing happens after scaling, so this is the panel
        // width in the same units as scaledX.
        int maxWidth = 0;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, mc.field_1772.method_1727(line));
        }

        // Drawing is scaled by 0.5, so the screen width is divided by scale to get it in drawing
        // units. Example: screenW 480 gives 960, and with maxWidth 120 and padding 4 the panel
        // starts at x 836, ending 4 units from the right edge; y starts at 8.
        int scaledX = (int) (screenW / scale) - maxWidth - padding;
        int scaledY = padding * 2;

        // The scale is pushed and popped around the text so that other HUD rendering keeps its
        // normal scale.
        context.method_51448().pushMatrix();
        context.method_51448().scale(scale, scale);

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int lineColor = color;
            if (i == 0 || i == 1) {
                lineColor = headerColor;
            }
            if (i == 2) {
                lineColor = 0xFFFFFF55;
            }
            if (line.startsWith("Status:")) {
                lineColor = 0xFFAAAA00;
            }
            context.method_25303(mc.field_1772, line, scaledX, scaledY + i * lineHeight, lineColor);
        }

        context.method_51448().popMatrix();
    }
}
