/*
 * Stand-in for Minecraft's chat component (net.minecraft.network.chat.Component): a literal text
 * or a translation key looked up in the language files the stand-in game loaded.
 */
package net.minecraft.network.chat;

import java.util.HashMap;
import java.util.Map;

public class Component {
    /** Translations: the game's own keys that the mod uses, plus every loaded lang file. */
    public static final Map<String, String> LANGUAGE = new HashMap<>(Map.of(
        "gui.cancel", "Cancel", "gui.done", "Done"));

    private final String text;
    private final boolean translate;

    private Component(String text, boolean translate) {
        this.text = text;
        this.translate = translate;
    }

    public static Component literal(String text) {
        return new Component(text, false);
    }

    public static Component translatable(String key) {
        return new Component(key, true);
    }

    public String getString() {
        return translate ? LANGUAGE.getOrDefault(text, text) : text;
    }

    @Override
    public String toString() {
        return getString();
    }
}
