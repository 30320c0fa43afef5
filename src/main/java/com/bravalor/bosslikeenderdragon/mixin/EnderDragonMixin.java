/*
 * Gives each dragon one DragonController, created on first use, and routes its hooks through it.
 * The server-side ticking, death, crystal and part-damage hooks check for a ServerLevel first,
 * while the damage clamp, contact-damage and fly-speed scaling, experience and save/load hooks
 * call the controller without that check. A hit on a part runs through several hooks in turn. The
 * head of hurt records health and may refuse the hit, its amount argument is adjusted, reallyHurt
 * clamps it, and the return credits the actual health loss to a player. Wing pushes and the
 * perched-death check are wrapped around vanilla calls and read the config directly.
 */
package com.bravalor.bosslikeenderdragon.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalFloatRef;
import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;
import com.bravalor.bosslikeenderdragon.dragon.DragonController;
import com.bravalor.bosslikeenderdragon.dragon.DragonControllerHolder;
import com.bravalor.bosslikeenderdragon.dragon.TrueEnding;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Per-dragon hooks that hand the dragon's ticking, damage, knockback, speed, experience
 * and saved data to its {@link DragonController}.
 */
@Mixin(EnderDragon.class)
public abstract class EnderDragonMixin extends Mob implements DragonControllerHolder {

    /**
     * Stays null until bosslike$getController first runs; bosslike$getControllerIfCreated reads it
     * without creating one.
     */
    @Unique
    private @Nullable DragonController bosslike$controller;

