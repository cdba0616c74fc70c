/*
 * Converts a step index into a relative position on a serpentine path over a width by height area,
 * with y always 0. Horizontal mode walks along x row by row, reversing every odd row. Vertical
 * mode walks along z column by column, reversing every odd column.
 */
package com.stone.nbtmapper.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;

@Environment(EnvType.CLIENT)
public class PathCalculator {

    public static final int FLAG_HORIZONTAL = 1;
    public static final int FLAG_VERTICAL = 2;

    // Maps a linear index to a serpentine (back-and-forth) position within a width x height area.
    public static class_2338 getPosByIndex(int index, int width, int height, int flag) {
        // A flag of 0 defaults to horizontal; after that, any flag other than 1 takes the vertical
        // branch.
        if (flag == 0) flag = FLAG_HORIZONTAL;

        // Indexes at or past the end return (width, 0, height), outside the area on both axes;
        // zero and negative indexes return the origin.
        if (index >= width * height) return new class_2338(width, 0, height);
        if (index <= 0) return new class_2338(0, 0, 0);

        if (flag == FLAG_HORIZONTAL) {
            int x_num = index % width;
            int z_num = index / width;
            if (z_num % 2 == 0) {
                return new class_2338(x_num, 0, z_num);
            } else {
                // Odd rows run backwards. Example: width 4 and index 5 give row 1 and x_num 1, so
                // x = 4 - 1 - 1 = 2, position (2, 0, 1).
                return new class_2338(width - x_num - 1, 0, z_num);
            }
        } else {
            int x_num = index / height;
            int z_num = index % height;
            if (x_num % 2 == 0) {
                return new class_2338(x_num, 0, z_num);
            } else {
                return new class_2338(x_num, 0, height - z_num - 1);
            }
        }
    }
}
