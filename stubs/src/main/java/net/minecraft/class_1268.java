// Stand-in for the game's hand; not the game's code.
package net.minecraft;

public enum class_1268 {
    /**
     * There is no off hand here, unlike the game's.
     */
    field_5808 // main hand
}
