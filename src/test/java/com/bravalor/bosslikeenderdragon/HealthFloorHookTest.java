package com.bravalor.bosslikeenderdragon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bravalor.bosslikeenderdragon.dragon.DragonControllerHolder;

import java.nio.file.Path;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 3: a mixin at work through the mod's own code. */
class HealthFloorHookTest {
    /** LivingEntityHealthMixin routes setHealth through DragonController.clampHealthChange. */
    @Test
    void aDragonSetBelowItsStageFloorIsHeldThere(@TempDir Path save) throws Exception {
        TestServer server = TestServer.start("forge", save, TestServer.NO_INTRO);
        server.run("join Steve", "tick 20");
        EnderDragon dragon = server.dragon();
        ((DragonControllerHolder) dragon).bosslike$getController();
        dragon.setHealth(10.0F);
        assertEquals(0.6F * dragon.getMaxHealth(), dragon.getHealth(), 0.01F);
    }
}
