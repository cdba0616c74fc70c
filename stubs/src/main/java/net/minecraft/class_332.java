// Stand-in for the game's draw context: it records each text, fill and widget drawn, at its place
// on the screen after the matrix stack, so the host can print it. Not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    final List<String> drawn = new ArrayList<>();

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public void method_25303(class_327 renderer, String text, int x, int y, int color) {
        // The colour is ignored for text.
        drawn.add("text " + at(x, y) + " \"" + text + "\"");
    }

    /** Text centred on x. */
    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        method_25303(renderer, text, centerX - renderer.method_1727(text) / 2, y, color);
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        drawn.add(String.format("fill %s %s #%08X", at(x1, y1), at(x2, y2), color));
    }

    void widget(String kind, int x, int y, int width, int height, String label, boolean active) {
        drawn.add(kind + " " + at(x, y) + " " + width + "x" + height + " \"" + label + "\"" + (active ? "" : " inactive"));
    }

    private String at(int x, int y) {
        Vector2f p = matrices.transformPosition(x, y, new Vector2f());
        return (int) Math.floor(p.x) + "," + (int) Math.floor(p.y);
    }
}
