// Stand-in for Minecraft 1.20.1's MutableComponent: text that can be appended to.
package net.minecraft.network.chat;

public final class MutableComponent implements Component {
    private final StringBuilder text;

    MutableComponent(String text) {
        this.text = new StringBuilder(text);
    }

    @Override
    public String getString() {
        return text.toString();
    }

    @Override
    public MutableComponent copy() {
        return new MutableComponent(text.toString());
    }

    public MutableComponent append(String more) {
        text.append(more);
        return this;
    }

    public MutableComponent append(Component more) {
        return append(more.getString());
    }

    /**
     * This gives the plain text, whereas the game's toString prints a debug form with the
     * contents, style and siblings.
     */
    @Override
    public String toString() {
        return getString();
    }
}
