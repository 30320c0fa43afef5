package com.bravalor.bosslikeenderdragon.dragon;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

/**
 * The dragon pushing its body through a rift plane.
 *
 * <p>A part counts as through once it is on the far side of the plane along the travel direction,
 * whatever its index. Parts on the hidden side are shrouded in particles; each part that crosses
 * materializes (emerging) or dissolves (entering) with its own burst and sound.
 */
public final class RiftCrossing {

    /** Number of dragon parts tracked. */
    private static final int PARTS = 8;

    /**
     * EMERGE hides the parts that have not crossed yet; ENTER hides the parts that already have.
     */
    public enum Mode { EMERGE, ENTER }

    private final EnderDragon dragon;
    private final Vec3 center;
    private final Mode mode;
    /** The horizontal travel direction, normalized; also the normal of the plane. */
    private final double dirX, dirZ;

    /** Which parts have crossed the plane. */
    private final boolean[] through = new boolean[PARTS];
    /**
     * Each index is counted once, so this reaches PARTS only when every tracked part has crossed.
     */
    private int throughCount;

    /** Shroud particle count per part, by part index. */
    private static final int[] SHROUD_COUNT = {5, 10, 18, 5, 5, 5, 12, 12};

    /**
     * Compared squared (900) against the dragon's own position.
     */
    private static final double STALE_PART_DISTANCE = 30.0;

    private static final DustParticleOptions SHROUD_GLOW = DragonFx.dust(6954928, 1.0F);
    private static final DustParticleOptions FLAKE = DragonFx.dust(1840164, 1.0F);
    private static final DustParticleOptions EDGE = DragonFx.dust(11550975, 1.2F);

    public RiftCrossing(EnderDragon dragon, Vec3 planeCenter, Mode mode, Vec3 throughDirection) {
        this.dragon = dragon;
        this.center = planeCenter;
        this.mode = mode;
        // Only the horizontal components count, so the plane is always vertical; a near-zero
        // direction falls back to +Z.
        double len = Math.sqrt(throughDirection.f_82479_ * throughDirection.f_82479_ + throughDirection.f_82481_ * throughDirection.f_82481_);
        this.dirX = len > 1.0E-4 ? throughDirection.f_82479_ / len : 0;
        this.dirZ = len > 1.0E-4 ? throughDirection.f_82481_ / len : 1;
    }

    public boolean done() {
        // Never true if the dragon has fewer than PARTS parts or a part is always skipped as too
        // far.
        return throughCount >= PARTS;
    }

    /** Whether the head (index 0) is past the plane. */
    public boolean headThrough() {
        return through[0];
    }

    /** Signed distance of a position from the plane, along the travel direction. */
    public double depth(Vec3 pos) {
        // Y is ignored. With the center at x 0, z 0 and direction +Z, a part at z -2 gives -2
        // (hidden when emerging) and one at z 3 gives 3.
        return (pos.f_82479_ - center.f_82479_) * dirX + (pos.f_82481_ - center.f_82481_) * dirZ;
    }

    public void tick(ServerLevel level) {
        EnderDragonPart[] parts = dragon.m_31156_();
        // Bounded by both PARTS and the real part count, so the arrays are never indexed past
        // either.
        for (int i = 0; i < Math.min(PARTS, parts.length); i++) {
            EnderDragonPart part = parts[i];
            // Middle of the part's box.
            Vec3 pos = new Vec3(part.m_20185_(), part.m_20227_(0.5), part.m_20189_());
            // Skip parts whose position is too far from the dragon to be current.
            if (pos.m_82557_(dragon.m_20182_()) > STALE_PART_DISTANCE * STALE_PART_DISTANCE) continue;

            // A depth of exactly zero already counts as through.
            if (!through[i] && depth(pos) >= 0) {
                // Once past, always past.
                through[i] = true;
                throughCount++;
                if (mode == Mode.EMERGE) materialize(level, part, pos, i);
                else dissolve(level, part, pos, i);
            }

            // Shroud the parts on the hidden side: not yet through when emerging, already through when entering.
            if (through[i] == (mode == Mode.ENTER)) shroud(level, part, pos, i);
        }
    }