    /**
     * Present only to satisfy Mob's constructor so the class compiles.
     */
    protected EnderDragonMixin(EntityType<? extends Mob> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    public DragonController bosslike$getController() {
        // Lazy creation, with no locking. Whichever hook runs first creates it, so load can create
        // the controller before the first tick.
        if (bosslike$controller == null) {
            bosslike$controller = new DragonController((EnderDragon) (Object) this);
        }
        return bosslike$controller;
    }

    @Override
    public @Nullable DragonController bosslike$getControllerIfCreated() {
        // Returns null when nothing has asked for the controller yet, so callers can check state
        // without creating it.
        return bosslike$controller;
    }

    @Override
    public boolean m_6459_(ServerPlayer player) {
        // Uses the non-creating getter, so a dragon without a controller falls straight through to
        // the inherited result.
        DragonController controller = bosslike$getControllerIfCreated();
        if (controller != null && controller.isHiddenFromPlayers()) {
            // Refused for every player while the controller reports the dragon hidden.
            return false;
        }
        return super.m_6459_(player);
    }

    // Ticks the controller after the dragon's own AI, on the server.
    @Inject(method = "aiStep", at = @At("TAIL"))
    private void bosslike$tickController(CallbackInfo ci) {
        // Client-side dragons never tick the controller.
        if (m_9236_() instanceof ServerLevel level) {
            bosslike$getController().tick(level);
        }
    }

    // Ticks the controller's death handling while the dragon dies.
    @Inject(method = "tickDeath", at = @At("TAIL"))
    private void bosslike$tickDeath(CallbackInfo ci) {
        if (m_9236_() instanceof ServerLevel level) {
            bosslike$getController().tickDeath(level);
        }
    }

    /**
     * While the controller makes the dragon invulnerable, hits are refused and reported to it.
     */
    @Inject(method = "hurt(Lnet/minecraft/world/entity/boss/EnderDragonPart;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At("HEAD"), cancellable = true)
    private void bosslike$blockDamageDuringTransition(EnderDragonPart part, DamageSource source,
                                                      float amount, CallbackInfoReturnable<Boolean> cir) {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Checked before any vanilla damage logic runs; returning false ends the hit with no
        // effect on health.
        if (bosslike$getController().isInvulnerable()) {
            bosslike$getController().onBlockedHit(level, part, source);
            cir.setReturnValue(false);
        }
    }

    /**
     * Lets the controller adjust the damage a part of the dragon receives.
     */
    @ModifyVariable(method = "hurt(Lnet/minecraft/world/entity/boss/EnderDragonPart;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At("HEAD"), argsOnly = true)
    private float bosslike$reducePerchedExplosions(float amount, EnderDragonPart part, DamageSource source) {
        // On the client the amount passes through unchanged.
        if (!(m_9236_() instanceof ServerLevel level)) {
            return amount;
        }
        return bosslike$getController().modifyIncomingDamage(level, part, source, amount);
    }

    @ModifyVariable(method = "reallyHurt", at = @At("HEAD"), argsOnly = true)
    private float bosslike$clampDamage(float amount) {
        // Works on the amount reallyHurt receives, whichever path reaches it, so a part hit is
        // already adjusted by modifyIncomingDamage when it gets here.
        return bosslike$getController().clampIncomingDamage(amount);
    }

    /**
     * Scales the damage the dragon deals through its wing knockback and body contact.
     */
    @ModifyArg(method = { "knockBack", "hurt(Ljava/util/List;)V" },
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"),
            index = 1)
    private float bosslike$scaleContactDamage(float amount) {
        // Index 1 is the float damage argument of Entity.hurt. With a multiplier of 1.5, a hit of
        // 10 becomes 15; with 1.0 it is unchanged.
        return amount * bosslike$getController().damageMultiplier();
    }

    /**
     * Caps the horizontal and upward speed that the dragon's wing knockback gives an entity.
     */
    @WrapOperation(method = "knockBack",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;push(DDD)V"))
    private void bosslike$capWingKnockback(Entity entity, double xa, double ya, double za,
                                           Operation<Void> original) {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        // A cap of zero or less, or fight features being off, leaves vanilla's push untouched.
        if (!cfg.fight() || cfg.wingKnockbackMaxSpeed <= 0.0) {
            original.call(entity, xa, ya, za);
            return;
        }
        // Resistance is clamped to the 0 to 1 range, and entities that are not living take the
        // full push.
        double resistance = entity instanceof LivingEntity living
                ? Mth.m_14008_(living.m_21133_(Attributes.f_22278_), 0.0, 1.0)
                : 0.0;
        // The push and the cap are both reduced by knockback resistance.
        double maxSpeed = cfg.wingKnockbackMaxSpeed * (1.0 - resistance);
        Vec3 old = entity.m_20184_();
        // This is the velocity the entity would have after the push, not the push itself.
        double newXa = old.f_82479_ + xa * (1.0 - resistance);
        double newZa = old.f_82481_ + za * (1.0 - resistance);
        double horizontalSpeed = Math.sqrt(newXa * newXa + newZa * newZa);
        // Example: old velocity (0, 0), push (3, 4), resistance 0 and max 2 give a speed of 5. The
        // scale target is max(2, 0) = 2, so the result is (1.2, 1.6). If the entity already moved
        // at 3, the target stays 3 and only the direction changes.
        if (horizontalSpeed > maxSpeed) {
            // Never slow the entity below its current horizontal speed.
            double scaleTo = Math.max(
                    maxSpeed,
                    Math.sqrt(old.f_82479_ * old.f_82479_ + old.f_82481_ * old.f_82481_));
            newXa = newXa / horizontalSpeed * scaleTo;
            newZa = newZa / horizontalSpeed * scaleTo;
        }
        // This caps total upward velocity rather than the push. With a max of 0.8, an old y of 0.5
        // and a ya of 1.0, the result is min(1.0, 0.3) = 0.3. If old y already exceeds the cap,
        // the result clamps to 0, so the push never pulls the entity down.
        double upSpeed = Math.min(ya, cfg.wingKnockbackMaxUpSpeed - old.f_82480_);
        upSpeed = Math.max(0.0, upSpeed);
        // Push adds to the current velocity, so the differences from old are passed to reach the
        // computed target.
        original.call(entity, newXa - old.f_82479_, upSpeed, newZa - old.f_82481_);
    }

    @ModifyArg(method = "aiStep",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/boss/enderdragon/EnderDragon;moveRelative(FLnet/minecraft/world/phys/Vec3;)V"),
            index = 0)
    private float bosslike$scaleFlySpeed(float speed) {
        // Index 0 is the speed argument of moveRelative, so a multiplier of 2 doubles the dragon's
        // acceleration each step.
        return speed * bosslike$getController().flySpeedMultiplier();
    }

    /**
     * Scales each death experience award by the controller's share and drops it at every
     * position the controller gives.
     */
    @WrapOperation(method = "tickDeath",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/ExperienceOrb;award(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/phys/Vec3;I)V"))
    private void bosslike$shareXp(ServerLevel level, Vec3 pos, int amount, Operation<Void> original) {
        DragonController controller = bosslike$getController();
        // Example: an award of 500 with a share of 0.2 gives 100. A share of zero or less drops
        // nothing.
        double shared = amount * controller.xpShare();
        if (shared <= 0.0) {
            return;
        }
        // Any positive share gives at least one point, so 0.3 rounds to 0 but becomes 1.
        int share = Math.max(1, (int) Math.round(shared));
        // Each position gets the full share, so the total dropped is the share times the number of
        // positions.
        for (Vec3 orbPos : controller.xpDropPositions(level, pos)) {
            original.call(level, orbPos, share);
        }
    }

    @Inject(method = "onCrystalDestroyed", at = @At("TAIL"))
    private void bosslike$crystalRage(EndCrystal crystal, BlockPos pos, DamageSource source, CallbackInfo ci) {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Runs after vanilla has handled the destroyed crystal.
        bosslike$getController().onCrystalDestroyed(level, crystal, source);
    }

    // Health before the hit, so the damage actually taken can be credited afterwards.
    @Inject(method = "hurt(Lnet/minecraft/world/entity/boss/EnderDragonPart;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At("HEAD"))
    private void bosslike$healthBeforeHit(EnderDragonPart part, DamageSource source, float amount,
                                          CallbackInfoReturnable<Boolean> cir,
                                          @Share("healthBefore") LocalFloatRef healthBefore) {
        // The @Share value carries this health reading to bosslike$creditDamage within the same
        // call of hurt.
        healthBefore.set(m_21223_());
    }

    @Inject(method = "hurt(Lnet/minecraft/world/entity/boss/EnderDragonPart;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At("RETURN"))
    private void bosslike$creditDamage(EnderDragonPart part, DamageSource source, float amount,
                                       CallbackInfoReturnable<Boolean> cir,
                                       @Share("healthBefore") LocalFloatRef healthBefore) {
        // This uses the real health lost, not the requested amount. With 20 health left and a hit
        // of 50, at most 20 is credited, and a refused or fully reduced hit credits nothing.
        float dealt = healthBefore.get() - m_21223_();
        // Only a hit whose source.m_7639_() is a ServerPlayer is recorded.
        if (dealt > 0.0F && source.m_7639_() instanceof ServerPlayer attacker) {
            bosslike$getController().recordDamage(attacker, dealt);
        }
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void bosslike$save(CompoundTag output, CallbackInfo ci) {
        // Written into the dragon's own save tag after vanilla's data.
        bosslike$getController().save(output);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void bosslike$load(CompoundTag input, CallbackInfo ci) {
        // Creates the controller if needed and restores its state after vanilla has read its own.
        bosslike$getController().load(input);
    }

    // With the death rift on, a dragon killed while perched is treated like one killed in
    // flight, unless TrueEnding manages this dragon.
    @WrapOperation(method = "hurt(Lnet/minecraft/world/entity/boss/EnderDragonPart;Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/boss/enderdragon/phases/DragonPhaseInstance;isSitting()Z",
                    ordinal = 0))
    private boolean bosslike$dieTheSameWayWhenPerched(DragonPhaseInstance phase, Operation<Boolean> original) {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        // Returns true only when the phase is sitting and the death rift is not in effect. A false
        // here skips the branch in hurt that the first isSitting check guards, so a perched kill
        // follows the flight path.
        return original.call(phase)
                && (!cfg.fight() || !cfg.deathRift || TrueEnding.manages((EnderDragon) (Object) this));
    }
}
