// Stand-in for the Fabric API key binding helper; not Fabric's code.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;
import net.minecraft.class_310;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    /** Keeps the binding in the game's key list, where key presses reach it. */
    public static class_304 registerKeyBinding(class_304 binding) {
        // No duplicate check here, where Fabric throws on a second binding with the same name.
        class_310.method_1551().keyBindings.add(binding);
        return binding;
    }
}
