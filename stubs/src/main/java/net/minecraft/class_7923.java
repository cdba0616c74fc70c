// Stand-in for the game's registries of blocks and items, filled at start with the blocks this
// project's maps and tests use and one tool; not the game's code.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_7923 {
    public static final Entries<class_2248> field_41175 = new Entries<>();
    public static final Entries<class_1792> field_41178 = new Entries<>();

    private static final String[] COLOURS = {"white", "orange", "magenta", "light_blue", "yellow", "lime",
            "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};

    static {
        for (String air : new String[] {"air", "void_air", "cave_air"}) {
            field_41175.add(air, new class_2248(true));
        }
        field_41175.add("structure_void", new class_2248(false));
        for (String name : new String[] {"chest", "stone", "cobblestone", "dirt", "grass_block", "sand", "terracotta"}) {
            addWithItem(name);
        }
        for (String colour : COLOURS) {
            for (String kind : new String[] {"wool", "carpet", "concrete", "terracotta"}) {
                addWithItem(colour + "_" + kind);
            }
        }
        field_41178.add("diamond_pickaxe", new class_1792(1));
    }

    private class_7923() {}

    private static void addWithItem(String name) {
        class_2248 block = new class_2248(false);
        field_41175.add(name, block);
        field_41178.add(name, new class_1747(block));
    }

    /** One registry: entries by id and ids by entry. */
    public static final class Entries<T> {
        private final Map<class_2960, T> byId = new LinkedHashMap<>();
        private final Map<T, class_2960> ids = new HashMap<>();

        private void add(String path, T entry) {
            class_2960 id = class_2960.method_60656(path);
            byId.put(id, entry);
            ids.put(entry, id);
        }

        /** The id of an entry, or null for one not registered. */
        public class_2960 method_10221(T entry) {
            // Gives null for an unregistered entry here; the game's block and item registries give
            // the air id instead.
            return ids.get(entry);
        }

        /** Holds an entry with this id. */
        public boolean method_10250(class_2960 id) {
            return byId.containsKey(id);
        }

        T get(String path) {
            return byId.get(class_2960.method_60656(path.substring(path.indexOf(':') + 1)));
        }
    }
}
