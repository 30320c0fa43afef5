// Stand-in for Minecraft 1.20.1's SoundEvents: the sounds the mod plays (SRG names, and the Mojang names
// that the code also uses). Sounds are not heard here.
package net.minecraft.sounds;

/**
 * Each sound here is a bare object with no id or location, unlike vanilla's registered sounds, so
 * sounds can be told apart only by identity.
 */
public final class SoundEvents {
    public static final SoundEvent f_11736_ = new SoundEvent();
    public static final SoundEvent f_11738_ = new SoundEvent();
    public static final SoundEvent f_11852_ = new SoundEvent();
    public static final SoundEvent ENDER_DRAGON_FLAP = new SoundEvent();
    public static final SoundEvent f_11893_ = ENDER_DRAGON_FLAP;
    public static final SoundEvent ENDER_DRAGON_GROWL = new SoundEvent();
    public static final SoundEvent f_11894_ = ENDER_DRAGON_GROWL;
    public static final SoundEvent ENDER_DRAGON_HURT = new SoundEvent();
    public static final SoundEvent f_11895_ = ENDER_DRAGON_HURT;
    public static final SoundEvent GENERIC_EXPLODE = new SoundEvent();
    public static final SoundEvent f_11913_ = GENERIC_EXPLODE;
    public static final SoundEvent f_11983_ = new SoundEvent();
    public static final SoundEvent f_12090_ = new SoundEvent();
    public static final SoundEvent f_12286_ = new SoundEvent();
    public static final SoundEvent PORTAL_TRAVEL = new SoundEvent();
    public static final SoundEvent f_12287_ = PORTAL_TRAVEL;
    public static final SoundEvent PORTAL_TRIGGER = new SoundEvent();
    public static final SoundEvent f_12288_ = PORTAL_TRIGGER;
    public static final SoundEvent f_12314_ = new SoundEvent();
    public static final SoundEvent f_12317_ = new SoundEvent();
    public static final SoundEvent SHIELD_BLOCK = new SoundEvent();
    public static final SoundEvent f_12346_ = SHIELD_BLOCK;
    public static final SoundEvent f_12376_ = new SoundEvent();
    public static final SoundEvent f_144108_ = new SoundEvent();
    public static final SoundEvent f_144111_ = new SoundEvent();
    public static final SoundEvent f_215771_ = new SoundEvent();
    public static final SoundEvent f_215781_ = new SoundEvent();
    public static final SoundEvent END_PORTAL_SPAWN = new SoundEvent();

    private SoundEvents() {
    }
}
