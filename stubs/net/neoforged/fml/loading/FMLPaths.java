/* Stand-in for FML's well-known folders, resolved against the game directory. */
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    /** Set by the stand-in game at start; the working directory until then. */
    public static Path gameDirectory = Paths.get("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return gameDirectory.resolve(relative);
    }
}
