/* Stand-in for FML's ModConfig: the config types a mod can register, and a loaded config file. */
package net.neoforged.fml.config;

import java.nio.file.Path;

import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }

    private final Type type;
    private final ModConfigSpec spec;
    private final Path file;

    public ModConfig(Type type, ModConfigSpec spec, Path file) {
        this.type = type;
        this.spec = spec;
        this.file = file;
    }

    public Type getType() { return type; }

    public ModConfigSpec getSpec() { return spec; }

    public Path getFullPath() { return file; }
}
