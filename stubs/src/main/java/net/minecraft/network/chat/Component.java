package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Minecraft's Component: literal text, or a translation key that resolves through the
 * en_us.json language files the host loaded; an unknown key shows as the key itself.
 */
public final class Component {
    private static final Map<String, String> LANGUAGE = new ConcurrentHashMap<>();

    private final String text;
    private final boolean translatable;

    private Component(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    public static Component literal(String text) { return new Component(text, false); }

    public static Component translatable(String key) { return new Component(key, true); }

    /** Host: merges assets/&lt;namespace&gt;/lang/en_us.json from the classpath; false when there is none. */
    public static boolean loadLanguage(String namespace) {
        String path = "assets/" + namespace + "/lang/en_us.json";
        try (InputStream in = Component.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return false;
            Map<String, String> entries = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() { }.getType());
            LANGUAGE.putAll(entries);
            return true;
        } catch (Exception e) {
            throw new IllegalStateException("bad language file " + path, e);
        }
    }

    public String getString() { return translatable ? LANGUAGE.getOrDefault(text, text) : text; }

    /**
     * Gives the shown text, unlike Minecraft, which prints the component's structure.
     */
    @Override
    public String toString() { return getString(); }
}
