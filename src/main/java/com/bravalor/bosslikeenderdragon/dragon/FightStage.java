/*
 * Models three fight stages in escalation order, each with a number, a title and a boss bar color;
 * next() steps up the ladder, atLeast() compares positions, and byNumber() turns a stored number
 * back into a stage.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import net.minecraft.world.BossEvent;

import org.jspecify.annotations.Nullable;

/**
 * The dragon's escalation ladder.
 */
public enum FightStage {
    GUARDIAN(1, "Guardian", BossEvent.BossBarColor.PINK),
    ENRAGED(2, "Enraged", BossEvent.BossBarColor.PURPLE),
    DESPERATE(3, "Desperate", BossEvent.BossBarColor.RED);

    public final int number;
    public final String title;
    public final BossEvent.BossBarColor barColor;

    FightStage(int number, String title, BossEvent.BossBarColor barColor) {
        this.number = number;
        this.title = title;
        this.barColor = barColor;
    }

    /** The stage this one escalates into, or null at the top of the ladder. */
    public @Nullable FightStage next() {
        return switch (this) {
            case GUARDIAN -> ENRAGED;
            case ENRAGED -> DESPERATE;
            case DESPERATE -> null;
        };
    }

    /**
     * Compares declaration order, not number, so the constants must stay listed from weakest to
     * strongest.
     */
    public boolean atLeast(FightStage other) {
        return ordinal() >= other.ordinal();
    }

    public static FightStage byNumber(int number) {
        for (FightStage stage : values()) {
            if (stage.number == number) {
                return stage;
            }
        }
        // Any unmatched number, such as 0 or 7, falls back to the first stage.
        return GUARDIAN;
    }
}
