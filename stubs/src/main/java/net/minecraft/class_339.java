// Stand-in for the game's widget base that buttons and text fields share: a box, a label and
// whether it is active. Not the game's code.
package net.minecraft;

public abstract class class_339 {
    /** Active: clicks reach it; an inactive one is drawn greyed. */
    public boolean field_22763 = true;
    final int x, y, width, height;
    class_2561 message;

    class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** Sets the label. */
    public void method_25355(class_2561 text) {
        message = text;
    }

    boolean isOver(double mouseX, double mouseY) {
        // Ignores whether the widget is active, unlike the game, whose check also needs it active.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    abstract void onClick();

    abstract void draw(class_332 context);
}
