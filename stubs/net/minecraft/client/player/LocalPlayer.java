/* Stand-in for the client's own player (net.minecraft.client.player.LocalPlayer); chat goes to stdout. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final GameProfile profile;

    public LocalPlayer(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println(message.getString());
    }
}
