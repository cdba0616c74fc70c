// Stand-in for the game's confirm screen: a title, a message and Yes and No buttons that hand
// the answer to the callback. Not the game's code.
package net.minecraft;

public class class_410 extends class_437 {
    private final Callback callback;
    private final class_2561 message;

    public class_410(Callback callback, class_2561 title, class_2561 message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void method_25426() {
        int y = field_22790 / 6 + 96;
        method_37063(class_4185.method_46430(class_2561.method_43470("Yes"), b -> callback.accept(true))
                .method_46434(field_22789 / 2 - 155, y, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("No"), b -> callback.accept(false))
                .method_46434(field_22789 / 2 + 5, y, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Splits only at newlines; the game's confirm screen also wraps long lines to its width.
        String[] lines = message.toString().split("\n");
        for (int i = 0; i < lines.length; i++) {
            context.method_25300(field_22793, lines[i], field_22789 / 2, 70 + i * 10, 0xFFFFFFFF);
        }
    }

    @FunctionalInterface
    public interface Callback {
        void accept(boolean confirmed);
    }
}
