// Stand-in for Minecraft 1.20.1's ServerBossEvent: a boss bar shown to a set of players. The stand-in server
// prints a change of name, colour, visibility or players.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    /**
     * The overlay argument is ignored here, whereas the game's boss bar keeps it.
     */
    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color);
    }

    @Override
    public void setName(Component name) {
        // Only the plain text is compared, so a change of style alone is not reported, whereas the
        // game compares the whole components.
        boolean changed = !name.getString().equals(this.name.getString());
        super.setName(name);
        if (changed) {
            report("name " + name.getString());
        }
    }

    @Override
    public void setColor(BossBarColor color) {
        boolean changed = color != this.color;
        super.setColor(color);
        if (changed) {
            report("colour " + color);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        boolean changed = visible != this.visible;
        super.setVisible(visible);
        if (changed) {
            report(visible ? "shown" : "hidden");
        }
    }

    public void m_6543_(ServerPlayer player) {
        if (players.add(player)) {
            report("shown to " + player.getName().getString());
        }
    }

    public void m_6539_(ServerPlayer player) {
        if (players.remove(player)) {
            report("no longer shown to " + player.getName().getString());
        }
    }

    public void m_7706_() {
        for (ServerPlayer player : Set.copyOf(players)) {
            m_6539_(player);
        }
    }

    public Collection<ServerPlayer> m_8324_() {
        return Collections.unmodifiableSet(players);
    }

    private void report(String change) {
        if (!players.isEmpty()) {
            MinecraftServer.say("[boss bar \"" + name.getString() + "\"] " + change);
        }
    }
}
