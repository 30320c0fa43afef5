// Stand-in for Minecraft 1.20.1's EnderDragon: flies where its phase steers it, its eight parts following the
// body; wings knock back and hurt, the head hurts; it is hurt through its parts; it heals from the nearest
// crystal; and dying, it rises, drops experience and tells its fight.
package net.minecraft.world.entity.boss.enderdragon;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class EnderDragon extends Mob {
    public final EnderDragonPart f_31080_;
    private final EnderDragonPart neck;
    private final EnderDragonPart body;
    private final EnderDragonPart tail1;
    private final EnderDragonPart tail2;
    private final EnderDragonPart tail3;
    private final EnderDragonPart wing1;
    private final EnderDragonPart wing2;
    private final EnderDragonPart[] subEntities;
    private final double[][] positions = new double[64][2];
    private int posPointer = -1;
    private final EnderDragonPhaseManager phaseManager;
    private @Nullable EndDragonFight dragonFight;
    private BlockPos fightOrigin = BlockPos.ZERO;
    private float sittingDamageReceived;
    public int f_31084_;
    public float f_31085_;
    public @Nullable EndCrystal f_31086_;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        f_31080_ = new EnderDragonPart(this, "head", 1.0F, 1.0F);
        neck = new EnderDragonPart(this, "neck", 3.0F, 3.0F);
        body = new EnderDragonPart(this, "body", 5.0F, 3.0F);
        tail1 = new EnderDragonPart(this, "tail", 2.0F, 2.0F);
        tail2 = new EnderDragonPart(this, "tail", 2.0F, 2.0F);
        tail3 = new EnderDragonPart(this, "tail", 2.0F, 2.0F);
        wing1 = new EnderDragonPart(this, "wing", 4.0F, 2.0F);
        wing2 = new EnderDragonPart(this, "wing", 4.0F, 2.0F);
        subEntities = new EnderDragonPart[] {f_31080_, neck, body, tail1, tail2, tail3, wing1, wing2};
        phaseManager = new EnderDragonPhaseManager(this);
        if (level instanceof ServerLevel server && server.getDragonFight() != null) {
            setDragonFight(server.getDragonFight(), server.getDragonFight().origin());
        }
    }

    public EnderDragonPhaseManager getPhaseManager() {
        return phaseManager;
    }

    public EnderDragonPhaseManager m_31157_() {
        return getPhaseManager();
    }

    public EnderDragonPart[] m_31156_() {
        return subEntities;
    }

    public @Nullable EndDragonFight getDragonFight() {
        return dragonFight;
    }

    public @Nullable EndDragonFight m_31158_() {
        return getDragonFight();
    }

    public BlockPos getFightOrigin() {
        return fightOrigin;
    }

    public BlockPos m_287165_() {
        return getFightOrigin();
    }

    /** Set by the fight when it creates or finds the dragon. */
    public void setDragonFight(EndDragonFight fight, BlockPos origin) {
        this.dragonFight = fight;
        this.fightOrigin = origin;
    }

    /** {yaw, y} from that many ticks back. */
    public double[] m_31101_(int step, float partialTicks) {
        // Returns the stored entry as it is, ignoring partialTicks, unlike Minecraft, which blends
        // it with the entry one tick older and returns three values.
        double[] then = positions[posPointer - step & 63];
        return new double[] {then[0], then[1]};
    }

    @Override
    public void aiStep() {
        if (posPointer < 0) {
            for (double[] position : positions) {
                position[0] = getYRot();
                position[1] = getY();
            }
        }
        if (++posPointer == positions.length) {
            posPointer = 0;
        }
        positions[posPointer][0] = getYRot();
        positions[posPointer][1] = getY();
        if (!isDeadOrDying()) {
            DragonPhaseInstance phase = phaseManager.getCurrentPhase();
            phase.doServerTick();
            if (phaseManager.getCurrentPhase() != phase) {
                phase = phaseManager.getCurrentPhase();
                phase.doServerTick();
            }
            Vec3 target = phase.getFlyTargetLocation();
            if (target != null) {
                // Climbs or dives toward the target, turns toward it, and flies forward.
                double dx = target.x - getX();
                double dz = target.z - getZ();
                float climb = phase.getFlySpeed();
                double wantedClimb = Mth.m_14008_((target.y - getY()) * 0.1, -climb, climb);
                Vec3 motion = m_20184_();
                setDeltaMovement(new Vec3(motion.x, motion.y + (wantedClimb - motion.y) * 0.2, motion.z));
                float wanted = (float) Math.toDegrees(Math.atan2(dx, -dz));
                float turn = Mth.clamp(Mth.m_14177_(wanted - getYRot()), -50.0F, 50.0F);
                f_31085_ = f_31085_ * 0.8F + turn * phase.getTurnSpeed();
                m_146922_(Mth.m_14177_(getYRot() + f_31085_ * 0.1F));
                float yaw = getYRot() * (float) (Math.PI / 180.0);
                Vec3 facing = new Vec3(Mth.m_14031_(yaw), 0.0, -Mth.m_14089_(yaw));
                float aligned = Math.max(((float) facing.m_82526_(new Vec3(dx, 0.0, dz).m_82541_()) + 0.5F) / 1.5F, 0.0F);
                float inertia = (float) (1.0 / (1.0 + m_20184_().m_165924_()));
                this.moveRelative(0.06F * (aligned * inertia + (1.0F - inertia)), new Vec3(0.0, 0.0, -1.0));
                move(m_20184_());
                float damping = 0.8F + 0.15F * (((float) m_20184_().m_82541_().m_82526_(facing) + 1.0F) / 2.0F);
                setDeltaMovement(new Vec3(m_20184_().x * damping, m_20184_().y, m_20184_().z * damping));
            }
            if (dragonFight != null) {
                dragonFight.updateDragon(this);
            }
            checkCrystals();
            // These wing and head hits run every 10 ticks and only leave out the dragon itself,
            // unlike Minecraft, which runs them whenever the dragon's hurt time is 0, leaves out
            // creative and spectator players, and lowers the wing boxes by 2.
            if (f_19797_ % 10 == 0) {
                knockBack(level().getEntitiesOfClass(Entity.class, wing1.m_20191_().m_82377_(4.0, 2.0, 4.0), entity -> entity != this));
                knockBack(level().getEntitiesOfClass(Entity.class, wing2.m_20191_().m_82377_(4.0, 2.0, 4.0), entity -> entity != this));
                hurt(level().getEntitiesOfClass(Entity.class, f_31080_.m_20191_().m_82400_(1.0), entity -> entity != this));
                hurt(level().getEntitiesOfClass(Entity.class, neck.m_20191_().m_82400_(1.0), entity -> entity != this));
            }
        }
        placeParts();
    }

    /** The head ahead, the tail behind along the yaw of a moment ago, the wings to the sides. */
    private void placeParts() {
        float yaw = getYRot() * (float) (Math.PI / 180.0);
        double fx = Mth.m_14031_(yaw);
        double fz = -Mth.m_14089_(yaw);
        placePart(body, fx * 0.5, 0.0, fz * 0.5);
        placePart(wing1, -fz * 4.5, 2.0, fx * 4.5);
        placePart(wing2, fz * 4.5, 2.0, -fx * 4.5);
        placePart(neck, fx * 5.5, 1.0, fz * 5.5);
        placePart(f_31080_, fx * 6.5, 1.5, fz * 6.5);
        EnderDragonPart[] tails = {tail1, tail2, tail3};
        for (int i = 0; i < tails.length; i++) {
            float tailYaw = (float) m_31101_(12 + i * 2, 1.0F)[0] * (float) (Math.PI / 180.0);
            double distance = 1.5 + (i + 1) * 2.0;
            placePart(tails[i], -Mth.m_14031_(tailYaw) * distance, 0.0, Mth.m_14089_(tailYaw) * distance);
        }
    }

    private void placePart(EnderDragonPart part, double dx, double dy, double dz) {
        part.m_6034_(getX() + dx, getY() + dy, getZ() + dz);
    }

    /** Heals 1 every 10 ticks from the nearest crystal, and now and then looks for a nearer one. */
    private void checkCrystals() {
        if (f_31086_ != null) {
            if (f_31086_.m_213877_()) {
                f_31086_ = null;
            } else if (f_19797_ % 10 == 0 && getHealth() < getMaxHealth()) {
                setHealth(getHealth() + 1.0F);
            }
        }
        if (getRandom().nextInt(10) == 0) {
            EndCrystal nearest = null;
            double best = Double.MAX_VALUE;
            for (EndCrystal crystal : level().getEntitiesOfClass(EndCrystal.class, m_20191_().m_82400_(32.0))) {
                double distance = crystal.distanceToSqr(this);
                if (distance < best) {
                    best = distance;
                    nearest = crystal;
                }
            }
            f_31086_ = nearest;
        }
    }

    /** Pushes living entities away from the body; unless sitting, the wings also hurt them. */
    private void knockBack(List<Entity> entities) {
        double cx = (body.m_20191_().minX + body.m_20191_().maxX) / 2.0;
        double cz = (body.m_20191_().minZ + body.m_20191_().maxZ) / 2.0;
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity) {
                double dx = entity.getX() - cx;
                double dz = entity.getZ() - cz;
                double distance = Math.max(dx * dx + dz * dz, 0.1);
                entity.push(dx / distance * 4.0, 0.2, dz / distance * 4.0);
                // Wing damage here has no cooldown, unlike Minecraft, which also requires the
                // target's last hurt-by-mob time to be more than 2 ticks ago.
                if (!phaseManager.getCurrentPhase().isSitting()) {
                    entity.hurt(m_269291_().m_269333_(this), 5.0F);
                }
            }
        }
    }

    private void hurt(List<Entity> entities) {
        for (Entity entity : entities) {
            if (entity instanceof LivingEntity) {
                entity.hurt(m_269291_().m_269333_(this), 10.0F);
            }
        }
    }

    /**
     * A hit on a part: other parts than the head take a quarter plus 1. Only players' hits and explosions
     * count. A dragon brought to 0 in flight is held at 1 and starts dying; a sitting dragon that loses a
     * quarter of its health takes off.
     */
    public boolean hurt(EnderDragonPart part, DamageSource source, float amount) {
        if (phaseManager.getCurrentPhase().getPhase() == EnderDragonPhase.DYING) {
            return false;
        }
        amount = phaseManager.getCurrentPhase().onHurt(source, amount);
        if (part != f_31080_) {
            amount = amount / 4.0F + Math.min(amount, 1.0F);
        }
        if (amount < 0.01F) {
            return false;
        }
        if (source.getEntity() instanceof Player || source.is(DamageTypeTags.ALWAYS_HURTS_ENDER_DRAGONS)) {
            float before = getHealth();
            reallyHurt(source, amount);
            if (isDeadOrDying() && !phaseManager.getCurrentPhase().isSitting()) {
                setHealth(1.0F);
                phaseManager.setPhase(EnderDragonPhase.DYING);
            }
            if (phaseManager.getCurrentPhase().isSitting()) {
                sittingDamageReceived += before - getHealth();
                if (sittingDamageReceived > 0.25F * getMaxHealth()) {
                    sittingDamageReceived = 0.0F;
                    phaseManager.setPhase(EnderDragonPhase.TAKEOFF);
                }
            }
        }
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return hurt(body, source, amount);
    }

    protected boolean reallyHurt(DamageSource source, float amount) {
        return super.hurt(source, amount);
    }

    /** Removed at once; the fight hears of the kill. */
    @Override
    public void m_6074_() {
        remove();
        if (dragonFight != null) {
            dragonFight.updateDragon(this);
            dragonFight.setDragonKilled(this);
        }
    }

    /** Rises and spins; experience drops every 5 ticks after 150, the rest at 200, then the fight hears of it. */
    @Override
    protected void tickDeath() {
        if (dragonFight != null) {
            dragonFight.updateDragon(this);
        }
        ++f_31084_;
        // Experience drops without checking the mob-loot game rule and no death sound plays,
        // unlike Minecraft's dying dragon.
        int experience = dragonFight != null && !dragonFight.hasPreviouslyKilledDragon() ? 12000 : 500;
        if (level() instanceof ServerLevel server) {
            if (f_31084_ > 150 && f_31084_ % 5 == 0) {
                ExperienceOrb.award(server, position(), Mth.m_14107_(experience * 0.08F));
            }
            if (f_31084_ == 200) {
                ExperienceOrb.award(server, position(), Mth.m_14107_(experience * 0.2F));
                if (dragonFight != null) {
                    dragonFight.setDragonKilled(this);
                }
                remove();
            }
        }
        move(new Vec3(0.0, 0.1, 0.0));
        m_146922_(getYRot() + 20.0F);
    }

    /** The nearest crystal's loss hurts the dragon. */
    public void onCrystalDestroyed(EndCrystal crystal, BlockPos pos, DamageSource source) {
        // Unlike Minecraft, the current phase is not told of the loss, and a crystal broken
        // without a player is not credited to the nearest player.
        if (crystal == f_31086_) {
            hurt(f_31080_, m_269291_().explosion(source.getEntity()), 10.0F);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("DragonPhase", phaseManager.getCurrentPhase().getPhase().getId());
        tag.putInt("DragonDeathTime", f_31084_);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Read with no presence check, unlike Minecraft, which keeps the dragon's current phase
        // and death time when these keys are absent.
        phaseManager.setPhase(EnderDragonPhase.getById(tag.getInt("DragonPhase")));
        f_31084_ = tag.getInt("DragonDeathTime");
    }

}
