// Stand-in for Minecraft 1.20.1's SpikeConfiguration: which spikes to place, and their crystals' state.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.feature.SpikeFeature;

import org.jspecify.annotations.Nullable;

public class SpikeConfiguration implements FeatureConfiguration {
    private final boolean crystalInvulnerable;
    private final List<SpikeFeature.EndSpike> spikes;
    private final @Nullable BlockPos crystalBeamTarget;

    public SpikeConfiguration(boolean crystalInvulnerable, List<SpikeFeature.EndSpike> spikes, @Nullable BlockPos crystalBeamTarget) {
        this.crystalInvulnerable = crystalInvulnerable;
        this.spikes = spikes;
        this.crystalBeamTarget = crystalBeamTarget;
    }

    public List<SpikeFeature.EndSpike> m_68119_() {
        return spikes;
    }

    public boolean isCrystalInvulnerable() {
        return crystalInvulnerable;
    }

    public @Nullable BlockPos getCrystalBeamTarget() {
        return crystalBeamTarget;
    }
}
