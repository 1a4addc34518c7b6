/*
 * Stand-in for Minecraft's (integrated) server: one world's three dimensions, its players and its
 * commands. start() loads the levels, stop() saves and unloads them, posting NeoForge's events on
 * the game bus as the game does. The world's data is level.dat (a properties file with the level
 * name and game time), one file per player under playerdata/, and session.lock. Game time passes
 * only while the stand-in game is told to wait, so a save without play in between changes nothing.
 */
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public class MinecraftServer {
    private final Path worldDirectory;
    private final Properties levelData = new Properties();
    private final WorldData worldData;
    private final PlayerList playerList = new PlayerList();
    private final List<ServerLevel> levels;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private long gameTime;
    /** The player whose game runs this integrated server. */
    private GameProfile singleplayerProfile;

    /** Opens the world in the folder, creating it with the given name when it is new. */
    public MinecraftServer(Path worldDirectory, String levelName) {
        this.worldDirectory = worldDirectory.toAbsolutePath().normalize();
        Path levelDat = this.worldDirectory.resolve("level.dat");
        if (Files.exists(levelDat)) {
            try (Reader reader = Files.newBufferedReader(levelDat)) {
                levelData.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        levelData.putIfAbsent("LevelName", levelName);
        this.gameTime = Long.parseLong(levelData.getProperty("Time", "0"));
        this.worldData = new WorldData(new LevelSettings(levelData.getProperty("LevelName")));
        this.levels = List.of(new ServerLevel(this, Level.OVERWORLD), new ServerLevel(this, Level.NETHER),
            new ServerLevel(this, Level.END));
    }

    public void start() throws IOException {
        Files.createDirectories(worldDirectory);
        Files.writeString(worldDirectory.resolve("session.lock"), "\u2603 " + System.currentTimeMillis());
        if (!Files.exists(worldDirectory.resolve("level.dat"))) {
            store(levelData, worldDirectory.resolve("level.dat"));
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        levels.forEach(level -> NeoForge.EVENT_BUS.post(new LevelEvent.Load(level)));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    public void stop() {
        saveEverything(false, true, true);
        levels.forEach(level -> NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level)));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    }

    /** Lets the world run for the given number of ticks. */
    public void tick(long ticks) {
        gameTime += ticks;
    }

    /** Writes level.dat and the players' files, then posts a save for each level. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        levelData.setProperty("Time", String.valueOf(gameTime));
        try {
            store(levelData, worldDirectory.resolve("level.dat"));
            for (ServerPlayer player : playerList.getPlayers()) {
                Properties data = new Properties();
                data.setProperty("Name", player.getGameProfile().getName());
                data.setProperty("Dimension", player.level().dimension().location().toString());
                store(data, worldDirectory.resolve("playerdata").resolve(player.getGameProfile().getId() + ".dat"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        levels.forEach(level -> NeoForge.EVENT_BUS.post(new LevelEvent.Save(level)));
        return true;
    }

    /** Writes the entries sorted and without a date line, so equal data gives an equal file. */
    private static void store(Properties properties, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        StringBuilder text = new StringBuilder();
        new java.util.TreeMap<>(properties).forEach((key, value) -> text.append(key).append('=').append(value).append('\n'));
        Files.writeString(file, text);
    }

    public void setSingleplayerProfile(GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getId().equals(profile.getId());
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.id()).normalize();
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return levels.get(0);
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }
}
