/* Stand-in for FML's ModList: the containers of the loaded mods, in load order. */
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final List<ModContainer> mods = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    public List<ModContainer> getSortedMods() {
        return mods;
    }

    /** Called by the stand-in loader for each mod it constructs. */
    public void add(ModContainer container) {
        mods.add(container);
    }
}
