/*
 * Stand-in for FML's ModContainer: one per loaded mod. It keeps the configs and extension points
 * the mod registers; the stand-in loader reads them back.
 */
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new HashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    /** The file is config/<modid>-<type>.toml, as FML names it. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        String fileName = modId + "-" + type.name().toLowerCase() + ".toml";
        configs.add(new ModConfig(type, spec, FMLPaths.CONFIGDIR.get().resolve(fileName)));
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(extensionPoints.get(point)).map(supplier -> (T) supplier.get());
    }
}
