// Stand-in for Minecraft 1.20.1's Blocks: the blocks the mod and vanilla's End use, by SRG name (BEDROCK is
// also named by its Mojang name). Solid blocks have a full collision box; air, fire, torches and the portal none.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block f_50016_ = new Block("air", false);
    public static final Block f_50064_ = new Block("cut_sandstone", true);
    public static final Block f_50080_ = new Block("obsidian", true);
    public static final Block f_50081_ = new Block("torch", false);
    public static final Block f_50082_ = new Block("wall_torch", false);
    public static final Block f_50083_ = new Block("fire", false);
    /**
     * Iron bars, stairs, slabs, the end rod, the chorus plant, the dragon egg and the wall get a
     * full collision box in this stub; in Minecraft their collision shapes are not a full cube.
     */
    public static final Block f_50183_ = new Block("iron_bars", true);
    public static final Block f_50257_ = new Block("end_portal", false);
    public static final Block f_50259_ = new Block("end_stone", true);
    public static final Block f_50260_ = new Block("dragon_egg", true);
    public static final Block f_50288_ = new Block("orange_terracotta", true);
    public static final Block f_50289_ = new Block("magenta_terracotta", true);
    public static final Block f_50441_ = new Block("purpur_pillar", true);
    public static final Block f_50442_ = new Block("purpur_stairs", true);
    public static final Block f_50443_ = new Block("end_stone_bricks", true);
    public static final Block f_50469_ = new Block("purpur_slab", true);
    public static final Block f_50489_ = new Block("end_rod", true);
    public static final Block f_50490_ = new Block("chorus_plant", true);
    public static final Block f_50491_ = new Block("chorus_flower", true);
    public static final Block f_50492_ = new Block("purpur_block", true);
    public static final Block f_50497_ = new Block("gray_concrete", true);
    public static final Block f_50500_ = new Block("purple_concrete", true);
    public static final Block f_50614_ = new Block("end_stone_brick_wall", true);
    public static final Block f_50634_ = new Block("end_stone_brick_stairs", true);
    public static final Block f_50648_ = new Block("end_stone_brick_slab", true);
    public static final Block f_50723_ = new Block("crying_obsidian", true);
    public static final Block BEDROCK = new Block("bedrock", true);
    public static final Block f_50752_ = BEDROCK;

    private Blocks() {
    }
}
