/* Stand-in for Minecraft's ClickEvent: running a command. */
package net.minecraft.network.chat;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
        @Override
        public String toString() {
            return "{click: " + command + "}";
        }
    }
}
