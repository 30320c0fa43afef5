package com.bravalor.bosslikeenderdragon.dragon;

/**
 * Exposes the {@link PillarAnimator} owned by the implementing object.
 */
public interface PillarAnimatorHolder {
    PillarAnimator bosslike$pillarAnimator();
}
