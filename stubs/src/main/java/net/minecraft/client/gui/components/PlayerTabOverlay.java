/* Stand-in for Minecraft's PlayerTabOverlay: the tab list's entries and names, passed through the mixins that target it. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import standin.Mixins;

import java.util.List;

public class PlayerTabOverlay {
    public List<PlayerInfo> getPlayerInfos() {
        return Mixins.run(this, "getPlayerInfos", () -> List.copyOf(Minecraft.getInstance().getConnection().getListedOnlinePlayers()));
    }

    public Component getNameForDisplay(PlayerInfo info) {
        return Mixins.run(this, "getNameForDisplay", () -> Component.literal(info.getProfile().name()), info);
    }
}
