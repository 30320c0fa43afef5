// Stand-in for what YUNG's Better End Island adds to the dragon fight: its respawn stage and its count of dragon
// kills, answered from the fight's own state. Applied only when the stand-in server is started with that mod.
package host.betterendisland;

import host.BetterEndIslandStage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.dimension.end.DragonRespawnAnimation;
import net.minecraft.world.level.dimension.end.EndDragonFight;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Counts a kill only for the dragon whose UUID the fight tracks, saves the count under
 * BetterEndIslandKills, and maps each respawn animation to the like-named stage.
 */
@Mixin(EndDragonFight.class)
public abstract class BetterEndIslandFightMixin {
    @Shadow
    private @Nullable DragonRespawnAnimation f_64073_;

    @Shadow
    private @Nullable UUID f_64070_;

    @Unique
    private int betterendisland$kills;

    public @Nullable BetterEndIslandStage betterendisland$getDragonRespawnStage() {
        return f_64073_ == null ? null : BetterEndIslandStage.valueOf(f_64073_.name());
    }

    public int betterendisland$numTimesDragonKilled() {
        return betterendisland$kills;
    }

    @Inject(method = "<init>", at = @At("RETURN"))
    private void betterendisland$load(ServerLevel level, BlockPos origin, CompoundTag saved, CallbackInfo ci) {
        betterendisland$kills = saved.getInt("BetterEndIslandKills");
    }

    @Inject(method = "setDragonKilled", at = @At("HEAD"))
    private void betterendisland$countKill(EnderDragon dragon, CallbackInfo ci) {
        if (dragon.getUUID().equals(f_64070_)) {
            betterendisland$kills++;
        }
    }

    @Inject(method = "save", at = @At("RETURN"))
    private void betterendisland$save(CallbackInfoReturnable<CompoundTag> cir) {
        cir.getReturnValue().putInt("BetterEndIslandKills", betterendisland$kills);
    }
}
