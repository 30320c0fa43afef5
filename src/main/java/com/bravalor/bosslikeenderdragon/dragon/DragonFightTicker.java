package com.bravalor.bosslikeenderdragon.dragon;

/**
 * Hooks run around the dragon fight's tick.
 */
public interface DragonFightTicker {

    /** Called before the fight ticks. */
    void bosslike$beforeTick();

    /** Called after the fight ticks. */
    void bosslike$afterTick();
}
