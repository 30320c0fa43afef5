package com.bravalor.bosslikeenderdragon.dragon;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.Items;

/**
 * Recognizes dragons handled by TrueEnding, so other code can leave them to it. It changes nothing
 * in the fight itself.
 */
public final class TrueEnding {
    /** The tag TrueEnding puts on the dragons it handles. */
    private static final String DRAGON_TAG = "trueEnding_dragon_particlechecked";

    private TrueEnding() {
    }

    /** Whether the dragon carries TrueEnding's tag. */
    public static boolean manages(EnderDragon e) {
        // Matches only this exact tag string.
        return e.m_19880_().contains(DRAGON_TAG);
    }

    /**
     * Whether TrueEnding's final blow is running: the dragon is tagged and its main-hand item is not
     * the marker item.
     */
    public static boolean finalBlowRunning(EnderDragon e) {
        // An untagged dragon is never in a final blow, whatever it holds.
        return manages(e) && !e.m_21205_().m_150930_(Items.f_42747_);
    }
}
