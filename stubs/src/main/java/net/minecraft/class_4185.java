// Stand-in for the game's button and its builder. Not the game's code.
package net.minecraft;

/**
 * A button made through the builder, which defaults to 150 by 20 at 0,0; a click runs the press
 * callback with the button itself, and drawing hands the context a labelled box instead of
 * rendering the game's sprite.
 */
public class class_4185 extends class_339 {
    private final OnPress onPress;

    private class_4185(int x, int y, int width, int height, class_2561 message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder method_46430(class_2561 message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    void onClick() {
        onPress.onPress(this);
    }

    @Override
    void draw(class_332 context) {
        context.widget("button", x, y, width, height, message.toString(), field_22763);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(class_4185 button);
    }

    public static class Builder {
        private final class_2561 message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        private Builder(class_2561 message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** Position and size. */
        public Builder method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
