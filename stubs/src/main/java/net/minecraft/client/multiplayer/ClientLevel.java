/* Stand-in for Minecraft's ClientLevel: only whether one is loaded matters to the mod. */
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
