// Stand-in for the Fabric, Forge and NeoForge mod loaders: finds the mod from its metadata and starts it.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.loading.FMLLoader;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Classes and resources come through the context class loader (the Mixin host's, at run time); this class
 * must itself be loaded by that loader, so the loader types it names are the ones the mod sees.
 */
public final class Loaders {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    /** The config of a [[mixins]] table, read up to the next table. */
    private static final Pattern MIXIN_CONFIG =
            Pattern.compile("^\\[\\[mixins]]\\s*$[^\\[]*?^\\s*config\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);

    private Loaders() {
    }

    /**
     * Loads the mod as {@code loader} (fabric, forge or neoforge) would, in production. modIds are the other
     * mods to report as loaded; the mod's own id is added from its metadata.
     */
    public static void load(String loader, Path configDir, Set<String> modIds) {
        try {
            addMixinConfigs(loader);
            switch (loader) {
                case "fabric" -> loadFabric(configDir, modIds);
                case "forge" -> loadForge(configDir, modIds);
                case "neoforge" -> loadNeoForge(configDir, modIds);
                default -> throw new IllegalArgumentException("Unknown loader " + loader + " (fabric, forge or neoforge)");
            }
            // The mod's classes, the first through the loader since the configs were added, selected them; the audit
            // now loads every mixin target, so a missing injection point stops the start.
            MixinEnvironment.getCurrentEnvironment().audit();
        } catch (IOException | URISyntaxException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the mod for " + loader, e);
        }
    }

    /**
     * Adds the mixin configs that the mod's metadata for loader names, as that loader does at launch, before the
     * game's classes load: the "mixins" of fabric.mod.json, the MixinConfigs of the manifest beside Forge's
     * META-INF/mods.toml, or the config of each [[mixins]] table of META-INF/neoforge.mods.toml.
     */
    public static void addMixinConfigs(String loader) throws IOException {
        switch (loader) {
            case "fabric" -> {
                JsonObject metadata = fabricMetadata();
                if (metadata.has("mixins")) {
                    metadata.getAsJsonArray("mixins").forEach(config -> Mixins.addConfiguration(config.getAsString()));
                }
            }
            case "forge" -> {
                try (InputStream in = new URL(resource("META-INF/mods.toml"), "MANIFEST.MF").openStream()) {
                    String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    for (String config : configs == null ? new String[0] : configs.split(",")) {
                        Mixins.addConfiguration(config.trim());
                    }
                }
            }
            case "neoforge" -> {
                Matcher mixins = MIXIN_CONFIG.matcher(read(resource("META-INF/neoforge.mods.toml")));
                while (mixins.find()) {
                    Mixins.addConfiguration(mixins.group(1));
                }
            }
            default -> throw new IllegalArgumentException("Unknown loader " + loader + " (fabric, forge or neoforge)");
        }
    }

    /** Fires the loader's own command-registration event for dispatcher. */
    public static void registerCommands(String loader, CommandDispatcher<CommandSourceStack> dispatcher) {
        switch (loader) {
            case "fabric" -> CommandRegistrationCallback.EVENT.invoker()
                    .register(dispatcher, new CommandBuildContext() { }, Commands.CommandSelection.DEDICATED);
            case "forge" -> MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.RegisterCommandsEvent(dispatcher));
            case "neoforge" -> NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(dispatcher));
            default -> throw new IllegalArgumentException("Unknown loader " + loader + " (fabric, forge or neoforge)");
        }
    }

    /** fabric.mod.json: construct and run each "main" entrypoint. */
    private static void loadFabric(Path configDir, Set<String> modIds) throws IOException, ReflectiveOperationException {
        JsonObject metadata = fabricMetadata();
        FabricLoader.setup(configDir, false, with(modIds, List.of(metadata.get("id").getAsString())));
        for (JsonElement entrypoint : metadata.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            ((ModInitializer) construct(constructor(entrypoint.getAsString()))).onInitialize();
        }
    }

    /** META-INF/mods.toml: construct the class carrying Forge's @Mod with that id. */
    private static void loadForge(Path configDir, Set<String> modIds)
            throws IOException, URISyntaxException, ReflectiveOperationException {
        URL metadata = resource("META-INF/mods.toml");
        List<String> ids = modIds(metadata);
        FMLLoader.setup(configDir, false, with(modIds, ids));
        for (String className : annotatedClasses(metadata, "Lnet/minecraftforge/fml/common/Mod;", ids)) {
            construct(constructor(className));
        }
    }

    /** META-INF/neoforge.mods.toml: construct NeoForge's @Mod class with a new mod bus, then fire RegisterEvent. */
    private static void loadNeoForge(Path configDir, Set<String> modIds)
            throws IOException, URISyntaxException, ReflectiveOperationException {
        URL metadata = resource("META-INF/neoforge.mods.toml");
        List<String> ids = modIds(metadata);
        net.neoforged.fml.loading.FMLLoader.setup(configDir, false, with(modIds, ids));
        IEventBus modBus = BusBuilder.builder().build();
        for (String className : annotatedClasses(metadata, "Lnet/neoforged/fml/common/Mod;", ids)) {
            construct(constructor(className, IEventBus.class), modBus);
        }
        modBus.post(new RegisterEvent());
    }

    private static JsonObject fabricMetadata() throws IOException {
        try (Reader reader = new InputStreamReader(resource("fabric.mod.json").openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static URL resource(String name) {
        URL url = Thread.currentThread().getContextClassLoader().getResource(name);
        if (url == null) {
            throw new IllegalStateException("No " + name + " on the class path");
        }
        return url;
    }

    private static Set<String> with(Set<String> modIds, List<String> more) {
        Set<String> all = new HashSet<>(modIds);
        all.addAll(more);
        return all;
    }

    private static String read(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static List<String> modIds(URL modsToml) throws IOException {
        List<String> ids = new ArrayList<>();
        Matcher matcher = MOD_ID.matcher(read(modsToml));
        while (matcher.find()) {
            ids.add(matcher.group(1));
        }
        return ids;
    }

    /**
     * The classes, in the folder or jar that holds the metadata file, whose annotation (a type descriptor)
     * names one of the ids. Read with ASM, so no class is loaded to find them.
     */
    private static List<String> annotatedClasses(URL metadata, String annotation, List<String> ids)
            throws IOException, URISyntaxException {
        URI uri = metadata.toURI();
        if ("jar".equals(uri.getScheme())) {
            try (FileSystem jar = FileSystems.newFileSystem(uri, Map.of())) {
                return annotatedClasses(jar.getPath("/"), annotation, ids);
            }
        }
        return annotatedClasses(Path.of(uri).getParent().getParent(), annotation, ids);
    }

    private static List<String> annotatedClasses(Path root, String annotation, List<String> ids) throws IOException {
        List<String> found = new ArrayList<>();
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(root)) {
            classFiles = files.filter(file -> file.toString().endsWith(".class")).toList();
        }
        for (Path file : classFiles) {
            String[] modId = new String[1];
            new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    return !descriptor.equals(annotation) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            modId[0] = (String) value;
                        }
                    };
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (ids.contains(modId[0])) {
                String path = root.relativize(file).toString();
                found.add(path.substring(0, path.length() - ".class".length())
                        .replace(root.getFileSystem().getSeparator(), "."));
            }
        }
        return found;
    }

    private static Constructor<?> constructor(String className, Class<?>... parameterTypes)
            throws ReflectiveOperationException {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader())
                .getDeclaredConstructor(parameterTypes);
    }

    /** A throw from the mod's constructor is rethrown with its own cause. */
    private static Object construct(Constructor<?> constructor, Object... arguments)
            throws ReflectiveOperationException {
        try {
            return constructor.newInstance(arguments);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(constructor.getDeclaringClass().getName() + " failed to start", e.getCause());
        }
    }
}
