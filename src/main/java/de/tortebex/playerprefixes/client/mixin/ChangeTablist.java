/*
 * Changes the player tab list in two ways: it moves marked players to the top, and it puts prefix
 * texts before each shown name. The name hooks work like the name tag ones. A head hook stores the
 * `PlayerInfo` argument, and the return hook reads it to look up that player's prefixes. Every
 * hook first checks that the game is connected or in a level and that the config switches are on.
 */
package de.tortebex.playerprefixes.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import de.tortebex.playerprefixes.client.config.Config;
import de.tortebex.playerprefixes.client.main.PlayerPrefixesClient;
import de.tortebex.playerprefixes.client.objects.Prefix;
import de.tortebex.playerprefixes.client.objects.PrefixPlayer;
import de.tortebex.playerprefixes.client.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerTabOverlay.class)
public abstract class ChangeTablist {

    @Unique private PlayerInfo playerInfo;

    /**
     * Moves players of the given list with at least one topTablist prefix to the front, so the
     * list keeps its size, e.g. [C, A, B] with A and B
     * marked becomes [A, B, C] when the connection lists A before B.
     */
    @ModifyReturnValue(method = "getPlayerInfos", at = @At("RETURN"))
    public List<PlayerInfo> modifyOrder(List<PlayerInfo> original) {
        if(Minecraft.getInstance().getConnection() == null) return original;
        if(!Config.enabled) return original;
        if(!Config.changeTabOrder) return original;

        ArrayList<PlayerInfo> topPlayers = new ArrayList<>();
        // Walks the connection's listed players, not the given list, so the top players keep the
        // connection's order. Players that are only in the given list are never moved.
        for(PlayerInfo p : Minecraft.getInstance().getConnection().getListedOnlinePlayers()) {
            // Skipping players the given list lacks keeps the result the same size as the input.
            if(!original.contains(p)) continue;
            Optional<PrefixPlayer> pP = Utils.getPrefixPlayerByUUID(p.getProfile().id().toString());
            if(pP.isEmpty()) continue;

            for(String s : pP.get().prefixIdentifiers.keySet()) {
                // The match ignores case, and only the first prefix with that identifier counts. A
                // later duplicate with topTablist set is ignored.
                Optional<Prefix> prefix = PlayerPrefixesClient.prefixes.stream().filter(pre -> pre.identifier.equalsIgnoreCase(s)).findFirst();
                if(prefix.isPresent()) {
                    if(prefix.get().topTablist) {
                        topPlayers.add(p);
                        // Stops after the first qualifying identifier, so each player is added to
                        // topPlayers once.
                        break;
                    }
                }
            }
        }

        // Builds a new list so the list returned by the original call is left as it was.
        List<PlayerInfo> list = new ArrayList<>(original);
        list.removeAll(topPlayers);
        list.addAll(0, topPlayers);

        return list;
    }

    @Inject(method = "getNameForDisplay", at = @At("HEAD"))
    public void getPlayerInfo(PlayerInfo playerInfo, CallbackInfoReturnable<Component> cir) {
        this.playerInfo = playerInfo;
    }

    @ModifyReturnValue(method = "getNameForDisplay", at = @At("RETURN"))
    public Component setPrefix(Component original) {
        if(Minecraft.getInstance().level == null) return original;
        if(!Config.enabled) return original;
        if(!Config.editTablist) return original;

        // Uses the entry stored by the head hook of this same call.
        Optional<PrefixPlayer> pP = Utils.getPrefixPlayerByUUID(playerInfo.getProfile().id().toString());
        if(pP.isEmpty()) return original;

        MutableComponent prefixes = Component.literal(String.join(" ", Utils.getPlayerPrefixes(pP.get())) + " ");

        // Unlike the name tag hook, this does not check for null and appends to the original name
        // as returned.
        return prefixes.append(original);
    }

}
