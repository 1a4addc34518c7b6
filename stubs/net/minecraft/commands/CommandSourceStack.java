/* Stand-in for Minecraft's CommandSourceStack: who runs a command; feedback goes to their chat. */
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final Consumer<Component> chat;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, Consumer<Component> chat) {
        this.server = server;
        this.player = player;
        this.chat = chat;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        chat.accept(message.get());
    }

    public void sendFailure(Component message) {
        chat.accept(Component.literal("\u00a7c" + message.getString()));
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    /** The player running the command, null for the server console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    /** The console may run everything; players have no operator rights here (no ops list, no cheats). */
    public boolean hasPermission(int level) {
        return player == null || level <= 0;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
