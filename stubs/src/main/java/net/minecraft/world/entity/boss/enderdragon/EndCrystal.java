// Stand-in for Minecraft 1.20.1's EndCrystal: a crystal with an optional beam; a hit destroys it in an explosion
// and tells the dragon fight.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.end.EndDragonFight;

import org.jspecify.annotations.Nullable;

public class EndCrystal extends Entity {
    private @Nullable BlockPos beamTarget;

    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
    }

    public EndCrystal(Level level, double x, double y, double z) {
        this(EntityType.END_CRYSTAL, level);
        m_6034_(x, y, z);
    }

    /** In the End, a crystal keeps fire burning in its block. */
    @Override
    public void tick() {
        if (level() instanceof ServerLevel server && server.getDragonFight() != null) {
            BlockPos pos = m_20183_();
            if (server.m_8055_(pos).m_60795_()) {
                server.setBlockAndUpdate(pos, Blocks.f_50083_.m_49966_());
            }
        }
    }

    public @Nullable BlockPos m_31064_() {
        return beamTarget;
    }

    public void setBeamTarget(@Nullable BlockPos target) {
        this.beamTarget = target;
    }

    public void m_31052_(@Nullable BlockPos target) {
        setBeamTarget(target);
    }

    /**
     * Ignores its argument, unlike Minecraft, which stores whether the base shows in synced entity
     * data and saves it.
     */
    public void m_31056_(boolean showBottom) {
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || source.getEntity() instanceof EnderDragon) {
            return false;
        }
        if (!m_213877_() && level() instanceof ServerLevel server) {
            remove();
            if (!source.is(DamageTypeTags.IS_EXPLOSION)) {
                server.explode(this, getX(), getY(), getZ(), 6.0F);
            }
            onDestroyedBy(source);
        }
        return true;
    }

    private void onDestroyedBy(DamageSource source) {
        if (level() instanceof ServerLevel server) {
            EndDragonFight fight = server.getDragonFight();
            if (fight != null) {
                fight.onCrystalDestroyed(this, source);
            }
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Saved as BeamX, BeamY and BeamZ ints, unlike Minecraft's BeamTarget compound, so a beam
        // target saved by Minecraft itself is not read back here.
        if (beamTarget != null) {
            tag.putInt("BeamX", beamTarget.getX());
            tag.putInt("BeamY", beamTarget.getY());
            tag.putInt("BeamZ", beamTarget.getZ());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("BeamX")) {
            beamTarget = new BlockPos(tag.getInt("BeamX"), tag.getInt("BeamY"), tag.getInt("BeamZ"));
        }
    }
}
