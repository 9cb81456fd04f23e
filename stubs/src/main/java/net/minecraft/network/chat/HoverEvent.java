/* Stand-in for Minecraft's HoverEvent: showing a text. */
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
        @Override
        public String toString() {
            return "{hover: " + value + "}";
        }
    }
}
