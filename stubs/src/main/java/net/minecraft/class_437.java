// Stand-in for the game's screen: its widgets, drawing, clicks and scrolling. Not the game's code.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 {
    private final class_2561 title;
    private final List<class_339> widgets = new ArrayList<>();
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    protected class_310 field_22787;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    void init(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    protected void method_25426() {
    }

    /** Adds a widget and returns it. */
    protected <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** Clears the widgets and inits again. */
    protected void method_41843() {
        widgets.clear();
        method_25426();
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.drawn.add("title \"" + title + "\"");
        for (class_339 widget : widgets) {
            widget.draw(context);
        }
    }

    /** Clicks the active widget under the pointer. */
    public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_339 widget : List.copyOf(widgets)) {
            if (widget.field_22763 && widget.isOver(click.comp_4798(), click.comp_4799())) {
                widget.onClick();
                return true;
            }
        }
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Always false here; the game's screen passes the scroll on to the widget under the
        // pointer.
        return false;
    }

    /** Pauses the game while open. */
    public boolean method_25421() {
        return true;
    }

    List<class_339> widgets() {
        return widgets;
    }
}
