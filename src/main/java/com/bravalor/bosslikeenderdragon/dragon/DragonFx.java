/*
 * Static helpers for a dragon boss fight: positional checks around players, breath clouds and
 * lightning, particle shapes, area knockback and damage, steering the dragon, and chat text with
 * placeholders. The class keeps no state besides the BREATH constant, and its private constructor
 * prevents instances. shockwave is the main chain: it filters players by distance, then passes
 * each one to knockback and to hit or breathHit. Those three read BosslikeEnderDragon.config() on
 * every call, so they always use the current config values.
 */
package com.bravalor.bosslikeenderdragon.dragon;

import com.bravalor.bosslikeenderdragon.BosslikeEnderDragon;
import com.bravalor.bosslikeenderdragon.config.OverhaulConfig;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class DragonFx {

    /**
     * Particle type that breathCloud gives every cloud it creates.
     */
    public static final SimpleParticleType BREATH = ParticleTypes.f_123799_;

    private DragonFx() {
    }

    public static Vec3 forward(EnderDragon dragon) {
        // 0.017453292 is pi/180, converting the angle from m_146908_ from degrees to radians
        // before building a vector with y fixed at 0.
        float yaw = dragon.m_146908_() * 0.017453292F;
        return new Vec3(Mth.m_14031_(yaw), 0, -Mth.m_14089_(yaw));
    }

    public static boolean hasCeiling(ServerLevel level, ServerPlayer player, int blocksAbove) {
        // A zero or negative count checks nothing and reports no ceiling.
        if (blocksAbove <= 0) return false;
        BlockPos.MutableBlockPos cursor = BlockPos.m_274446_(player.m_146892_()).m_122032_();
        for (int i = 0; i < blocksAbove; i++) {
            cursor.m_122184_(0, 1, 0);
            // Stops with false once the cursor rises past one below the level's m_151558_ bound,
            // so it never reads outside the level.
            if (cursor.m_123342_() > level.m_151558_() - 1) return false;
            // Returns true at the first of the blocksAbove positions above the start block whose
            // shape fails m_83281_; for example, blocksAbove 3 checks at most the three blocks
            // directly above.
            if (!level.m_8055_(cursor).m_60812_(level, cursor).m_83281_()) return true;
        }
        return false;
    }

    public static @Nullable Vec3 findGround(ServerLevel level, Vec3 pos, int maxDepth) {
        BlockPos.MutableBlockPos cursor = BlockPos.m_274446_(pos).m_122032_();
        // First climbs at most 8 blocks while the cursor block fails m_60795_, so a start point
        // inside terrain can reach a position that passes it.
        for (int i = 0; i < 8 && !level.m_8055_(cursor).m_60795_(); i++) cursor.m_122184_(0, 1, 0);
        // Then descends at most maxDepth blocks without going below the level's m_141937_ bound;
        // null means no stopping block was found in that range.
        for (int i = 0; i < maxDepth && cursor.m_123342_() > level.m_141937_(); i++) {
            if (!level.m_8055_(cursor.m_7495_()).m_60795_())
                return new Vec3(pos.f_82479_, cursor.m_123342_(), pos.f_82481_);
            cursor.m_122184_(0, -1, 0);
        }
        return null;
    }

    public static AreaEffectCloud breathCloud(ServerLevel level, EnderDragon dragon, Vec3 pos, float radius, int duration) {
        AreaEffectCloud cloud = new AreaEffectCloud(level, pos.f_82479_, pos.f_82480_, pos.f_82481_);
        cloud.m_19718_(dragon);
        cloud.m_19724_(BREATH);
        cloud.m_19712_(radius);
        cloud.m_19734_(duration);
        // The effect instance has a duration of 1 tick and amplifier 0.
        cloud.m_19716_(new MobEffectInstance(MobEffects.f_19602_, 1, 0));
        level.m_7967_(cloud);
        // The same instance is returned after m_7967_ so callers can keep adjusting it.
        return cloud;
    }

    public static <T extends ParticleOptions> void particles(ServerLevel level, T particle, double x, double y, double z,
                                                      int count, double spreadX, double spreadY, double spreadZ, double speed) {
        // Sends the particles to each player from m_6907_ one by one rather than through a single
        // level-wide call.
        for (ServerPlayer player : level.m_6907_())
            level.m_8624_(player, particle, true, x, y, z, count, spreadX, spreadY, spreadZ, speed);
    }

    public static DustParticleOptions dust(int rgb, float scale) {
        return new DustParticleOptions(Vec3.m_82501_(rgb).m_252839_(), scale);
    }

    public static void ring(ServerLevel level, ParticleOptions particle, Vec3 center, double radius, int points) {
        for (int i = 0; i < points; i++) {
            // Points are evenly spaced on a horizontal circle at the center's y; with 4 points and
            // radius 2 the offsets are (2,0), (0,2), (-2,0), (0,-2). Zero points draws nothing.
            double angle = Math.PI * 2.0 * i / points;
            level.m_8767_(particle,
                    center.f_82479_ + Math.cos(angle) * radius, center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * radius, 1, 0, 0, 0, 0);
        }
    }

    public static void line(ServerLevel level, ParticleOptions particle, Vec3 from, Vec3 to, int points, double spread) {
        // The loop is inclusive, so it places points + 1 particles with fractions i/points; 4
        // points gives 0, 0.25, 0.5, 0.75 and 1.
        for (int i = 0; i <= points; i++) {
            Vec3 p = from.m_165921_(to, (double) i / points);
            level.m_8767_(particle, p.f_82479_, p.f_82480_, p.f_82481_, 1, spread, spread, spread, 0);
        }
    }

    public static void shockwave(ServerLevel level, EnderDragon dragon, List<ServerPlayer> players,
                          Vec3 center, double radius, double strength, double up,
                          float damage, boolean breathDamage) {
        for (ServerPlayer player : players) {
            double dx = player.m_20185_() - center.f_82479_;
            double dz = player.m_20189_() - center.f_82481_;
            double distSqr = dx * dx + dz * dz;
            // The hit area is a cylinder: horizontal distance within radius and vertical offset
            // within radius.
            if (distSqr > radius * radius || Math.abs(player.m_20186_() - center.f_82480_) > radius) continue;
            // The 0.5 floor keeps the division below finite for a player standing on the center.
            double dist = Math.max(Math.sqrt(distSqr), 0.5);
            // Falloff runs from 1.0 at the center to 0.5 at the edge; with radius 10 and dist 5 it
            // is 0.75.
            double falloff = 1.0 - Math.min(dist / radius, 1.0) * 0.5;
            knockback(player, dx / dist, dz / dist, strength * falloff, up * falloff);
            // Damage is skipped for zero or negative values; breathDamage picks breathHit instead
            // of hit.
            if (damage > 0) {
                if (breathDamage) breathHit(level, dragon, player, damage);
                else hit(level, dragon, player, damage);
            }
        }
    }

    public static void knockback(ServerPlayer player, double dirX, double dirZ, double strength, double up) {
        OverhaulConfig cfg = BosslikeEnderDragon.config();
        double resistance = Mth.m_14008_(player.m_21133_(Attributes.f_22278_), 0.0, 1.0);
        // With knockbackMultiplier 1.5 and resistance 0.4, horizontal scale is 0.9; full
        // resistance gives 0.
        double scale = cfg.knockbackMultiplier * (1.0 - resistance);
        double upScale = cfg.upwardKnockbackIgnoresResistance ? cfg.knockbackMultiplier : scale;
        // Returns before touching velocity only when both scales are zero or negative.
        if (scale <= 0.0 && upScale <= 0.0) return;
        double x = dirX * strength * scale;
        double y = up * upScale;
        double z = dirZ * strength * scale;
        if (cfg.wingPushAddsToKnockback && cfg.wingKnockbackMaxSpeed > 0.0) {
            Vec3 stored = player.m_20184_();
            double storedSpeed = stored.m_165924_();
            // keep scales the stored x and z down to wingKnockbackMaxSpeed; a stored speed of 2.0
            // against a cap of 0.5 gives keep 0.25.
            double keep = storedSpeed > cfg.wingKnockbackMaxSpeed ? cfg.wingKnockbackMaxSpeed / storedSpeed : 1.0;
            x += stored.f_82479_ * keep;
            z += stored.f_82481_ * keep;
            // Stored vertical motion is clamped to between 0 and wingKnockbackMaxUpSpeed, so
            // downward motion adds nothing.
            y += Mth.m_14008_(stored.f_82480_, 0.0, cfg.wingKnockbackMaxUpSpeed);
        }
        // The combined upward speed is capped last, after the wing push has been added.
        y = Math.min(y, cfg.maxKnockbackUpSpeed);
        player.m_20334_(x, y, z);
        player.f_19864_ = true;
    }

    public static void hit(ServerLevel level, EnderDragon dragon, ServerPlayer player, float damage) {
        // The config flag selects the m_269515_ source; otherwise the source is built from the
        // dragon.
        DamageSource source = BosslikeEnderDragon.config().specialAttacksBypassArmor
                ? dragon.m_269291_().m_269515_()
                : dragon.m_269291_().m_269333_(dragon);
        player.m_6469_(source, damage);
    }

    public static void breathHit(ServerLevel level, EnderDragon dragon, ServerPlayer player, float damage) {
        // Same choice as hit, but the bypass branch uses m_269254_.
        DamageSource source = BosslikeEnderDragon.config().specialAttacksBypassArmor
                ? dragon.m_269291_().m_269254_()
                : dragon.m_269291_().m_269333_(dragon);
        player.m_6469_(source, damage);
    }

    public static void resync(ServerLevel level, Entity entity) {
        level.m_7726_().m_8443_(entity);
        level.m_7726_().m_8463_(entity);
    }

    public static void visualLightning(ServerLevel level, Vec3 pos) {
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        // Returns without spawning when the entity type produces null.
        if (bolt == null) return;
        bolt.m_20874_(true);
        bolt.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0, 0);
        level.m_7967_(bolt);
    }

    public static void steer(EnderDragon dragon, Vec3 direction, double speed, double blend, float turnSpeed) {
        // Near-zero directions are ignored, leaving velocity and yaw unchanged.
        if (direction.m_82556_() < 1.0E-4) return;
        Vec3 desired = direction.m_82541_().m_82490_(speed);
        // Vertical speed is floored at -1.2 so steering never asks for a steeper descent than
        // that.
        desired = new Vec3(desired.f_82479_, Math.max(desired.f_82480_, -1.2), desired.f_82481_);
        dragon.m_20256_(dragon.m_20184_().m_165921_(desired, blend));
        // Yaw is changed only when the horizontal part of the direction is non-negligible, so a
        // straight vertical direction keeps the current heading.
        if (direction.m_165925_() > 1.0E-4) {
            // 57.295776 is 180/pi, converting the result of m_14136_ from radians to degrees.
            float targetYaw = 180.0F - (float) Mth.m_14136_(direction.f_82479_, direction.f_82481_) * 57.295776F;
            dragon.m_146922_(Mth.m_14148_(dragon.m_146908_(), targetYaw, turnSpeed));
            dragon.f_31085_ = 0;
        }
    }

    // Replaces {key} placeholders from key/value pairs and turns &-codes into section-sign formatting codes.
    public static Component text(@Nullable String template, Object... placeholders) {
        // A null template becomes empty text.
        String text = template == null ? "" : template;
        // Placeholders are read as key/value pairs and a trailing unpaired key is ignored; "HP
        // {hp}" with "hp", 50 becomes "HP 50".
        for (int i = 0; i + 1 < placeholders.length; i += 2)
            text = text.replace("{" + placeholders[i] + "}", String.valueOf(placeholders[i + 1]));
        // Only &0-9, &a-f, &k-o and &r in either case are converted; other & sequences stay as
        // written.
        return Component.m_237113_(text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1"));
    }

    public static void message(List<ServerPlayer> players, String template, Object... placeholders) {
        // Returns before building the component when there is nothing to send or no one to send it
        // to; the one component is then shared by every player.
        if (template == null || template.isBlank() || players.isEmpty()) return;
        Component component = text(template, placeholders);
        for (ServerPlayer player : players) player.m_213846_(component);
    }
}
