/*
 * Stand-in for FML's mod loading, as the client runs it: reads META-INF/neoforge.mods.toml, finds
 * the @Mod class and the @EventBusSubscriber classes beside it, constructs the mod with its own
 * bus and container, fills the registries, loads each registered config and posts the setup events.
 */
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.Gson;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;

public class ModLoader {
    /** The host's own packages, which are not scanned for a mod's classes. */
    private static final List<String> HOST_PACKAGES = List.of("net/minecraft/", "net/neoforged/", "com/mojang/");

    private static final Map<String, IEventBus> MOD_BUSES = new java.util.LinkedHashMap<>();

    public static IEventBus getModBus(String modId) {
        return MOD_BUSES.get(modId);
    }

    /** Loads every mod whose metadata is on the class path, up to client setup. */
    public static void loadMods() throws Exception {
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (URL metadata : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            TomlParseResult toml;
            try (Reader reader = new InputStreamReader(metadata.openStream(), StandardCharsets.UTF_8)) {
                toml = Toml.parse(reader);
            }
            TomlArray mods = toml.getArray("mods");
            for (int i = 0; mods != null && i < mods.size(); i++) {
                loadMod(mods.getTable(i).getString("modId"), scanClasses(metadata, loader));
            }
        }
    }

    private static void loadMod(String modId, List<Class<?>> classes) throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        MOD_BUSES.put(modId, modBus);
        ModContainer container = new ModContainer(modId);
        ModList.get().add(container);

        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                construct(type, modBus, container);
            }
        }
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && subscriber.modid().equals(modId) && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                (isModBusSubscriber(type) ? modBus : NeoForge.EVENT_BUS).register(type);
            }
        }

        // This posts a single RegisterEvent, for creative tabs alone, whereas FML posts one for
        // each registry.
        modBus.post(new RegisterEvent(BuiltInRegistries.CREATIVE_MODE_TAB));
        // Every registered config, server ones included, is loaded here from the config folder,
        // whereas NeoForge loads server configs per world when the server starts.
        for (ModConfig config : container.getConfigs()) {
            config.getSpec().load(config.getFullPath());
            modBus.post(new ModConfigEvent.Loading(config));
        }
        modBus.post(new FMLCommonSetupEvent());
        FMLClientSetupEvent clientSetup = modBus.post(new FMLClientSetupEvent());
        clientSetup.runEnqueuedWork();
        // This reads only en_us.json, straight into the shared translation map, whereas the game
        // loads its languages through resource reloading.
        loadLanguage(modId);
    }

    /** Passes the mod bus, the container and the side to the constructor, in the order it asks. */
    private static void construct(Class<?> type, IEventBus modBus, ModContainer container) throws Exception {
        Constructor<?> constructor = type.getConstructors()[0];
        // Any parameter that is neither IEventBus nor ModContainer receives Dist.CLIENT, unlike
        // FML, which fails on a parameter type it does not support.
        Object[] arguments = Arrays.stream(constructor.getParameterTypes())
            .map(parameter -> parameter == IEventBus.class ? modBus : parameter == ModContainer.class ? container : Dist.CLIENT)
            .toArray();
        constructor.newInstance(arguments);
    }

    private static boolean isModBusSubscriber(Class<?> type) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1
                && IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0])) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static void loadLanguage(String modId) throws IOException {
        URL lang = ModLoader.class.getClassLoader().getResource("assets/" + modId + "/lang/en_us.json");
        if (lang != null) {
            try (Reader reader = new InputStreamReader(lang.openStream(), StandardCharsets.UTF_8)) {
                Component.LANGUAGE.putAll(new Gson().fromJson(reader, Map.class));
            }
        }
    }

    /** Every class in the folder or jar that holds the metadata file, the host's packages aside. */
    private static List<Class<?>> scanClasses(URL metadata, ClassLoader loader) throws Exception {
        List<String> names = new ArrayList<>();
        if ("jar".equals(metadata.getProtocol())) {
            var jar = ((JarURLConnection) metadata.openConnection()).getJarFile();
            jar.stream().forEach(entry -> names.add(entry.getName()));
        } else {
            Path root = Paths.get(metadata.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.forEach(file -> names.add(root.relativize(file).toString().replace('\\', '/')));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            if (name.endsWith(".class") && HOST_PACKAGES.stream().noneMatch(name::startsWith)) {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
            }
        }
        return classes;
    }
}
