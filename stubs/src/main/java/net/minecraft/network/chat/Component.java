// Stand-in for the game's text component: literal text, or a key looked up in the loaded translations.
package net.minecraft.network.chat;

import java.util.HashMap;
import java.util.Map;

public final class Component {
    /** Filled by the launcher from each mod's assets/<id>/lang/en_us.json. */
    public static final Map<String, String> TRANSLATIONS = new HashMap<>();

    private final String text;
    private final boolean translatable;

    private Component(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    public static Component literal(String text) {
        return new Component(text, false);
    }

    public static Component translatable(String key) {
        return new Component(key, true);
    }

    public String getString() {
        return translatable ? TRANSLATIONS.getOrDefault(text, text) : text;
    }
}
