/* Stand-in for Minecraft's Entity. */
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

public class Entity {
    /** The name shown above the entity; null where none is shown. */
    public Component getDisplayName() {
        return null;
    }
}