    private void shroud(ServerLevel level, EnderDragonPart part, Vec3 pos, int index) {
        // Parts 6 and up get a wider spread than the rest.
        double spread = part.m_20205_() * 0.45 + (index >= 6 ? 1.2 : 0.4);
        double spreadY = part.m_20206_() * 0.45 + 0.3;

        DragonFx.particles(level, ParticleTypes.f_123765_,
                pos.f_82479_, pos.f_82480_, pos.f_82481_, SHROUD_COUNT[index], spread, spreadY, spread, 0.0);
        // The glow shows on about one tick in three.
        if (dragon.m_217043_().m_188503_(3) == 0) {
            DragonFx.particles(level, SHROUD_GLOW,
                    pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, spread, spreadY, spread, 0.0);
        }
        // When entering, portal particles run between the rift center and the part.
        if (mode == Mode.ENTER && dragon.m_217043_().m_188503_(2) == 0) {
            DragonFx.particles(level, ParticleTypes.f_123760_,
                    center.f_82479_, center.f_82480_, center.f_82481_, 0,
                    pos.f_82479_ - center.f_82479_, pos.f_82480_ - center.f_82480_, pos.f_82481_ - center.f_82481_, 1.0);
        }
    }

    private void materialize(ServerLevel level, EnderDragonPart part, Vec3 pos, int index) {
        double reach = Math.max(part.m_20205_(), part.m_20206_()) + 2.0;
        // Portal particles with random offsets around the part.
        for (int i = 0; i < 10; i++) {
            double ox = (dragon.m_217043_().m_188500_() - 0.5) * reach * 2;
            double oy = (dragon.m_217043_().m_188500_() - 0.5) * reach * 2;
            double oz = (dragon.m_217043_().m_188500_() - 0.5) * reach * 2;
            DragonFx.particles(level, ParticleTypes.f_123760_,
                    pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, ox, oy, oz, 1.0);
        }

        double r = part.m_20205_() * 0.4;
        DragonFx.particles(level, ParticleTypes.f_123810_,
                pos.f_82479_, pos.f_82480_, pos.f_82481_, 8, r, r, r, 0.08);
        DragonFx.particles(level, ParticleTypes.f_175830_,
                pos.f_82479_, pos.f_82480_, pos.f_82481_, 10, r, r, r, 0.3);
        DragonFx.particles(level, EDGE,
                pos.f_82479_, pos.f_82480_, pos.f_82481_, 12, r + 0.5, r + 0.5, r + 0.5, 0.0);

        partSound(level, pos, index);
    }

    private void dissolve(ServerLevel level, EnderDragonPart part, Vec3 pos, int index) {
        double r = part.m_20205_() * 0.4 + 0.3;

        DragonFx.particles(level, FLAKE,
                pos.f_82479_, pos.f_82480_, pos.f_82481_, 20, r, r, r, 0.0);
        DragonFx.particles(level, ParticleTypes.f_123789_,
                pos.f_82479_, pos.f_82480_, pos.f_82481_, 25, r, r, r, 0.15);
        DragonFx.particles(level, ParticleTypes.f_175830_,
                pos.f_82479_, pos.f_82480_, pos.f_82481_, 10, r, r, r, 0.3);

        // Portal particles between the rift center and the part, slightly scattered.
        for (int i = 0; i < 10; i++) {
            double ox = (pos.f_82479_ - center.f_82479_) + (dragon.m_217043_().m_188500_() - 0.5) * 2;
            double oy = (pos.f_82480_ - center.f_82480_) + (dragon.m_217043_().m_188500_() - 0.5) * 2;
            double oz = (pos.f_82481_ - center.f_82481_) + (dragon.m_217043_().m_188500_() - 0.5) * 2;
            DragonFx.particles(level, ParticleTypes.f_123760_,
                    center.f_82479_, center.f_82480_, center.f_82481_, 0, ox, oy, oz, 1.0);
        }
        partSound(level, pos, index);
    }

    private void partSound(ServerLevel level, Vec3 pos, int index) {
        // The head plays its own louder sound instead of the rising one.
        if (index == 0) level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                mode == Mode.EMERGE ? SoundEvents.f_11894_ : SoundEvents.f_11895_,
                SoundSource.HOSTILE, 8.0F, 0.7F);
        // Parts 1 to 5 get a sound that rises in pitch along the body; the rest are silent.
        else if (index <= 5) level.m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                SoundEvents.f_11852_, SoundSource.HOSTILE, 3.0F, 0.45F + index * 0.08F);
    }
}
