// Stand-in for Minecraft 1.20.1's ServerLevel: a dimension's blocks (kept by column), entities, players,
// saved data and loader attachments, ticked by the stand-in server. The End holds the dragon fight.
package net.minecraft.server.level;

import com.mojang.serialization.Codec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jspecify.annotations.Nullable;

public class ServerLevel extends Level implements WorldGenLevel {
    private static final int MIN_Y = 0;
    private static final int MAX_Y = 256;

    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final long seed;
    private final RandomSource random = RandomSource.create();
    private final Map<Long, NavigableMap<Integer, BlockState>> columns = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<UUID, Entity> byUuid = new HashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache();
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final DimensionDataStorage dataStorage;
    private final Map<String, Object> attached = new HashMap<>();
    private final CompoundTag attachedTags;
    private @Nullable EndDragonFight dragonFight;

    /** @param saved what {@link #save()} wrote, or an empty tag for a new level */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, CompoundTag saved) {
        this.server = server;
        this.dimension = dimension;
        this.seed = seed;
        this.gameTime = saved.getLong("Time");
        this.dataStorage = new DimensionDataStorage(saved.getCompound("Data"));
        this.attachedTags = saved.getCompound("Attachments");
    }

    /** Gives the End its fight, once its blocks are in place. */
    public void createDragonFight(CompoundTag saved) {
        this.dragonFight = new EndDragonFight(this, BlockPos.ZERO, saved);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    // --- ticking ---

    public void tick() {
        gameTime++;
        if (dragonFight != null) {
            dragonFight.tick();
        }
        for (Entity entity : List.copyOf(entities)) {
            if (entity.m_213877_()) {
                continue;
            }
            entity.f_19854_ = entity.getX();
            entity.f_19855_ = entity.getY();
            entity.f_19856_ = entity.getZ();
            entity.f_19797_++;
            entity.tick();
        }
        entities.removeIf(entity -> {
            if (entity.m_213877_() && !(entity instanceof ServerPlayer)) {
                byUuid.remove(entity.getUUID());
                return true;
            }
            return false;
        });
    }

    // --- blocks ---

    private static long column(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /**
     * An unset position reads as air, even outside the height range, where the game gives void air
     * instead.
     */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        NavigableMap<Integer, BlockState> column = columns.get(column(pos.getX(), pos.getZ()));
        BlockState state = column == null ? null : column.get(pos.getY());
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    /**
     * The flags are ignored and no neighbours or clients are told. True comes back even outside
     * the height range or when the state is unchanged, where the game's setBlock returns false.
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        long key = column(pos.getX(), pos.getZ());
        if (state.m_60795_()) {
            NavigableMap<Integer, BlockState> column = columns.get(key);
            if (column != null) {
                column.remove(pos.getY());
            }
        } else {
            columns.computeIfAbsent(key, k -> new TreeMap<>()).put(pos.getY(), state);
        }
        return true;
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        NavigableMap<Integer, BlockState> column = columns.get(column(x, z));
        if (column != null) {
            for (Map.Entry<Integer, BlockState> block : column.descendingMap().entrySet()) {
                if (type.counts(block.getValue())) {
                    return block.getKey() + 1;
                }
            }
        }
        return MIN_Y;
    }

    /**
     * Every dimension shares the same 0 to 256 range here, whereas in the game the range comes
     * from the dimension type.
     */
    @Override
    public int m_141937_() {
        return MIN_Y;
    }

    @Override
    public int m_151558_() {
        return MAX_Y;
    }

    /** Used by the exit portal's placement only: any height below the island. */
    public int getSeaLevel() {
        return MIN_Y;
    }

    public boolean m_143340_(BlockPos pos) {
        return isLoaded(pos);
    }

    // --- entities ---

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (byUuid.containsKey(entity.getUUID())) {
            return false;
        }
        entities.add(entity);
        byUuid.put(entity.getUUID(), entity);
        if (entity instanceof ServerPlayer player) {
            players.add(player);
        }
        return true;
    }

    /** A player leaves this level. */
    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        entities.remove(player);
        byUuid.remove(player.getUUID());
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.m_213877_() && type.isInstance(entity) && entity.m_20191_().intersects(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) {
                    found.add(cast);
                }
            }
        }
        return found;
    }

    public @Nullable Entity m_8791_(UUID uuid) {
        return byUuid.get(uuid);
    }

    public List<ServerPlayer> m_6907_() {
        return players;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : players) {
            if (filter.test(player)) {
                found.add(player);
            }
        }
        return found;
    }

    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        return getPlayers(filter);
    }

    public List<? extends EnderDragon> m_8857_() {
        List<EnderDragon> dragons = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof EnderDragon dragon && dragon.isAlive()) {
                dragons.add(dragon);
            }
        }
        return dragons;
    }

    public @Nullable EndDragonFight getDragonFight() {
        return dragonFight;
    }

    public @Nullable EndDragonFight m_8586_() {
        return getDragonFight();
    }

    /** Hurts the entities within twice the radius, less with distance; blocks are left as they are. */
    public void explode(@Nullable Entity source, double x, double y, double z, float radius) {
        DamageSource damage = source == null ? null : source.m_269291_().explosion(source);
        Vec3 center = new Vec3(x, y, z);
        double reach = radius * 2.0;
        for (Entity entity : getEntitiesOfClass(Entity.class, new AABB(x, y, z, x, y, z).m_82400_(reach))) {
            // Only distance sets the impact here: there is no cover from blocks and no knockback,
            // and the damage is not cut to a whole number as the game's explosion does.
            double impact = 1.0 - Math.sqrt(entity.m_20238_(center)) / reach;
            if (entity != source && impact > 0.0) {
                entity.hurt(damage != null ? damage : entity.m_269291_().explosion(null),
                        (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            }
        }
    }

    // --- server and services ---

    public MinecraftServer getServer() {
        return server;
    }

    public MinecraftServer m_7654_() {
        return getServer();
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public StructureTemplateManager m_215082_() {
        return structureManager;
    }

    @Override
    public long m_7328_() {
        return seed;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    @Override
    public RandomSource m_213780_() {
        return random;
    }

    /** Particles are client effects; nothing shows here. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        // This is always 0 here, where the game returns how many players the particles were sent
        // to.
        return 0;
    }

    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }

    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean longDistance,
            double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // This is always false here, where the game reports whether the particles were sent to
        // that player.
        return false;
    }

    // --- loader attachments (Fabric's getAttached/setAttached, NeoForge's getData/setData/hasData) ---

    public <A> @Nullable A getAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type) {
        return attachment(type.identifier().toString(), type.persistenceCodec());
    }

    public <A> @Nullable A setAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type, @Nullable A value) {
        return putAttachment(type.identifier().toString(), type.persistenceCodec(), value);
    }

    public <T> T getData(Supplier<net.neoforged.neoforge.attachment.AttachmentType<T>> type) {
        net.neoforged.neoforge.attachment.AttachmentType<T> attachment = type.get();
        T value = attachment(id(type), codec(attachment));
        if (value == null) {
            value = attachment.defaultValue();
            attached.put(id(type), value);
        }
        return value;
    }

    public <T> @Nullable T setData(Supplier<net.neoforged.neoforge.attachment.AttachmentType<T>> type, T value) {
        return putAttachment(id(type), codec(type.get()), value);
    }

    public boolean hasData(Supplier<? extends net.neoforged.neoforge.attachment.AttachmentType<?>> type) {
        return attached.containsKey(id(type)) || attachedTags.contains(id(type));
    }

    private static String id(Supplier<?> holder) {
        // Only DeferredHolder suppliers work here, since any other supplier fails this cast,
        // whereas NeoForge takes any supplier of the attachment type.
        return ((DeferredHolder<?, ?>) holder).getId().toString();
    }

    private static <T> @Nullable Codec<T> codec(net.neoforged.neoforge.attachment.AttachmentType<T> type) {
        return type.codec() == null ? null : type.codec().codec();
    }

    /** The live value, or the saved one decoded on first use. */
    @SuppressWarnings("unchecked")
    private <T> @Nullable T attachment(String id, @Nullable Codec<T> codec) {
        if (!attached.containsKey(id) && codec != null && attachedTags.contains(id)) {
            codec.parse(NbtOps.f_128958_, attachedTags.get(id)).result().ifPresent(value -> attached.put(id, value));
        }
        return (T) attached.get(id);
    }

    /** Sets the value and, when it is saved, keeps its encoded form for the next save. */
    @SuppressWarnings("unchecked")
    private <T> @Nullable T putAttachment(String id, @Nullable Codec<T> codec, @Nullable T value) {
        T previous = attachment(id, codec);
        if (value == null) {
            attached.remove(id);
            attachedTags.remove(id);
        } else {
            attached.put(id, value);
            if (codec != null) {
                codec.encodeStart(NbtOps.f_128958_, value).result().ifPresent(tag -> attachedTags.put(id, (Tag) tag));
            }
        }
        return previous;
    }

    // --- saving ---

    /** Everything but the blocks: time, saved data, attachments, the fight and the entities (players aside). */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Time", gameTime);
        tag.put("Data", dataStorage.save());
        tag.put("Attachments", attachedTags);
        if (dragonFight != null) {
            tag.put("DragonFight", dragonFight.save());
        }
        CompoundTag saved = new CompoundTag();
        int i = 0;
        for (Entity entity : entities) {
            if (!(entity instanceof ServerPlayer) && !entity.m_213877_()) {
                saved.put(Integer.toString(i++), entity.save());
            }
        }
        tag.put("Entities", saved);
        return tag;
    }

    /** Adds back the entities a save holds. */
    public void loadEntities(CompoundTag saved) {
        CompoundTag list = saved.getCompound("Entities");
        for (int i = 0; list.contains(Integer.toString(i)); i++) {
            CompoundTag entityTag = list.getCompound(Integer.toString(i));
            Entity entity = net.minecraft.world.entity.EntityType.byId(entityTag.getString("id")).create(this);
            entity.load(entityTag);
            addFreshEntity(entity);
        }
    }

    /** The blocks, as a palette of states and one entry per stored block. */
    public void saveBlocks(DataOutput out) throws IOException {
        List<BlockState> palette = new ArrayList<>();
        Map<BlockState, Integer> index = new HashMap<>();
        List<long[]> blocks = new ArrayList<>();
        columns.forEach((key, column) -> column.forEach((y, state) ->
                blocks.add(new long[] {key, y, index.computeIfAbsent(state, s -> {
                    palette.add(s);
                    return palette.size() - 1;
                })})));
        out.writeInt(palette.size());
        for (BlockState state : palette) {
            out.writeUTF(state.toString());
        }
        out.writeInt(blocks.size());
        for (long[] block : blocks) {
            out.writeLong(block[0]);
            out.writeShort((int) block[1]);
            out.writeInt((int) block[2]);
        }
    }

    public void loadBlocks(DataInput in) throws IOException {
        BlockState[] palette = new BlockState[in.readInt()];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = BlockState.parse(in.readUTF());
        }
        for (int n = in.readInt(); n > 0; n--) {
            long key = in.readLong();
            int y = in.readShort();
            columns.computeIfAbsent(key, k -> new TreeMap<>()).put(y, palette[in.readInt()]);
        }
    }
}
