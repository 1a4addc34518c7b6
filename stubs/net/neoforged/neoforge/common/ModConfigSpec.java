/*
 * Stand-in for NeoForge's ModConfigSpec: a builder of typed config values kept in a TOML file.
 * load() writes the file with defaults and comments when it is missing; otherwise it reads each
 * value, and one that is missing, of the wrong type, out of range or refused by its validator
 * falls back to its default.
 */
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    /** Reads the file into every value, writing it with the defaults first when it is missing. */
    public void load(Path file) throws IOException {
        if (!Files.exists(file)) {
            StringBuilder toml = new StringBuilder();
            for (ConfigValue<?> value : values) {
                toml.append("# ").append(value.comment).append('\n')
                    .append(value.path).append(" = ").append(tomlLiteral(value.defaultValue)).append("\n\n");
            }
            Files.createDirectories(file.getParent());
            Files.writeString(file, toml);
        }
        TomlParseResult toml = Toml.parse(file);
        for (ConfigValue<?> value : values) {
            // A missing, wrong or rejected value falls back to its default only in memory and the
            // file is left as it is, unlike NeoForge, which corrects such values and saves the
            // corrected file.
            value.set(toml.hasErrors() ? null : toml.get(value.path));
        }
    }

    private static String tomlLiteral(Object value) {
        if (value instanceof List<?> list) {
            List<String> items = new ArrayList<>();
            list.forEach(item -> items.add(tomlLiteral(item)));
            return "[" + String.join(", ", items) + "]";
        }
        if (value instanceof String || value instanceof Enum) {
            return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = "";
            return value;
        }

        public ConfigValue<String> define(String path, String defaultValue) {
            return add(new ConfigValue<>(path, comment, defaultValue, raw -> raw instanceof String s ? s : null));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, comment, defaultValue));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            return add(new EnumValue<>(path, comment, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, comment, defaultValue, min, max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                                                                      Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path, comment, defaultValue, raw -> {
                if (!(raw instanceof TomlArray array)) {
                    return null;
                }
                @SuppressWarnings("unchecked")
                List<T> list = (List<T>) array.toList();
                return list.stream().allMatch(elementValidator) ? list : null;
            }));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(List.copyOf(values));
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final String comment;
        private final T defaultValue;
        /** Turns the raw TOML value into T, or null when it is not acceptable. */
        private final Function<Object, T> converter;
        private T value;

        ConfigValue(String path, String comment, T defaultValue, Function<Object, T> converter) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.converter = converter;
        }

        void set(Object raw) {
            T converted = raw == null ? null : converter.apply(raw);
            value = converted != null ? converted : defaultValue;
        }

        @Override
        public T get() {
            if (value == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            return value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String comment, int defaultValue, int min, int max) {
            super(path, comment + "\n# Range: " + min + " ~ " + max, defaultValue,
                raw -> raw instanceof Long l && l >= min && l <= max ? l.intValue() : null);
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, String comment, E defaultValue) {
            super(path, comment + "\n# Allowed Values: " + allowed(defaultValue), defaultValue, raw -> {
                for (E constant : defaultValue.getDeclaringClass().getEnumConstants()) {
                    if (constant.name().equals(raw)) {
                        return constant;
                    }
                }
                return null;
            });
        }

        private static String allowed(Enum<?> defaultValue) {
            List<String> names = new ArrayList<>();
            for (Enum<?> constant : defaultValue.getDeclaringClass().getEnumConstants()) {
                names.add(constant.name());
            }
            return String.join(", ", names);
        }
    }
}
