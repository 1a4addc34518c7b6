/*
 * Stand-in for the game itself: a console program that plays Minecraft's and NeoForge's part for
 * the mod. It loads the mods as NeoForge does, shows the title screen, then reads typed lines:
 *   play <world>   start (or create) saves/<world> on the integrated server and join it, holding
 *                  the world's session lock while in it
 *   /<command>     run a command as the player; chat lines are printed
 *   save           save the world (as the game's autosave does)
 *   quit           save and quit to the title screen
 *   creative       list the creative tabs and their items
 *   wait <seconds> let the game run (game time passes only here)
 *   exit           quit the game
 * and the GUI lines that Minecraft.handleGuiLine takes (click, type, key, scroll, move, screen, shot).
 * Arguments: [--username <name>] (default Dev). The working directory is the game directory.
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;

public class Main {
    static {
        // Log lines go to standard output with the chat, stamped like the game's.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
        System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", "HH:mm:ss");
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    private static Minecraft minecraft;
    private static GameProfile profile;
    /** The integrated server of the world being played, null on the menus. */
    private static MinecraftServer server;
    private static LevelStorageSource.LevelStorageAccess access;
    private static ServerPlayer player;
    private static boolean running = true;

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        boot(Paths.get(""), args.length > 1 && args[0].equals("--username") ? args[1] : "Dev");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.put(line);
                }
                lines.put("exit");
            } catch (Exception e) {
                LOGGER.error("Console input failed", e);
            }
        }, "Console");
        console.setDaemon(true);
        console.start();
        while (running) {
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null) {
                handle(line);
            } else if (minecraft.runTasks()) {
                minecraft.renderFrame();
            }
        }
        System.exit(0);
    }

    /** Starts the game in the given game directory, up to the title screen. */
    public static void boot(Path gameDirectory, String username) throws Exception {
        System.setProperty("java.awt.headless", "true");
        FMLPaths.gameDirectory = gameDirectory.toAbsolutePath();
        minecraft = new Minecraft(FMLPaths.GAMEDIR.get().toFile(), new User(username));
        profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)), username);
        BuiltInRegistries.CREATIVE_MODE_TAB.register(CreativeModeTabs.TOOLS_AND_UTILITIES.location(),
            CreativeModeTab.builder().title(Component.literal("Tools & Utilities")).build());
        BuiltInRegistries.CREATIVE_MODE_TAB.register(CreativeModeTabs.SPAWN_EGGS.location(),
            CreativeModeTab.builder().title(Component.literal("Spawn Eggs")).build());
        ModLoader.loadMods();
        // The game builds its command tree once at start to check it; each server builds its own.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(new CommandDispatcher<>()));
        minecraft.setScreen(new TitleScreen());
        minecraft.renderFrame();
    }

    /** Runs one typed line, then the game's pending tasks, then draws a frame. */
    public static void handle(String line) throws Exception {
        line = line.trim();
        String[] parts = line.split(" ", 2);
        String argument = parts.length > 1 ? parts[1].trim() : "";
        if (line.startsWith("/")) {
            runCommand(line.substring(1));
        } else if (!line.isEmpty() && !minecraft.handleGuiLine(line)) {
            switch (parts[0]) {
                case "play" -> play(argument);
                case "save" -> {
                    if (server != null) {
                        server.saveEverything(false, true, true);
                        System.out.println("Saved the game");
                    }
                }
                case "quit" -> leaveWorld(null);
                case "creative" -> listCreativeTabs();
                case "wait" -> waitSeconds(Double.parseDouble(argument));
                case "exit" -> {
                    leaveWorld(null);
                    running = false;
                }
                default -> System.out.println("Unknown line: " + line);
            }
        }
        minecraft.runTasks();
        minecraft.renderFrame();
    }

    private static void play(String worldName) throws Exception {
        if (server != null || worldName.isEmpty()) {
            System.out.println(server != null ? "Already playing a world; quit first" : "Usage: play <world>");
            return;
        }
        try {
            access = minecraft.getLevelSource().validateAndCreateAccess(worldName);
        } catch (IOException e) {
            System.out.println("Could not open world " + worldName + ": " + e.getMessage());
            return;
        }
        server = new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("saves").resolve(worldName), worldName);
        server.setSingleplayerProfile(profile);
        server.start();
        player = new ServerPlayer(server.overworld(), profile,
            new ServerGamePacketListenerImpl(reason -> minecraft.execute(() -> leaveWorld(reason))));
        server.getPlayerList().getPlayers().add(player);
        minecraft.player = new LocalPlayer(profile);
        minecraft.setScreen(null);
        System.out.println("Joined world " + worldName);
    }

    /** Saves and stops the server, then returns to the title screen, as "Save and Quit" does. */
    private static void leaveWorld(Component reason) {
        if (server == null) {
            return;
        }
        if (reason != null) {
            System.out.println("Disconnected: " + plain(reason));
        }
        server.stop();
        server = null;
        try {
            access.close();
        } catch (IOException e) {
            LOGGER.error("Could not release the world's session lock", e);
        }
        player = null;
        minecraft.player = null;
        minecraft.setScreen(new TitleScreen());
    }

    private static void runCommand(String command) {
        if (server == null) {
            System.out.println("Join a world first");
            return;
        }
        try {
            server.getCommands().execute(command, new CommandSourceStack(server, player, Main::chat));
        } catch (CommandSyntaxException e) {
            chat(Component.literal("\u00a7c" + e.getMessage()));
        } catch (Exception e) {
            LOGGER.error("Command /{} failed", command, e);
            chat(Component.literal("\u00a7cAn unexpected error occurred trying to execute that command"));
        }
    }

    /** Prints a chat line. */
    public static void chat(Component message) {
        System.out.println("[CHAT] " + plain(message));
    }

    /** The text without its formatting codes. */
    private static String plain(Component message) {
        return message.getString().replaceAll("\u00a7.", "");
    }

    private static void listCreativeTabs() {
        BuiltInRegistries.CREATIVE_MODE_TAB.entries().forEach((id, tab) -> {
            List<ItemStack> items = tab.buildContents();
            ResourceKey<CreativeModeTab> key = new ResourceKey<>(BuiltInRegistries.CREATIVE_MODE_TAB.key().location(), id);
            ModList.get().getSortedMods().forEach(mod ->
                ModLoader.getModBus(mod.getModId()).post(new BuildCreativeModeTabContentsEvent(key, items)));
            System.out.println("Tab \"" + tab.getDisplayName().getString() + "\" (" + id + ")"
                + (tab.getTabsBefore().isEmpty() ? "" : " after " + tab.getTabsBefore().get(0).location())
                + ": " + items.stream().map(stack -> stack.item().toString()).toList());
        });
    }

    private static void waitSeconds(double seconds) throws InterruptedException {
        if (server != null) {
            server.tick((long) (seconds * 20));
        }
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            if (minecraft.runTasks()) {
                minecraft.renderFrame();
            }
            Thread.sleep(50);
        }
    }
}
