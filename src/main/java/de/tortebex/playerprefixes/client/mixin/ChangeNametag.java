/*
 * Puts a player's stored prefix texts in front of the name tag drawn above them. Two hooks run on
 * one `getNameTag` call. The head hook stores the entity argument in a field on the renderer. The
 * return hook reads that field to decide. The head hook always runs first for a call, so the field
 * holds the entity of the tag being built.
 */
package de.tortebex.playerprefixes.client.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import de.tortebex.playerprefixes.client.config.Config;
import de.tortebex.playerprefixes.client.objects.PrefixPlayer;
import de.tortebex.playerprefixes.client.utils.Utils;

import java.util.Optional;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public class ChangeNametag {

    @Unique
    private Entity entity;

    @Inject(method = "getNameTag", at = @At(value = "HEAD"))
    public void getEntity(Entity entity, CallbackInfoReturnable<Component> cir) {
        this.entity = entity;
    }

    @ModifyReturnValue(method = "getNameTag", at = @At("RETURN"))
    public @Nullable Component editNameTag(@Nullable Component original) {
        // Entities that are not players keep their tag unchanged.
        if(!(entity instanceof Player p)) return original;
        if(!Config.enabled) return original;
        if(!Config.editNameTags) return original;

        // The profile id string has dashes; the lookup strips them before comparing.
        Optional<PrefixPlayer> pP = Utils.getPrefixPlayerByUUID(p.getGameProfile().id().toString());
        if(pP.isEmpty()) return original;

        // Prefixes are joined with single spaces and end with one trailing space. For example,
        // "[A]" and "[B]" give "[A] [B] ", in hash-set order, which is not fixed. A player whose
        // identifiers match no prefix still gets a lone " ".
        MutableComponent prefixes = Component.literal(String.join(" ", Utils.getPlayerPrefixes(pP.get())) + " ");

        // A null name stays null, so a hidden tag is not made visible by adding a prefix.
        if(original != null) return prefixes.append(original);
        else return original;
    }
}
