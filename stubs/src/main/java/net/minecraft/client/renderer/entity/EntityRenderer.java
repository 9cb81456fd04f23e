/* Stand-in for Minecraft's EntityRenderer: only the name tag, passed through the mixins that target it. */
package net.minecraft.client.renderer.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import standin.Mixins;

public class EntityRenderer {
    public Component getNameTag(Entity entity) {
        return Mixins.run(this, "getNameTag", entity::getDisplayName, entity);
    }
}
