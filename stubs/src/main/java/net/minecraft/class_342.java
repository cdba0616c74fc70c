// Stand-in for the game's text field. Setting the text calls the changed listener, as typing
// does. Not the game's code.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    boolean editable = true;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    /** Sets the text, cut to the max length, and tells the changed listener. */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (changedListener != null) changedListener.accept(this.text);
    }

    public String method_1882() {
        return text;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    /**
     * Clicking does nothing here; the game's text field moves its cursor to the click.
     */
    @Override
    void onClick() {
    }

    @Override
    void draw(class_332 context) {
        String shown = text.isEmpty() && placeholder != null ? "(" + placeholder + ")" : text;
        context.widget(editable ? "field" : "field readonly", x, y, width, height, shown, field_22763);
    }
}
