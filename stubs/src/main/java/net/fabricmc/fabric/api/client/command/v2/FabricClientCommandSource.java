/* Stand-in for Fabric API's FabricClientCommandSource: the client commands' source type, with no member the mod calls. */
package net.fabricmc.fabric.api.client.command.v2;

public interface FabricClientCommandSource {
}
