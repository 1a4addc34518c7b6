/* Stand-in for Minecraft's ServerPlayer: the player as the server sees it. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection;
    /**
     * This is fixed at construction here, whereas Minecraft changes a player's level when the
     * player changes dimension.
     */
    private final ServerLevel level;
    private final GameProfile profile;

    public ServerPlayer(ServerLevel level, GameProfile profile, ServerGamePacketListenerImpl connection) {
        this.level = level;
        this.profile = profile;
        this.connection = connection;
    }

    public ServerLevel level() {
        return level;
    }

    public Component getName() {
        return Component.literal(profile.getName());
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
