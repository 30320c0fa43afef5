// Stand-in for Minecraft 1.20.1's Entity: position, motion, identity, tags, life and damage.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * tick has an empty body here, while vanilla's Entity.tick runs baseTick.
 */
public abstract class Entity {
    public int f_19797_;
    public boolean f_19812_;
    public boolean f_19864_;
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;

    private final EntityType<?> type;
    private final Level level;
    private final RandomSource random = RandomSource.create();
    private final Set<String> tags = new HashSet<>();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean invulnerable;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public Level m_9236_() {
        return level();
    }

    public RandomSource getRandom() {
        return random;
    }

    public RandomSource m_217043_() {
        return getRandom();
    }

    /** One game tick; the level has already moved xo/yo/zo and counted tickCount. */
    public void tick() {
    }

    // --- position and motion ---

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double m_20185_() {
        return getX();
    }

    public double m_20186_() {
        return getY();
    }

    public double m_20189_() {
        return getZ();
    }

    /** The height scale times the entity's height, above its feet. */
    public double getY(double scale) {
        return y + getBbHeight() * scale;
    }

    public double m_20227_(double scale) {
        return getY(scale);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public Vec3 m_20182_() {
        return position();
    }

    public BlockPos m_20183_() {
        return BlockPos.containing(x, y, z);
    }

    public int m_146903_() {
        return Mth.m_14107_(x);
    }

    public int m_146904_() {
        return Mth.m_14107_(y);
    }

    public int m_146907_() {
        return Mth.m_14107_(z);
    }

    public Vec3 m_146892_() {
        // Eyes sit at 0.85 of the height for every type here, while vanilla lets types such as
        // players set their own eye height.
        return new Vec3(x, y + getBbHeight() * 0.85, z);
    }

    public float m_20205_() {
        return getBbWidth();
    }

    public float getBbWidth() {
        return type.width();
    }

    public float m_20206_() {
        return getBbHeight();
    }

    public float getBbHeight() {
        return type.height();
    }

    public AABB m_20191_() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    public double distanceToSqr(Entity other) {
        return m_20238_(other.position());
    }

    public double m_20280_(Entity other) {
        return distanceToSqr(other);
    }

    public double m_20238_(Vec3 pos) {
        return position().m_82557_(pos);
    }

    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
        this.f_19854_ = x;
        this.f_19855_ = y;
        this.f_19856_ = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20256_(Vec3 motion) {
        setDeltaMovement(motion);
    }

    public void m_20334_(double dx, double dy, double dz) {
        setDeltaMovement(new Vec3(dx, dy, dz));
    }

    public void push(double dx, double dy, double dz) {
        setDeltaMovement(deltaMovement.add(dx, dy, dz));
        this.f_19812_ = true;
    }

    /** Accelerates along the input vector, turned by the entity's yaw. */
    public void moveRelative(float speed, Vec3 input) {
        double length = input.m_82556_();
        if (length < 1.0E-7) {
            return;
        }
        Vec3 scaled = (length > 1.0 ? input.m_82541_() : input).m_82490_(speed);
        float sin = Mth.m_14031_(yRot * (float) (Math.PI / 180.0));
        float cos = Mth.m_14089_(yRot * (float) (Math.PI / 180.0));
        setDeltaMovement(deltaMovement.add(scaled.x * cos - scaled.z * sin, scaled.y, scaled.z * cos + scaled.x * sin));
    }

    /** Moves by the given offset; nothing collides here. */
    public void move(Vec3 offset) {
        m_6034_(x + offset.x, y + offset.y, z + offset.z);
    }

    public float getYRot() {
        return yRot;
    }

    public float m_146908_() {
        return getYRot();
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    // --- identity and tags ---

    public UUID getUUID() {
        return uuid;
    }

    public UUID m_20148_() {
        return getUUID();
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Component getName() {
        return type.m_20676_();
    }

    public Component m_7755_() {
        return getName();
    }

    /**
     * This is always false here, so entities never have custom names, unlike vanilla.
     */
    public boolean hasCustomName() {
        return false;
    }

    public Set<String> m_19880_() {
        return tags;
    }

    public boolean m_20049_(String tag) {
        return tags.add(tag);
    }

    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    /**
     * This is always false here, while vanilla reads a silent flag from the entity's data.
     */
    public boolean m_20067_() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean m_5833_() {
        return isSpectator();
    }

    public boolean m_6459_(ServerPlayer player) {
        return true;
    }

    // --- life ---

    public boolean isAlive() {
        return !removed;
    }

    public boolean m_6084_() {
        return isAlive();
    }

    public boolean m_213877_() {
        return removed;
    }

    public void remove() {
        removed = true;
    }

    public void m_146870_() {
        remove();
    }

    public void m_6074_() {
        remove();
    }

    // --- damage ---

    public DamageSources m_269291_() {
        return DamageSources.INSTANCE;
    }

    public boolean m_20147_() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /**
     * This is always false here, while vanilla takes fire immunity from the entity type.
     */
    public boolean m_5825_() {
        return false;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        return removed
                || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.m_19390_()
                || source.is(DamageTypeTags.f_268745_) && m_5825_();
    }

    /**
     * Returns true whenever the entity is not invulnerable to the source, while vanilla's base
     * Entity marks itself hurt and returns false.
     */
    public boolean hurt(DamageSource source, float amount) {
        return !isInvulnerableTo(source);
    }

    public boolean m_6469_(DamageSource source, float amount) {
        return hurt(source, amount);
    }

    // --- saving ---

    /** Writes the entity for a save: its place, motion, id, tags, then its own data. */
    public CompoundTag save() {
        // The keys and layout belong to this stub (x, dx, a newline-joined tags string), not
        // vanilla's Pos, Motion and Tags lists, so saves don't match vanilla's format.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", type.id());
        tag.putString("UUID", uuid.toString());
        tag.putDouble("x", x);
        tag.putDouble("y", y);
        tag.putDouble("z", z);
        tag.putDouble("dx", deltaMovement.x);
        tag.putDouble("dy", deltaMovement.y);
        tag.putDouble("dz", deltaMovement.z);
        tag.putFloat("yRot", yRot);
        tag.putBoolean("invulnerable", invulnerable);
        tag.putString("tags", String.join("\n", tags));
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        uuid = UUID.fromString(tag.getString("UUID"));
        // Pitch isn't saved, so it comes back as 0, while vanilla's Rotation list keeps both
        // angles.
        m_7678_(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"), tag.getFloat("yRot"), 0.0F);
        deltaMovement = new Vec3(tag.getDouble("dx"), tag.getDouble("dy"), tag.getDouble("dz"));
        invulnerable = tag.getBoolean("invulnerable");
        for (String name : tag.getString("tags").split("\n")) {
            if (!name.isEmpty()) {
                tags.add(name);
            }
        }
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return getName().getString() + String.format(" at (%.1f, %.1f, %.1f)", x, y, z);
    }

}
