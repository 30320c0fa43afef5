// Stand-in for YUNG's Better End Island's dragon respawn stage: the stage names that mod reports.
package host;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum BetterEndIslandStage implements StringRepresentable {
    START,
    PREPARING_TO_SUMMON_PILLARS,
    SUMMONING_PILLARS,
    SUMMONING_DRAGON,
    END;

    @Override
    public String m_7912_() {
        return name().toLowerCase(Locale.ROOT);
    }
}
