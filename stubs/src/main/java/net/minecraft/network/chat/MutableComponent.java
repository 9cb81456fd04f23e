/* Stand-in for Minecraft's MutableComponent: a text with a style and appended parts. As text, each part shows its click command and hover text. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    public MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    /** Merges the given style into this component's: what it sets wins, what it leaves unset stays. */
    public MutableComponent withStyle(Style other) {
        style = new Style(other.clickEvent() != null ? other.clickEvent() : style.clickEvent(), other.hoverEvent() != null ? other.hoverEvent() : style.hoverEvent());
        return this;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(text).append(Objects.toString(style.clickEvent(), "")).append(Objects.toString(style.hoverEvent(), ""));
        siblings.forEach(out::append);
        return out.toString();
    }
}
