/*
 * Supplies the platform hooks on Forge. The config path, the dev flag and mod presence come from
 * Forge's loader APIs. The dragon-kill count and the pillar layout live together in one SavedData
 * object per level, stored under a single id. Every getter and setter reaches that object through
 * state(level), and the setters assign the field and then call m_77762_ on it.
 */
package com.bravalor.bosslikeenderdragon.platform.forge;

import com.bravalor.bosslikeenderdragon.dragon.PillarLayout;
import com.bravalor.bosslikeenderdragon.platform.PlatformHooks;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLLoader;
import net.minecraftforge.fml.loading.FMLPaths;

import org.jspecify.annotations.Nullable;

public final class ForgeHooks implements PlatformHooks {

    private static final String STATE_ID = "bosslikeenderdragon_state";

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean isDevelopment() {
        return !FMLLoader.isProduction();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public int dragonKills(ServerLevel level) {
        return state(level).dragonKills;
    }

    @Override
    public void setDragonKills(ServerLevel level, int kills) {
        State s = state(level);
        s.dragonKills = kills;
        s.m_77762_();
    }

    @Override
    public PillarLayout.@Nullable Saved pillarLayout(ServerLevel level) {
        return state(level).pillarLayout;
    }

    @Override
    public void setPillarLayout(ServerLevel level, PillarLayout.Saved layout) {
        State s = state(level);
        s.pillarLayout = layout;
        s.m_77762_();
    }

    /**
     * This is looked up on every call, not cached. State::load rebuilds a State from a stored tag,
     * and State::new gives a State with zero kills and a null layout.
     */
    private static State state(ServerLevel level) {
        return level.m_8895_().m_164861_(State::load, State::new, STATE_ID);
    }

    /**
     * Holds the per-level values shared by all the hook methods. The fields are package-visible so
     * the outer class can write them directly.
     */
    private static final class State extends SavedData {
        int dragonKills;
        PillarLayout.@Nullable Saved pillarLayout;

        static State load(CompoundTag tag) {
            State s = new State();
            s.dragonKills = tag.m_128451_("dragon_kills");
            if (tag.m_128441_("pillar_layout")) {
                // A parse failure becomes null through orElse, so a stored layout that fails to
                // parse reads the same as no layout saved.
                s.pillarLayout = PillarLayout.Saved.CODEC.parse(NbtOps.f_128958_,
                        tag.m_128423_("pillar_layout")).result().orElse(null);
            }
            return s;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("dragon_kills", this.dragonKills);
            // A null layout writes no key. If encoding fails, ifPresent skips the write, so the
            // next load also sees no layout.
            if (this.pillarLayout != null) {
                PillarLayout.Saved.CODEC.encodeStart(NbtOps.f_128958_, this.pillarLayout).result()
                        .ifPresent(t -> tag.m_128365_("pillar_layout", t));
            }
            return tag;
        }
    }
}
