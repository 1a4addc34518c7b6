/*
 * Stand-in for the mixin transformer, which does not run here. It reads the mixin configs named in
 * the mods' META-INF/neoforge.mods.toml ([[mixins]] config = ...), takes each mixin's target from
 * its class file (@Mixin is kept only there), and a stand-in target class calls inject(...) at its
 * injection points. Each target object gets its own mixin instance for the fields the mixin adds;
 * its @Shadow fields are copied from the target's before each handler runs.
 */
package net.neoforged.fml.loading;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.tomlj.Toml;
import org.tomlj.TomlArray;

public final class MixinApplier {
    private static final ClassLoader LOADER = MixinApplier.class.getClassLoader();
    /** Mixin classes by the name of the class they target; read on first use. */
    private static Map<String, List<Class<?>>> mixins;
    private static final Map<Object, Map<Class<?>, Object>> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private MixinApplier() {
    }

    /**
     * Runs the @Inject handlers of the target's mixins for that method ("<init>" for a constructor)
     * and point ("HEAD", "TAIL") with the method's arguments and the callback, which is returned so
     * the caller can see a cancellation.
     */
    public static <C extends CallbackInfo> C inject(Object target, String method, String at, C callback, Object... args) {
        Object[] handlerArgs = Arrays.copyOf(args, args.length + 1);
        handlerArgs[args.length] = callback;
        // Mixins are found by the exact runtime class name, so an object of a subclass of a mixin
        // target runs none of its handlers, whereas real Mixin code merged into the target's
        // methods also runs when a subclass calls them.
        for (Class<?> mixin : mixinsOf(target.getClass())) {
            for (Method handler : mixin.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                if (inject == null || !injectsAt(inject, method, at)) {
                    continue;
                }
                Object instance = INSTANCES.computeIfAbsent(target, t -> new HashMap<>())
                    .computeIfAbsent(mixin, MixinApplier::instantiate);
                try {
                    // Shadow fields are copied one way only, from the target to the mixin
                    // instance, so a handler that assigns a @Shadow field changes only its own
                    // copy; in real Mixin that write lands on the target's own field.
                    copyShadows(target, instance);
                    handler.setAccessible(true);
                    handler.invoke(instance, handlerArgs);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot apply mixin " + mixin.getName(), e);
                }
                if (callback.isCancelled()) {
                    return callback;
                }
            }
        }
        return callback;
    }

    private static boolean injectsAt(Inject inject, String method, String at) {
        // Only the method name before any "(" is compared, so a descriptor in the selector is
        // ignored and every overload of that name matches, while real Mixin uses the descriptor to
        // pick the method.
        boolean named = Arrays.stream(inject.method()).anyMatch(m -> m.split("\\(")[0].equals(method));
        return named && Arrays.stream(inject.at()).map(At::value).anyMatch(at::equals);
    }

    private static Object instantiate(Class<?> mixin) {
        try {
            var constructor = mixin.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create mixin " + mixin.getName(), e);
        }
    }

    private static void copyShadows(Object target, Object instance) throws ReflectiveOperationException {
        for (Field shadow : instance.getClass().getDeclaredFields()) {
            if (shadow.isAnnotationPresent(Shadow.class)) {
                Field field = target.getClass().getDeclaredField(shadow.getName());
                field.setAccessible(true);
                shadow.setAccessible(true);
                shadow.set(instance, field.get(target));
            }
        }
    }

    private static synchronized List<Class<?>> mixinsOf(Class<?> target) {
        if (mixins == null) {
            mixins = new HashMap<>();
            try {
                for (URL modsToml : Collections.list(LOADER.getResources("META-INF/neoforge.mods.toml"))) {
                    try (InputStream in = modsToml.openStream()) {
                        TomlArray configs = Toml.parse(in).getArray("mixins");
                        for (int i = 0; configs != null && i < configs.size(); i++) {
                            readConfig(configs.getTable(i).getString("config"));
                        }
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                mixins = null;
                throw new IllegalStateException("Cannot read the mixin configs", e);
            }
        }
        return mixins.getOrDefault(target.getName(), List.of());
    }

    /** Both the common ("mixins") and the client list apply: the host is a client. */
    private static void readConfig(String config) throws IOException, ClassNotFoundException {
        JsonObject json;
        try (InputStream in = LOADER.getResourceAsStream(config)) {
            if (in == null) {
                throw new IOException("Missing mixin config " + config);
            }
            json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        for (String side : List.of("mixins", "client")) {
            if (json.has(side)) {
                for (JsonElement name : json.getAsJsonArray(side)) {
                    addMixin(pkg + "." + name.getAsString());
                }
            }
        }
    }

    private static void addMixin(String className) throws IOException, ClassNotFoundException {
        List<String> targets = new ArrayList<>();
        try (InputStream in = LOADER.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(className);
            }
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!descriptor.equals(Type.getDescriptor(org.spongepowered.asm.mixin.Mixin.class))) {
                        return null;
                    }
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return !name.equals("value") ? null : new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String n, Object value) {
                                    targets.add(((Type) value).getClassName());
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        }
        Class<?> mixin = Class.forName(className, true, LOADER);
        for (String target : targets) {
            mixins.computeIfAbsent(target, t -> new ArrayList<>()).add(mixin);
        }
    }
}
