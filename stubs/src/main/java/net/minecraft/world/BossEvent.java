// Stand-in for Minecraft 1.20.1's BossEvent: a boss bar's name, colour, progress and visibility.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    protected Component name;
    protected BossBarColor color;
    protected float progress = 1.0F;
    protected boolean visible = true;

    /**
     * Unlike vanilla, this constructor takes no UUID or overlay, and the bar keeps only a name,
     * colour, progress and visibility.
     */
    protected BossEvent(Component name, BossBarColor color) {
        this.name = name;
        this.color = color;
    }

    public Component getName() {
        return name;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public void m_6456_(Component name) {
        setName(name);
    }

    public BossBarColor getColor() {
        return color;
    }

    public void setColor(BossBarColor color) {
        this.color = color;
    }

    public float getProgress() {
        return progress;
    }

    public void m_142711_(float progress) {
        this.progress = progress;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public enum BossBarColor {
        PINK,
        PURPLE,
        RED
    }

    public enum BossBarOverlay {
        PROGRESS
    }
}
