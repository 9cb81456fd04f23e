/* Stand-in for Minecraft's ClientPacketListener: the connection's player list, all of it online and listed. */
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;

public class ClientPacketListener {
    private final List<PlayerInfo> players;

    public ClientPacketListener(List<PlayerInfo> players) {
        this.players = players;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return players;
    }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return players;
    }
}
