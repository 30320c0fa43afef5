// Stand-in for Minecraft 1.20.1's EnderDragonPhase: the dragon's phases, by id (SRG names, and the Mojang names
// the code also uses).
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public final class EnderDragonPhase<T extends DragonPhaseInstance> {
    private static final List<EnderDragonPhase<?>> PHASES = new ArrayList<>();

    public static final EnderDragonPhase<DragonHoldingPatternPhase> HOLDING_PATTERN = create(DragonHoldingPatternPhase::new, "HoldingPattern");
    public static final EnderDragonPhase<DragonHoldingPatternPhase> f_31377_ = HOLDING_PATTERN;
    public static final EnderDragonPhase<DragonStrafePlayerPhase> STRAFE_PLAYER = create(DragonStrafePlayerPhase::new, "StrafePlayer");
    public static final EnderDragonPhase<DragonLandingApproachPhase> LANDING_APPROACH = create(DragonLandingApproachPhase::new, "LandingApproach");
    public static final EnderDragonPhase<DragonLandingPhase> LANDING = create(DragonLandingPhase::new, "Landing");
    public static final EnderDragonPhase<DragonTakeoffPhase> TAKEOFF = create(DragonTakeoffPhase::new, "Takeoff");
    public static final EnderDragonPhase<DragonTakeoffPhase> f_31381_ = TAKEOFF;
    public static final EnderDragonPhase<DragonSittingFlamingPhase> f_31382_ = create(DragonSittingFlamingPhase::new, "SittingFlaming");
    public static final EnderDragonPhase<DragonSittingScanningPhase> SITTING_SCANNING = create(DragonSittingScanningPhase::new, "SittingScanning");
    public static final EnderDragonPhase<DragonSittingAttackingPhase> SITTING_ATTACKING = create(DragonSittingAttackingPhase::new, "SittingAttacking");
    public static final EnderDragonPhase<DragonChargePlayerPhase> CHARGING_PLAYER = create(DragonChargePlayerPhase::new, "ChargingPlayer");
    public static final EnderDragonPhase<DragonChargePlayerPhase> f_31385_ = CHARGING_PLAYER;
    public static final EnderDragonPhase<DragonDeathPhase> DYING = create(DragonDeathPhase::new, "Dying");
    public static final EnderDragonPhase<DragonDeathPhase> f_31386_ = DYING;
    public static final EnderDragonPhase<DragonHoverPhase> HOVERING = create(DragonHoverPhase::new, "Hover");
    public static final EnderDragonPhase<DragonHoverPhase> f_31387_ = HOVERING;

    private final Function<EnderDragon, T> factory;
    private final int id;
    private final String name;

    private EnderDragonPhase(int id, Function<EnderDragon, T> factory, String name) {
        this.id = id;
        this.factory = factory;
        this.name = name;
    }

    private static <T extends DragonPhaseInstance> EnderDragonPhase<T> create(Function<EnderDragon, T> factory, String name) {
        EnderDragonPhase<T> phase = new EnderDragonPhase<>(PHASES.size(), factory, name);
        PHASES.add(phase);
        return phase;
    }

    public static EnderDragonPhase<?> getById(int id) {
        return id < 0 || id >= PHASES.size() ? HOLDING_PATTERN : PHASES.get(id);
    }

    public static int getCount() {
        return PHASES.size();
    }

    public int getId() {
        return id;
    }

    T createInstance(EnderDragon dragon) {
        return factory.apply(dragon);
    }

    /**
     * Gives "Takeoff (ID: 4)" here; the game writes a # before the id instead of "ID:".
     */
    @Override
    public String toString() {
        return name + " (ID: " + id + ")";
    }
}
